/*
 * Checks the notification remote. With a LoopbackTv connected, showBar is expected to post a
 * notification. The test builds views from its expanded layout, taps mute and expects the TV to
 * get the KEY_MUTE code, then taps the icon and expects TVRemoteActivity to be started.
 * try-with-resources closes the TV even when an assertion fails.
 */
package com.draviria.apple1.ui.smartbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.ui.TVRemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartBarNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationButtonSendsItsKeyAndTheIconOpensTheRemote() throws Exception {
        try (LoopbackTv tv = new LoopbackTv()) {
            tv.connect();
            ((RemoteApplication) app).getSmartBar().showBar();
            // Runs whatever showBar queued on the main looper before the notifications are read.
            shadowOf(Looper.getMainLooper()).idle();

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted notification is taken to be the smart bar's.
            Notification notification = shadowOf(manager).getAllNotifications().get(0);
            // Builds real views from the expanded RemoteViews so that their click handlers can be
            // triggered.
            View buttons = notification.bigContentView.apply(app, null);

            buttons.findViewById(R.id.notification_vol_mute).performClick();
            assertEquals(IrKey.KEY_MUTE.getCode(), (int) tv.nextCode());

            buttons.findViewById(R.id.notification_smart_icon).performClick();
            assertEquals(TVRemoteActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
