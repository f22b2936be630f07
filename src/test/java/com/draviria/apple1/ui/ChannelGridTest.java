/*
 * Builds TVRemoteActivity over stored channels and checks the channel grid. Rows follow channel
 * order, a tap tunes the row's number on a LoopbackTv, a long press opens the channel editor with
 * the row's values, and decoded logos are cached in the application cache under the row id. Logos
 * decode in the background, so the tests poll with waitFor and call layout by hand before reading
 * rows. The second test covers a recycled row whose new channel's logo is not cached.
 */
package com.draviria.apple1.ui;

import static com.draviria.apple1.ChannelTestSupport.insert;
import static com.draviria.apple1.ChannelTestSupport.logo;
import static com.draviria.apple1.ChannelTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.IrKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ChannelGridTest {

    @Test
    public void gridShowsTheStoredChannelsTunesOnTapEditsOnLongPressAndCachesLogos() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        // Both preferences are written with commit before the activity is built, so they are in
        // place when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
        // Inserted in reverse order, with only the order-0 channel having a logo, so row 0 must be
        // that channel.
        insert(app, "ZDF", "2", 1, null);
        insert(app, "ARD", "1", 0, logo());
        try (LoopbackTv tv = new LoopbackTv()) {
            tv.connect();

            TVRemoteActivity activity = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
            GridView grid = activity.findViewById(R.id.channel_grid);
            waitFor(() -> grid.getChildCount() == 2);
            // layout is called at a fixed size, and again after each refresh, so the rows are
            // bound before their views are read.
            grid.layout(0, 0, 1000, 1000);
            ImageView logoView = grid.getChildAt(0).findViewById(R.id.channel_logo);
            waitFor(() -> logoView.getDrawable() != null);

            // the decoded logo is cached under the row id, and the next bind shows the cached one
            long ardId = grid.getAdapter().getItemId(0);
            // The cache key is the adapter's item id for the row.
            Bitmap cached = (Bitmap) app.getCache().get(ardId);
            assertNotNull(cached);
            activity.refreshChannelGrid();
            grid.layout(0, 0, 1000, 1000);
            ImageView rebound = grid.getChildAt(0).findViewById(R.id.channel_logo);
            // assertSame proves the second bind reused the cached Bitmap instead of decoding the
            // logo again.
            assertSame(cached, ((BitmapDrawable) rebound.getDrawable()).getBitmap());

            grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
            // Tapping the second row sends its list number 2 and then KEY_ENTER.
            assertEquals(IrKey.KEY_2.getCode(), (int) tv.nextCode());
            assertEquals(IrKey.KEY_ENTER.getCode(), (int) tv.nextCode());

            // The long-click listener is called directly because performItemClick triggers only
            // the short click.
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
            Intent edit = shadowOf(activity).getNextStartedActivity();
            assertEquals("ChannelFragment", edit.getStringExtra("extra_fragment"));
            assertEquals("ZDF", edit.getBundleExtra("extra_fragment_args").getString("channel_name"));
            assertEquals("2", edit.getBundleExtra("extra_fragment_args").getString("channel_tv_pos"));
            // The editor receives the channel's name, its list number as text and its order as an
            // int.
            assertEquals(1, edit.getBundleExtra("extra_fragment_args").getInt("channel_remote_pos"));
        }
    }

    @Test
    public void rowReusedForAChannelWhoseLogoIsStillBeingReadShowsItsName() throws Exception {
        RemoteApplication app = (RemoteApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
        insert(app, "ARD", "1", 0, logo());
        insert(app, "ZDF", "2", 1, logo());
        TVRemoteActivity activity = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.channel_grid);
        waitFor(() -> grid.getChildCount() == 2);
        grid.layout(0, 0, 1000, 1000);
        View row = grid.getChildAt(0);
        waitFor(() -> ((ImageView) row.findViewById(R.id.channel_logo)).getDrawable() != null);
        // Removing the second channel's cached logo forces its bind onto the background decode
        // path.
        app.getCache().remove(grid.getAdapter().getItemId(1));

        // the ZDF logo is decoded in the background and shown once the main thread runs again
        View reused = grid.getAdapter().getView(1, row, grid);

        // Until that decode finishes, the reused row shows the new channel's name and hides the
        // logo view, so the previous channel's logo cannot show under it.
        TextView name = reused.findViewById(R.id.channel_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("ZDF", name.getText().toString());
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.channel_logo).getVisibility());
    }
}
