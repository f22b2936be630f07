/*
 * Sends plugin bundles to the app as FIRE_SETTING broadcasts and reads the IR key codes a
 * LoopbackTv receives. One test checks that a channel command reconnects to the last saved TV and
 * sends the channel's digits. The other checks that a bundle without a command id is ignored while
 * the next valid bundle still gets through.
 */
package com.draviria.apple1.tasker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.remote.IrKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskerCommandReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void fire(Bundle bundle) {
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle));
    }

    @Test
    public void channelFiredWhileDisconnectedReconnectsAndTunesIt() throws Exception {
        try (LoopbackTv tv = new LoopbackTv()) {
            // The TV is only saved as the last TV, not connected, so the receiver must reconnect
            // before it can send.
            tv.saveAsLastTv();

            fire(TaskerBundles.createBundle(app, TaskerCommand.TV_COMMAND_CHANNEL, "12"));

            assertEquals(IrKey.KEY_1.getCode(), (int) tv.nextCode());
            assertEquals(IrKey.KEY_2.getCode(), (int) tv.nextCode());
        }
    }

    @Test
    public void bundleWithoutCommandIsRefused() throws Exception {
        try (LoopbackTv tv = new LoopbackTv()) {
            tv.connect();
            Bundle noCommand = new Bundle();
            noCommand.putString("com.draviria.apple1.extra.COMMAND_DATA", "12");

            // The bundle without a command is fired first. Because the first code received must be
            // volume up, nothing was sent for it.
            fire(noCommand);
            fire(TaskerBundles.createBundle(app, TaskerCommand.TV_COMMAND_VOLUME_UP, null));

            assertEquals(IrKey.KEY_VOLUP.getCode(), (int) tv.nextCode());
        }
    }
}
