/*
 * Checks the channel form's icon search against a local ImageSearchServer. Before each test the
 * server is started and its address is put in the system property
 * "com.draviria.apple1.search.address"; after each test the property is cleared and the server
 * stopped. One test fills the form, taps the icon, waits for the result grid, checks both image
 * URLs, taps the second image, waits until the icon shows it, saves, and checks that the stored
 * row has a logo. The other test calls BingImageSearch directly. waitFor polls because results and
 * images arrive asynchronously.
 */
package com.draviria.apple1.ui.fragments;

import static com.draviria.apple1.ChannelTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draviria.apple1.model.ImageResult;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.BingImageSearch;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.ui.FragmentScreenActivity;
import com.draviria.apple1.ui.ImageSearchAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import search.ImageSearchServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    private final ImageSearchServer server = new ImageSearchServer(0, ImageSearchServer.defaultFolder());

    @Before
    public void startSearchServer() throws Exception {
        server.start(5000, true);
        // Set only after start so that getAddress is known; the URLs asserted below are built from
        // the same address.
        System.setProperty("com.draviria.apple1.search.address", server.getAddress());
    }

    @After
    public void stopSearchServer() {
        // Cleared before stopping, so no later test is left pointing at a stopped server.
        System.clearProperty("com.draviria.apple1.search.address");
        server.stop();
    }

    @Test
    public void iconSearchOffersTheMatchingImagesAndTheTappedOneBecomesTheLogo() throws Exception {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "ChannelFragment");
        FragmentScreenActivity form = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        ((TextView) form.findViewById(R.id.new_chanel_tv_position)).setText("7");
        ((TextView) form.findViewById(R.id.new_chanel_name_textfield)).setText("Sky");
        form.findViewById(R.id.tv_channels_icon).performClick();

        // The grid appears only after the search screen replaces the form, so it is polled for.
        GridView grid = waitForView(form, R.id.search_result_grid);
        waitFor(() -> grid.getAdapter() != null);
        ImageSearchAdapter results = (ImageSearchAdapter) grid.getAdapter();
        // Only two images in the server's folder are expected to match "Sky".
        assertEquals(2, results.getCount());
        assertEquals(server.getAddress() + "/images/sky_news.png", results.getResult(0).getImageURL());
        assertEquals(server.getAddress() + "/images/sky_sport.png", results.getResult(1).getImageURL());

        // Position 1 is the sky_sport result; the null view and id 0 are not used by the
        // assertions.
        grid.performItemClick(null, 1, 0);
        ImageButton icon = waitForView(form, R.id.tv_channels_icon);
        // the picked image (a blue circle) replaces the placeholder icon
        waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // Only the centre pixel is sampled, which lies inside the circle whatever its size.
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.rgb(30, 60, 200);
        });
        form.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        waitFor(() -> {
            // try-with-resources closes the cursor on every poll.
            try (Cursor c = app.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, null)) {
                return c.moveToFirst() && c.getBlob(c.getColumnIndex("channel_logo")) != null;
            }
        });
    }

    @Test
    public void bingIsAskedForTheWholeChannelName() {
        // The ampersand and spaces must reach the server intact; two results with zdf.png second
        // show that the whole name was searched.
        List<ImageResult> found = BingImageSearch.getInstance(app).search("ARD & ZDF");

        assertEquals(2, found.size());
        assertEquals(server.getAddress() + "/images/zdf.png", found.get(1).getImageURL());
    }

    /**
     * Polls until the view exists, then looks it up again; T is inferred from the assignment.
     */
    private static <T extends android.view.View> T waitForView(FragmentScreenActivity activity, int id) throws Exception {
        waitFor(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }
}
