/*
 * Checks the TV discovery, manual address and source screens against a StandInTv that
 * LoopbackTv.start runs on loopback for each test. open builds FragmentScreenActivity for a named
 * screen and idles. confirm chooses a TV model in the CONNECTION_DIALOG by its index in
 * Device.getNetworkDeviceTypes and confirms it. tearDown powers off the application's
 * RemoteService, stops its polling and stops the TV.
 */
package com.draviria.apple1.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draviria.apple1.LoopbackTv;
import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.model.SamsungConnection;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.FragmentScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tv.StandInTv;

/** The connection screens against the stand-in TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {

    private Application app;
    private RemoteService service;
    private StandInTv tv;

    /**
     * Starts the TV before reading the service, so every test finds it already listening.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tv = LoopbackTv.start(app);
        service = ((RemoteApplication) app).getRemoteService();
    }

    /**
     * Stops the service's power and polling before stopping the TV.
     */
    @After
    public void tearDown() {
        service.powerOff();
        service.stopPolling();
        tv.stop();
    }

    private FragmentActivity open(String screen) {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", screen);
        FragmentActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The spinner index comes from Device.getNetworkDeviceTypes, so the spinner must list the
     * types in that order.
     */
    private static void confirm(FragmentActivity activity, Device.DeviceType type) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG");
        ((Spinner) dialog.getDialog().findViewById(R.id.tv_model_spinner)).setSelection(Device.getNetworkDeviceTypes().indexOf(type));
        dialog.getDialog().findViewById(R.id.dialog_confirm_button).performClick();
    }

    @Test
    public void searchListsTheTvWithItsWholeAddressAndConnectsTheChosenSeries() throws Exception {
        FragmentActivity activity = open("TVDiscoveryFragment");
        View screen = activity.getWindow().getDecorView();
        screen.findViewById(R.id.tv_connection_function_button).performClick();
        ListView list = activity.findViewById(R.id.tv_connection_device_list);
        LoopbackTv.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(StandInTv.NAME, text(row, R.id.device_list_host_name));
        assertEquals("127.0.0.1 / ", text(row, R.id.device_list_host_address));

        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm(activity, Device.DeviceType.M_SERIES);
        String connected = app.getString(R.string.tv_connection_fragment_state_connected_with_device, StandInTv.NAME);
        LoopbackTv.await(() -> connected.equals(text(screen, R.id.tv_connection_current_state)));
        assertEquals(app.getString(R.string.tv_connection_fragment_function_button_disconnect),
                text(screen, R.id.tv_connection_function_button));
        assertTrue(service.getConnectedDevice() instanceof SamsungConnection);
    }

    @Test
    public void manualAddressMustBeAnIpAddress() throws Exception {
        FragmentActivity activity = open("TVDiscoveryFragment");
        View screen = activity.getWindow().getDecorView();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        EditText address = activity.findViewById(R.id.tv_connection_manual_serach_ip_edit_text);
        address.setText("300.1.2.3");
        screen.findViewById(R.id.tv_connection_function_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectionFragment connection = (ConnectionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(connection.getChildFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG"));

        address.setText("127.0.0.1");
        screen.findViewById(R.id.tv_connection_function_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(activity, Device.DeviceType.C_SERIES);
        String connected = app.getString(R.string.tv_connection_fragment_state_connected);
        LoopbackTv.await(() -> connected.equals(text(screen, R.id.tv_connection_current_state)));
    }

    /**
     * With a C_SERIES device connected, the PC source must make the TV receive "KEY_PCMODE" within
     * the 5000 passed to next, and the source screen closes itself.
     */
    @Test
    public void sourceScreenSwitchesTheTvInput() throws Exception {
        service.setDevice(LoopbackTv.device(Device.DeviceType.C_SERIES));
        LoopbackTv.await(service::isConnected);
        FragmentActivity activity = open("SourceFragment");
        activity.findViewById(R.id.source_pc).performClick();
        assertEquals("KEY_PCMODE", tv.next(5000));
        assertTrue(activity.isFinishing());
    }

    /**
     * Recreating the screen while the connection dialog for a found TV is open must leave no
     * CONNECTION_DIALOG behind.
     */
    @Test
    public void chosenTvDialogClosesWhenTheScreenIsRebuilt() throws Exception {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "TVDiscoveryFragment");
        ActivityController<FragmentScreenActivity> screen = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup();
        screen.get().findViewById(R.id.tv_connection_function_button).performClick();
        ListView list = screen.get().findViewById(R.id.tv_connection_device_list);
        LoopbackTv.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("CONNECTION_DIALOG"));
    }

    /**
     * Holding the PC source for a second before release is a long press. It opens
     * SOURCE_BUTTON_CONFIG_DIALOG without switching and without finishing the screen, and
     * recreating the screen removes that dialog.
     */
    @Test
    public void longPressOnASourceOnlyOpensItsRenamingWhichARebuildCloses() throws Exception {
        Intent intent = new Intent(app, FragmentScreenActivity.class).putExtra("extra_fragment", "SourceFragment");
        ActivityController<FragmentScreenActivity> screen = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup();
        View pc = screen.get().findViewById(R.id.source_pc);
        long down = SystemClock.uptimeMillis();
        pc.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pc.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.get().isFinishing());
        assertNotNull(screen.get().getSupportFragmentManager().findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG"));

        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("SOURCE_BUTTON_CONFIG_DIALOG"));
    }
}
