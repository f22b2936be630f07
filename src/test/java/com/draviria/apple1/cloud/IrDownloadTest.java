/*
 * Robolectric tests of AppRepository, which the application hands out through getAuthenticator.
 * The tests cover the IR catalogue load, the profile download and the download counter, checked
 * against the Firebase database and the storage files. A loadIrConfigs call reports into a
 * ListCallback. A registered DownloadListener receives the downloaded profile and every counter
 * value. Both run only when the main looper is drained. The first test chains load, download,
 * count and reload on shared lists. The second checks that a catalogue with an entry that cannot
 * be read still ends in a callback.
 */
package com.draviria.apple1.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.account.ChannelFiles;
import com.draviria.apple1.infrared.profile.XmlRemoteProfile;
import com.draviria.apple1.model.DeviceModel;
import com.draviria.apple1.remote.DeviceType;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IR catalogue and profile download as the IR setup screens use them, on the Firebase
 * stand-in (catalogue in stubs/firebase/database.json, profiles under stubs/firebase/storage/ir/).
 */
@RunWith(RobolectricTestRunner.class)
public class IrDownloadTest {

    /**
     * The list accumulates across both loads without being cleared. After the first load it holds
     * Alpha at 0 and Bravo at 1, and the reload appends Alpha again at index 2.
     */
    private final List<DeviceModel> models = new ArrayList<>();
    /**
     * Every counter value the listener receives, in order. The last one is the current count.
     */
    private final List<Integer> counts = new ArrayList<>();
    /**
     * Set by the listener when a profile arrives. It stays null if the download never reports.
     */
    private XmlRemoteProfile downloaded;
    /**
     * Catalogue callback for the first test. An empty catalogue adds nothing, and the manufacturer
     * asserts then fail.
     */
    private final ListCallback<DeviceModel> catalogue = new ListCallback<DeviceModel>() {
        @Override
        public void onLoaded(List<DeviceModel> list) {
            models.addAll(list);
        }

        @Override
        public void onEmpty() {
        }
    };

    @Test
    public void downloadedProfileLandsInChannelFilesAndTheCounterRises() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AppRepository repository = ((BaseApplication) app).getAuthenticator();
        // Only queues the load. The results arrive when the looper is idled below.
        repository.loadIrConfigs(catalogue);
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onConfigDownloaded(DeviceType target, XmlRemoteProfile configuration) {
                downloaded = configuration;
                // as InfraredSetupFragment counts a download
                repository.incrementIrDownloads(configuration.getName());
            }

            @Override
            public void onFailure(DeviceType target) {
            }

            @Override
            public void onDownloadCountChanged(Integer count) {
                counts.add(count);
            }
        };
        // counts.get(counts.size() - 1) below throws on an empty list, so by the idle the
        // repository must already have reported the counter once.
        repository.addListener(listener);
        shadowOf(Looper.getMainLooper()).idle();

        // ordered by manufacturer
        assertEquals("Alpha", models.get(0).getManufacturer());
        assertEquals("Bravo", models.get(1).getManufacturer());
        int before = counts.get(counts.size() - 1);

        // Downloads the profile of the first listed model (Alpha) for the TV.
        repository.downloadIrConfig(DeviceType.TV, models.get(0), listener, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(downloaded);
        // The name and model come from the downloaded profile m2.xml.
        assertEquals("m2", downloaded.getName());
        assertEquals("AT-100", downloaded.getModel());
        // The channel file for the TV holds exactly the bytes of the profile that was downloaded.
        try (InputStream in = getClass().getResourceAsStream("/firebase/storage/ir/m2.xml")) {
            assertArrayEquals(in.readAllBytes(), ChannelFiles.loadChannelData(app, DeviceType.TV));
        }
        // incrementIrDownloads in the listener raised the counter by exactly one.
        assertEquals(before + 1, (int) counts.get(counts.size() - 1));

        // The reload appends a fresh Alpha at index 2, whose downloadNumber should be one above
        // the copy loaded before the download.
        repository.loadIrConfigs(catalogue);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(models.get(0).getDownloadNumber() + 1, models.get(2).getDownloadNumber());
        repository.removeListener(listener);
    }

    @Test
    public void catalogueWithAnEntryThatCannotBeReadStillEnds() {
        Map<String, Object> unreadable = new HashMap<>();
        unreadable.put("active", true);
        unreadable.put("manufacturer", "Charlie");
        // A string where a number is expected, so this entry cannot be mapped to a DeviceModel.
        unreadable.put("downloadNumber", "many");
        DatabaseReference entry = FirebaseDatabase.getInstance().getReference().child("IRConfiguration").child("m3");
        entry.setValue(unreadable);
        // An array, so the anonymous callback can set a value that the effectively final rule
        // would otherwise forbid.
        boolean[] ended = {false};
        try {
            ((BaseApplication) RuntimeEnvironment.getApplication()).getAuthenticator().loadIrConfigs(new ListCallback<DeviceModel>() {
                @Override
                public void onLoaded(List<DeviceModel> list) {
                    ended[0] = true;
                }

                @Override
                public void onEmpty() {
                    ended[0] = true;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Removes the unreadable entry even if the load throws, so the catalogue data stays
            // intact for other tests.
            entry.removeValue();
        }
        // Either callback counts. The test requires only that the load finishes instead of
        // stopping at the bad entry.
        assertTrue(ended[0]);
    }
}
