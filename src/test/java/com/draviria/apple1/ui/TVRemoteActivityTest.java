/*
 * Exercises the remote's screens under Robolectric and checks which keys reach a TV. RecordingTv
 * is installed as the RemoteService device and logs every key it is sent. seenTutorial must
 * precede startRemote wherever the remote itself is under test, or TutorialActivity starts
 * instead. connectTv must precede it wherever keys are checked. Keys are sent from background
 * work, so tests use await, which pumps the main looper while polling a condition, instead of
 * asserting at once.
 */
package com.draviria.apple1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.remote.IrKey;
import com.draviria.apple1.service.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TVRemoteActivityTest {

    /** A TV on the network that records the keys it gets. */
    static class RecordingTv extends Device {
        /**
         * Synchronized because keys are added by the threads that send them while the test thread
         * reads the list in await.
         */
        final List<IrKey> keys = Collections.synchronizedList(new ArrayList<IrKey>());

        /**
         * Both types are C_SERIES and the address is loopback, so the service accepts the device
         * without any real network.
         */
        RecordingTv() {
            tvType = DeviceType.C_SERIES;
            keyMappingType = DeviceType.C_SERIES;
            setIpAddress(InetAddress.getLoopbackAddress());
        }

        /**
         * connect and disconnect do nothing, so the tests rely only on the keys recorded by
         * sendKey.
         */
        @Override
        public void connect(Context context) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void sendKey(IrKey key) {
            keys.add(key);
        }

        @Override
        public void sendText(String text) {
        }
    }

    /**
     * Gives up after 30000 ms with "timed out". Each round runs pending main-looper work, then
     * sleeps 20 ms so worker threads can progress before the condition is checked again.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /**
     * commit writes at once, so an activity built right after already reads the tutorial as seen.
     */
    private static void seenTutorial() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
    }

    /**
     * Reports connected Wi-Fi, installs a new RecordingTv with a command timeout of 0, and returns
     * only once the service reports itself connected.
     */
    private static RecordingTv connectTv() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RecordingTv tv = new RecordingTv();
        RemoteService service = ((RemoteApplication) app).getRemoteService();
        service.setDevice(tv);
        service.setCommandTimeout(0);
        await(service::isConnected);
        return tv;
    }

    /**
     * Idles the main looper after setup so work posted during start-up has run before the test
     * inspects views or started activities.
     */
    private static TVRemoteActivity startRemote() {
        TVRemoteActivity activity = Robolectric.buildActivity(TVRemoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * With the tutorial seen, the main controls are visible and no other activity, such as the
     * tutorial, has been started.
     */
    @Test
    public void launcherShowsTheRemoteControlsOnceTheTutorialWasSeen() {
        seenTutorial();
        TVRemoteActivity activity = startRemote();

        for (int id : new int[] {R.id.main_control_panel_power_button, R.id.channel_grid, R.id.channel_up,
                R.id.vol_up, R.id.smart_action_bar, R.id.main_control_panel_option_button}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The smart bar opens a panel of pad and media keys. A click on the up arrow sends KEY_UP, and
     * a long click on fast forward sends KEY_FF_.
     */
    @Test
    public void smartButtonOpensThePadPanelWhoseKeysReachTheTv() {
        seenTutorial();
        RecordingTv tv = connectTv();
        TVRemoteActivity activity = startRemote();

        activity.findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View arrowUp = activity.findViewById(R.id.arrow_up);
        assertTrue(arrowUp.isShown());
        arrowUp.performClick();
        await(() -> tv.keys.contains(IrKey.KEY_UP));
        // the next press comes once this key's send is over: a key pressed while another is still
        // being sent is dropped
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        activity.findViewById(R.id.media_key_fwd).performLongClick();
        await(() -> tv.keys.contains(IrKey.KEY_FF_));
    }

    /**
     * The touch pad gets a drag from y 600 up to y 100, which must send KEY_CHUP. After 6 seconds
     * idle the window dims to brightness 0.1. Closing the pad with back restores a negative value,
     * which for WindowManager.LayoutParams means no override.
     */
    @Test
    public void gesturePadPansSendChannelKeys() {
        seenTutorial();
        RecordingTv tv = connectTv();
        TVRemoteActivity activity = startRemote();

        activity.findViewById(R.id.touch_droid).performClick();
        View pad = activity.findViewById(R.id.multitouch_panel);
        await(pad::isShown);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        await(() -> tv.keys.contains(IrKey.KEY_CHUP));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0.1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        activity.onBackPressed();
        assertFalse(pad.isShown());
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);
    }

    /**
     * The hardware volume key must be consumed, so dispatchKeyEvent returns true, and forwarded as
     * KEY_VOLUP.
     */
    @Test
    public void hardwareVolumeKeyGoesToTheTvWhileConnected() {
        seenTutorial();
        RecordingTv tv = connectTv();
        TVRemoteActivity activity = startRemote();

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        await(() -> tv.keys.contains(IrKey.KEY_VOLUP));
    }

    /**
     * Without seenTutorial the remote starts TutorialActivity, which has five pages. The button on
     * the last page, index 4, returns RESULT_OK and finishes. Feeding that result back keeps the
     * remote open, and a second remote starts nothing, so completion was stored.
     */
    @Test
    public void tutorialDoneReturnsOkAndIsNotShownAgain() {
        TVRemoteActivity remote = startRemote();
        Intent started = shadowOf(remote).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started).setup().get();
        tutorial.findViewById(R.id.cookie_accept_button).performClick();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        tutorial.findViewById(R.id.tutorial_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        assertTrue(tutorial.isFinishing());

        shadowOf(remote).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(remote.isFinishing());
        assertNull(shadowOf(startRemote()).getNextStartedActivity());
    }

    /**
     * Recreating the tutorial, as on rotation, must log nothing under InterstitialAd. Closing it
     * and destroying it logs exactly one entry.
     */
    @Test
    public void tutorialShowsItsAdOnlyWhenLeftNotWhenTurned() {
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        tutorial.get().findViewById(R.id.cookie_accept_button).performClick();

        tutorial.recreate();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        tutorial.get().findViewById(R.id.tutorial_close_button).performClick();
        tutorial.destroy();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    /**
     * The child safety button first opens SettingsActivity with the PIN dialog. After "42" is
     * saved with the pre-enter box checked, the next press sends KEY_ENTER, then KEY_4 and KEY_2,
     * which is why the wait is for exactly three keys.
     */
    @Test
    public void pinSetInSettingsIsWhatTheChildSafetyButtonSends() {
        seenTutorial();
        RecordingTv tv = connectTv();
        TVRemoteActivity remote = startRemote();
        remote.findViewById(R.id.child_safety_lock).performClick();
        Intent started = shadowOf(remote).getNextStartedActivity();

        Robolectric.buildActivity(SettingsActivity.class, started).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("42");
        ((CheckBox) dialog.findViewById(R.id.pre_enter_checkbox)).setChecked(true);
        dialog.findViewById(R.id.dialog_confirm_button).performClick();

        remote.findViewById(R.id.child_safety_lock).performClick();
        await(() -> tv.keys.size() == 3);
        assertEquals(Arrays.asList(IrKey.KEY_ENTER, IrKey.KEY_4, IrKey.KEY_2), tv.keys);
    }

    /**
     * With default settings the channel info timeout preference is disabled.
     */
    @Test
    public void channelInfoTimeoutIsOffWhileChannelInfoIsOff() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.findPreference(settings.getString(R.string.settings_key_switch_channel_timeout)).isEnabled());
    }

    /**
     * The source button starts a FragmentScreenActivity showing SourceFragment and shows the dim
     * view over the remote. Handing the result back to the remote hides it.
     */
    @Test
    public void screensOpenOverTheDimmedRemoteAndTheDimEndsWithThem() {
        seenTutorial();
        TVRemoteActivity remote = startRemote();
        remote.findViewById(R.id.main_control_panel_source_button).performClick();
        Intent started = shadowOf(remote).getNextStartedActivity();
        View dim = remote.findViewById(R.id.blur_image_holder);
        await(dim::isShown);

        FragmentScreenActivity screen = Robolectric.buildActivity(FragmentScreenActivity.class, started).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("SourceFragment").isVisible());
        shadowOf(remote).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(dim.isShown());
    }

    /**
     * A content Uri opened while the remote runs is passed on to SettingsActivity with the same
     * data.
     */
    @Test
    public void aChannelFileOpenedWhileTheRemoteRunsIsImported() {
        seenTutorial();
        ActivityController<TVRemoteActivity> controller = Robolectric.buildActivity(TVRemoteActivity.class).setup();
        Uri file = Uri.parse("content://files/channels.xml");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, file));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file, started.getData());
    }

    /**
     * Touches go to the decor view, not to the pad, starting 10 pixels above the pad's bottom and
     * moving up 400. KEY_CHUP arrives only if the gesture pad, not the pad panel left open after
     * the source key, takes the gesture.
     */
    @Test
    public void padPanelLeftUpAfterTheSourceKeyStaysUnderTheGesturePad() {
        seenTutorial();
        RecordingTv tv = connectTv();
        TVRemoteActivity activity = startRemote();
        activity.findViewById(R.id.main_control_panel_source_button).performLongClick();
        await(() -> tv.keys.contains(IrKey.KEY_SOURCE));
        activity.findViewById(R.id.touch_droid).performClick();
        View pad = activity.findViewById(R.id.multitouch_panel);
        await(pad::isShown);

        View root = activity.getWindow().getDecorView();
        int x = pad.getWidth() / 2, bottom = pad.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, bottom - 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bottom - 400, 0));
        await(() -> tv.keys.contains(IrKey.KEY_CHUP));
    }

    /**
     * The pad panel is opened, the activity is recreated and the panel is opened again. Its up
     * arrow must still send KEY_UP through the rebuilt activity.
     */
    @Test
    public void padKeysStillReachTheTvAfterTheRemoteIsRecreated() {
        seenTutorial();
        RecordingTv tv = connectTv();
        ActivityController<TVRemoteActivity> controller = Robolectric.buildActivity(TVRemoteActivity.class).setup();
        controller.get().findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        controller.get().findViewById(R.id.smart_action_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.arrow_up).performClick();
        await(() -> tv.keys.contains(IrKey.KEY_UP));
    }
}
