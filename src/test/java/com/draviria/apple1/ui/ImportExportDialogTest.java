/*
 * Drives the import and export dialog that SettingsActivity opens, and checks what ends up in the
 * channel provider and in ChannelPaths.CHANNELS_DIRECTORY. settings must run first, because run
 * and importFile act on whatever dialog ShadowDialog last saw. run fills a file name and an
 * overwrite box, then clicks a button. It treats the button turning enabled again as the sign that
 * the background work is done. channels(app) reports each channel as id:number@order: insert(app,
 * "X", "1", 0, null) shows as "X:1@0". That makes order, numbers and replacement easy to compare.
 */
package com.draviria.apple1.ui;

import static com.draviria.apple1.ChannelTestSupport.channels;
import static com.draviria.apple1.ChannelTestSupport.insert;
import static com.draviria.apple1.ChannelTestSupport.logo;
import static com.draviria.apple1.ChannelTestSupport.leavesNoFileOpen;
import static com.draviria.apple1.ChannelTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviria.apple1.account.ChannelImporter;
import com.draviria.apple1.account.ChannelPaths;
import com.draviria.apple1.account.ImportException;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportExportDialogTest {

    /**
     * The one Robolectric application whose content resolver, cache directory and preferences
     * every helper and assertion share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Adds the extra that makes SettingsActivity open straight into the import and export dialog.
     * It changes the caller's intent, so an intent that already carries a data Uri, as in the
     * remote test, keeps it.
     */
    private SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class,
                intent.putExtra("action_open_preference", "preference_import_export_dialog")).setup().get();
    }

    /**
     * Precondition: the latest dialog is an ImportExportDialog, or the cast throws. A null name
     * leaves the field as the dialog filled it, which the Uri-driven import relies on.
     */
    private static void run(String name, boolean overwrite, int field, int checkbox, int button) throws Exception {
        ImportExportDialog dialog = (ImportExportDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((TextView) dialog.findViewById(field)).setText(name);
        }
        ((CheckBox) dialog.findViewById(checkbox)).setChecked(overwrite);
        View start = dialog.findViewById(button);
        start.performClick();
        // Polls until the clicked button is enabled again. If the button were never disabled
        // during the work, this would return at once and the assertions after it could see
        // half-done results.
        waitFor(start::isEnabled);
    }

    /**
     * Fills the import field and the channel overwrite box, where run's export call uses the file
     * overwrite box instead.
     */
    private static void importFile(String name, boolean overwrite) throws Exception {
        run(name, overwrite, R.id.import_export_fragment_import_filename_edittext, R.id.overwrite_channel_checkbox,
                R.id.import_export_fragment_import_button);
    }

    /**
     * Creates missing parent directories first, so a fresh channels directory or cache directory
     * does not make the write fail. An existing file is replaced.
     */
    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Exports three channels, only the first with a logo, with sending by mail checked. It then
     * wipes the provider and re-imports, so the lists match only if the import restores ids,
     * numbers, order and the logo blob.
     */
    @Test
    public void exportUnderAnyNameThenImportGivesTheSameChannelsInOrderAndTheExportIsMailedAsXml() throws Exception {
        byte[] logo = logo();
        insert(app, "ARD", "1", 0, logo);
        insert(app, "ZDF", "2", 1, null);
        insert(app, "Sky News", "503", 2, null);
        List<String> exported = channels(app);
        SettingsActivity activity = settings(new Intent(app, SettingsActivity.class));

        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.send_mail_checkbox)).setChecked(true);
        run("roundtrip.seix", true, R.id.import_export_fragment_export_filename_edittext, R.id.overwrite_file_checkbox,
                R.id.import_export_fragment_export_button);
        // The export appends ".xml" even to a name that already has an extension, so
        // "roundtrip.seix" becomes "roundtrip.seix.xml".
        File file = new File(ChannelPaths.CHANNELS_DIRECTORY, "roundtrip.seix.xml");
        // The mail intent arrives wrapped in EXTRA_INTENT of the started activity, as a chooser
        // carries it, with the exported file as its stream.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/xml", mail.getType());
        assertEquals(Uri.fromFile(file), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        app.getContentResolver().delete(ChannelProvider.CONTENT_URI, null, null);
        importFile("roundtrip.seix.xml", true);
        assertEquals(exported, channels(app));
        // Sorted by channel_order, so the first row is the channel inserted with order 0, the only
        // one given a logo.
        try (Cursor c = app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order")) {
            c.moveToFirst();
            assertArrayEquals(logo, c.getBlob(c.getColumnIndex("channel_logo")));
        }
    }

    /**
     * Imports without overwrite append: X@0 and Y@1 stay, and the file's channels follow at orders
     * 2 and 3 with their own list numbers 21 and 22. Importing with overwrite then drops X and Y
     * and restarts the order at 0.
     */
    @Test
    public void appendContinuesTheOrderAndOverwriteReplacesTheChannels() throws Exception {
        write(new File(ChannelPaths.CHANNELS_DIRECTORY, "two.xml"), "<SmartTVChannels>"
                + "<channel channel_id=\"N1\" channel_list_number=\"21\" /><channel channel_id=\"N2\" channel_list_number=\"22\" />"
                + "</SmartTVChannels>");
        insert(app, "X", "1", 0, null);
        insert(app, "Y", "2", 1, null);
        settings(new Intent(app, SettingsActivity.class));

        importFile("two.xml", false);
        assertEquals(Arrays.asList("X:1@0", "Y:2@1", "N1:21@2", "N2:22@3"), channels(app));
        importFile("two.xml", true);
        assertEquals(Arrays.asList("N1:21@0", "N2:22@1"), channels(app));
    }

    /**
     * A seix file uses digital_service elements, and their name and rcn become the channel id and
     * number.
     */
    @Test
    public void aSeixFileHandedToTheRemoteImportsItsServices() throws Exception {
        // The same two preferences that seenTutorial in TVRemoteActivityTest sets. Without them
        // the remote starts TutorialActivity instead of handling the file.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
        File seix = new File(app.getCacheDir(), "services.seix");
        write(seix, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><services>"
                + "<digital_service name=\"Das Erste HD\" rcn=\"1\" /><digital_service name=\"ZDF HD\" rcn=\"2\" />"
                + "</services>");

        // the remote is running already; the file comes as a new intent
        ActivityController<TVRemoteActivity> remote = Robolectric.buildActivity(TVRemoteActivity.class).setup();
        // The remote does not import the file itself. It starts another activity whose data is the
        // same file Uri, and the assertion below checks that.
        remote.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(seix)));
        Intent opened = shadowOf(remote.get()).getNextStartedActivity();
        assertEquals(Uri.fromFile(seix), opened.getData());

        // Opening that forwarded intent lets the dialog take the file from its data, so importFile
        // passes a null name and keeps the field as filled.
        settings(opened);
        importFile(null, false);
        // The provider starts empty here, so the two services take orders 0 and 1.
        assertEquals(Arrays.asList("Das Erste HD:1@0", "ZDF HD:2@1"), channels(app));
    }

    /**
     * The first import runs outside the check, so only the files a repeated import opens are
     * counted. Both imports pass true, and one channel remains.
     */
    @Test
    public void importsLeaveNoFileOpen() throws Exception {
        write(new File(ChannelPaths.CHANNELS_DIRECTORY, "one.xml"),
                "<SmartTVChannels><channel channel_id=\"ARD\" channel_list_number=\"1\" /></SmartTVChannels>");
        ChannelImporter.importChannels(app, "one.xml", 0, null, true);

        leavesNoFileOpen(() -> {
            try {
                ChannelImporter.importChannels(app, "one.xml", 0, null, true);
            } catch (ImportException e) {
                // importChannels throws the checked ImportException, which the lambda cannot
                // throw, so a failed import is rethrown as a test failure.
                throw new AssertionError(e);
            }
        });
        assertEquals(Arrays.asList("ARD:1@0"), channels(app));
    }

    /**
     * Dismisses the dialog right after an export to mail starts. The export must still finish,
     * re-enable its button and write "closed" as closed.xml without failing.
     */
    @Test
    public void dialogClosedWhileAnExportToMailRunsEndsQuietly() throws Exception {
        insert(app, "ARD", "1", 0, null);
        settings(new Intent(app, SettingsActivity.class));
        ImportExportDialog dialog = (ImportExportDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.send_mail_checkbox)).setChecked(true);
        ((TextView) dialog.findViewById(R.id.import_export_fragment_export_filename_edittext)).setText("closed");
        View export = dialog.findViewById(R.id.import_export_fragment_export_button);

        export.performClick();
        dialog.dismiss();

        // The button view outlives the dismissed dialog, so its enabled state still signals the
        // end of the export.
        waitFor(export::isEnabled);
        assertTrue(new File(ChannelPaths.CHANNELS_DIRECTORY, "closed.xml").exists());
    }
}
