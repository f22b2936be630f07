/*
 * Checks the home-screen widgets. A dark remote widget's volume-up button, tapped with no
 * connection, is expected to reconnect to the TV saved as the last one and send KEY_VOLUP. The
 * channel grid's RemoteViews factory is expected to list the stored channels in channel_order.
 * Once the dark channel widget provider is enabled, a change to the channel table is expected to
 * broadcast REFRESH_ACTION, which both the dark and the light channel providers receive.
 */
package com.draviria.apple1.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.draviria.apple1.remote.IrKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buttonTappedWhileDisconnectedReconnectsToTheLastTvAndSendsItsKey() throws Exception {
        try (LoopbackTv tv = new LoopbackTv()) {
            // Nothing is connected; the TV is only recorded as the last one, so the tap has to
            // reconnect by itself.
            tv.saveAsLastTv();
            int widget = shadowOf(AppWidgetManager.getInstance(app))
                    .createWidget(DarkWidgetProvider.class, R.layout.smarttv_dark_widget);

            // getViewFor gives the widget's applied layout, whose button clicks run its pending
            // intents.
            shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
                    .findViewById(R.id.widget_vol_up).performClick();

            assertEquals(IrKey.KEY_VOLUP.getCode(), (int) tv.nextCode());
        }
    }

    @Test
    public void channelGridListsTheStoredChannelsAndRefreshesWhenTheyChange() throws Exception {
        insert("ARD", "1", 0);
        insert("ZDF", "2", 1);
        Intent intent = new Intent(app, SmartTVWidgetRemoteViewService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
        SmartTVWidgetRemoteViewService service =
                Robolectric.buildService(SmartTVWidgetRemoteViewService.class, intent).create().get();
        android.widget.RemoteViewsService.RemoteViewsFactory grid = service.onGetViewFactory(intent);
        // onCreate comes before getCount, as in the factory lifecycle; it is where the rows are
        // expected to be read.
        grid.onCreate();

        assertEquals(2, grid.getCount());
        // Index 1 is ZDF, because its channel_order is 1.
        TextView second = grid.getViewAt(1).apply(app, null).findViewById(R.id.channel_name);
        assertEquals("ZDF", second.getText().toString());

        // onEnabled is called directly on a new provider, and is expected to start watching the
        // channel table.
        new DarkChannelWidgetProvider().onEnabled(app);
        insert("RTL", "3", 2);
        List<Class<?>> refreshed = new ArrayList<>();
        // Polls at most 100 × 20 ms, about 2 s, and rescans every broadcast sent so far in each
        // round.
        for (int i = 0; i < 100 && refreshed.isEmpty(); i++) {
            Thread.sleep(20);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.draviria.apple1.widget.REFRESH_ACTION".equals(sent.getAction())) {
                    // All receivers registered for a matching intent are collected, so both
                    // providers must be registered.
                    shadowOf(app).getReceiversForIntent(sent).forEach(r -> refreshed.add(r.getClass()));
                }
            }
        }
        assertTrue(refreshed.contains(DarkChannelWidgetProvider.class));
        assertTrue(refreshed.contains(LightChannelWidgetProvider.class));
    }

    /**
     * channel_id holds the name, channel_list_number the number, and channel_order the 0-based
     * place in the list.
     */
    private void insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        app.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
    }
}
