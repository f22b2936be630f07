/*
 * Reacts to panel events by setting the activity window's brightness and by turning pan gestures
 * into channel and volume commands. The brightness in force at construction is kept and restored
 * when dim mode ends. Idle and dim mode set 0.1, and waking sets full brightness, 1.0. The context
 * must be an Activity, since every window access casts it.
 */
package com.draviria.apple1.ui.keys;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.service.RemoteService;
import com.draviria.apple1.ui.views.MultiTouchPanel;
import com.draviria.apple1.ui.views.ScreenListener;

public class ScreenBrightnessController implements ScreenListener {

    private final Context context;
    private final RemoteService remoteService;
    private final float originalBrightness;

    public ScreenBrightnessController(Context context, RemoteService service) {
        super();
        this.context = context;
        this.remoteService = service;
        // A negative value here means the window has no override and follows the system setting,
        // so restoring it later hands brightness back to the system.
        this.originalBrightness = ((Activity) context).getWindow().getAttributes().screenBrightness;
    }

    private void setScreenBrightness(float brightness) {
        Window w = ((Activity) context).getWindow();
        LayoutParams lp = w.getAttributes();
        lp.screenBrightness = brightness;
        // Changing the fields of lp has no effect until the attributes are set back on the window.
        w.setAttributes(lp);
    }

    @Override
    public void onWakeUp() {
        // Waking goes to 1.0, not to the saved brightness, which only onDimModeDisabled restores.
        setScreenBrightness(1.0f);
    }

    @Override
    public void onGesture(int pan) {
        AnalyticsTracker.logMultiTouchPadId(pan);
        // 0/1 switch the channel up/down, 2/3 change the volume up/down
        switch (pan) {
        case MultiTouchPanel.PAN_UP:
            // The activity context is passed here, unlike the key listeners, which pass null.
            remoteService.channelUp(context);
            break;
        case MultiTouchPanel.PAN_DOWN:
            remoteService.channelDown(context);
            break;
        case MultiTouchPanel.PAN_RIGHT:
            remoteService.volumeUp();
            break;
        case MultiTouchPanel.PAN_LEFT:
            remoteService.volumeDown();
            break;
        default:
            break;
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onIdle() {
        setScreenBrightness(0.1f);
    }

    @Override
    public void onDimModeEnabled() {
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenBrightness(0.1f);
    }

    @Override
    public void onDimModeDisabled() {
        ((Activity) context).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenBrightness(originalBrightness);
    }
}
