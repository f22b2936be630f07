package com.draviria.apple1.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.draviria.apple1.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TVRemoteActivityTest {

    @Test
    public void launcherShowsTheRemoteControlsOnceTheTutorialWasSeen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();

        TVRemoteActivity activity = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : new int[] {R.id.main_control_panel_power_button, R.id.channel_grid, R.id.channel_up,
                R.id.vol_up, R.id.smart_action_bar, R.id.main_control_panel_option_button}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
