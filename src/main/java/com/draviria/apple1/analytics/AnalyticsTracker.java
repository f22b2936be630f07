/*
 * Sends named usage events to Firebase Analytics through static methods that share one
 * FirebaseAnalytics instance and one opt-in flag. init should run first. Before it the flag is
 * false, so log methods send nothing, and setTrackingEnabled would dereference an unset instance.
 * init reads the persisted choice, which defaults to on, and applies it both to the flag and to
 * Firebase collection. Every log method returns without sending anything while the flag is off.
 * Several methods reuse one event name and differ only by a "function" or "mode" parameter, so
 * reports must group by both.
 */
package com.draviria.apple1.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.Device;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    /**
     * Set by init. setTrackingEnabled uses it without a check, so that method must not be called
     * before init.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * In-memory copy of the "key_tracker_enabled" preference that gates every log method. It stays
     * false until init or setTrackingEnabled sets it.
     */
    private static boolean trackingEnabled;

    public static void logMultiTouchPad() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("MultiTouchPad", null);
        }
    }

    public static void logMultiTouchPadId(int buttonId) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putInt("pad_id", buttonId);
            firebaseAnalytics.logEvent("MultiTouchPad", params);
        }
    }


    /**
     * Reads the stored choice through isTrackingEnabled, so a fresh install with nothing stored
     * starts with both the flag and Firebase collection on.
     */
    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        trackingEnabled = isTrackingEnabled(context);
        firebaseAnalytics.setAnalyticsCollectionEnabled(trackingEnabled);
    }

    /**
     * The order matters. The disable event is logged while the flag is still true, and the enable
     * event after it becomes true, so both transitions get recorded. Logging either one at the
     * other point would be dropped by its own flag check.
     */
    public static void setTrackingEnabled(Context context, boolean enabled) {
        if (!enabled) {
            logAnalyticsDisabled();
        }
        // apply writes the preference asynchronously, while the in-memory flag and the Firebase
        // setting below change immediately.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("key_tracker_enabled", enabled);
        editor.apply();
        trackingEnabled = enabled;
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        if (enabled) {
            logAnalyticsEnabled();
        }
    }

    /**
     * Logs a "BackendContent" event whose "opened" parameter is the type's data name.
     */
    public static void logBackendContentOpened(BaseItem.DataType type) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("opened", type.getDataName());
            firebaseAnalytics.logEvent("BackendContent", params);
        }
    }

    /**
     * Skipped when id is null or empty. The parameter joins the data name and the id with an
     * underscore, so id "42" for a type named "news" gives "news_42".
     */
    public static void logBackendContentClicked(BaseItem.DataType type, String id) {
        if (trackingEnabled && !TextUtils.isEmpty(id)) {
            Bundle params = new Bundle();
            params.putString("clicked", type.getDataName() + "_" + id);
            firebaseAnalytics.logEvent("BackendContent", params);
        }
    }

    /**
     * The mode is the type's letter followed by "Series", so a letter "K" yields "KSeries".
     * Compare logTvCommandInfrared, which sends the bare letter.
     */
    public static void logTvCommand(Device.DeviceType device) {
        if (trackingEnabled) {
            String param = device.getLetter() + "Series";
            Bundle params = new Bundle();
            params.putString("mode", param);
            firebaseAnalytics.logEvent("TVCommand", params);
        }
    }

    /**
     * One of three "ExternalIR" events (setup_started, setup_abort, setup_done) that carry the
     * device url, so a setup can be followed from start to outcome.
     */
    public static void logExternalIrSetupStarted(String url) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_started");
            params.putString("device", url);
            firebaseAnalytics.logEvent("ExternalIR", params);
        }
    }

    /**
     * Sends "NetworkConnection" with mode "manual". logNetworkAutomatic sends the same event with
     * "automatic".
     */
    public static void logNetworkManual() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("mode", "manual");
            firebaseAnalytics.logEvent("NetworkConnection", params);
        }
    }

    /**
     * Records, as an int, the tutorial page showing when the user cancelled. The start and finish
     * events carry no page.
     */
    public static void logTutorialCancelled(int page) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "cancel_tutorial");
            params.putInt("tutorial_page", page);
            firebaseAnalytics.logEvent("Tutorial", params);
        }
    }

    public static void logExternalIrSetupAborted(String url) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_abort");
            params.putString("device", url);
            firebaseAnalytics.logEvent("ExternalIR", params);
        }
    }

    /**
     * Defaults to true when the key was never written, so tracking is on unless the user turns it
     * off.
     */
    public static boolean isTrackingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_tracker_enabled", true);
    }

    public static void logNetworkAutomatic() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("mode", "automatic");
            firebaseAnalytics.logEvent("NetworkConnection", params);
        }
    }

    public static void logExternalIrSetupDone(String url) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup_done");
            params.putString("device", url);
            firebaseAnalytics.logEvent("ExternalIR", params);
        }
    }

    public static void logAppWidget() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("AppWidget", null);
        }
    }

    /**
     * Shares the "TVCommand" event with logTvCommand, but fixes mode to "ext_IR" and adds the
     * device url.
     */
    public static void logExtIrTvCommand(String url) {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("mode", "ext_IR");
            params.putString("device", url);
            firebaseAnalytics.logEvent("TVCommand", params);
        }
    }

    public static void logSmartBar() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("SmartBar", null);
        }
    }

    public static void logVoiceAssistant() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("VoiceAssistant", null);
        }
    }

    /**
     * The SmartZap start, pause and stop events differ only in their "function" value.
     */
    public static void logSmartZapStart() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "start");
            firebaseAnalytics.logEvent("SmartZap", params);
        }
    }

    public static void logSmartZapPause() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "pause");
            firebaseAnalytics.logEvent("SmartZap", params);
        }
    }

    public static void logSmartZapStop() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "stop");
            firebaseAnalytics.logEvent("SmartZap", params);
        }
    }

    public static void logInAppBilling() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("InAppBilling", null);
        }
    }

    /**
     * The mode here is only the INFRA_RED letter, with no "Series" suffix.
     */
    public static void logTvCommandInfrared() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("mode", Device.DeviceType.INFRA_RED.getLetter());
            firebaseAnalytics.logEvent("TVCommand", params);
        }
    }

    public static void logTaskerPlugIn() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("TaskerPlugIn", null);
        }
    }

    public static void logImportChannels() {
        if (trackingEnabled) {
            firebaseAnalytics.logEvent("ImportChannels", null);
        }
    }

    public static void logTutorialStarted() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "start_tutorial");
            firebaseAnalytics.logEvent("Tutorial", params);
        }
    }

    public static void logTutorialFinished() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "finish_tutorial");
            firebaseAnalytics.logEvent("Tutorial", params);
        }
    }

    /**
     * The four "Wearable" events differ only in their "function" value.
     */
    public static void logWearableButtonClicked() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "button_clicked");
            firebaseAnalytics.logEvent("Wearable", params);
        }
    }

    public static void logWearableChannelClicked() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "channel_clicked");
            firebaseAnalytics.logEvent("Wearable", params);
        }
    }

    public static void logWearableStarted() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "started");
            firebaseAnalytics.logEvent("Wearable", params);
        }
    }

    public static void logWearableSetup() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "setup");
            firebaseAnalytics.logEvent("Wearable", params);
        }
    }

    public static void logChannelIconSearch() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "icon_search");
            firebaseAnalytics.logEvent("Channels", params);
        }
    }

    /**
     * The four "RateApp" events (open, rate, skip, disable) differ only in their "function" value.
     */
    public static void logRateAppOpened() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "open");
            firebaseAnalytics.logEvent("RateApp", params);
        }
    }

    public static void logRateAppRated() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "rate");
            firebaseAnalytics.logEvent("RateApp", params);
        }
    }

    public static void logRateAppSkipped() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "skip");
            firebaseAnalytics.logEvent("RateApp", params);
        }
    }

    public static void logRateAppDisabled() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putString("function", "disable");
            firebaseAnalytics.logEvent("RateApp", params);
        }
    }

    /**
     * Called only from setTrackingEnabled, before the flag is cleared, so its own check still
     * passes when tracking was on.
     */
    private static void logAnalyticsDisabled() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putBoolean("enabled", false);
            firebaseAnalytics.logEvent("Analytics", params);
        }
    }

    /**
     * Called only after setTrackingEnabled has set the flag to true, so the check passes and the
     * re-enable is recorded.
     */
    private static void logAnalyticsEnabled() {
        if (trackingEnabled) {
            Bundle params = new Bundle();
            params.putBoolean("enabled", true);
            firebaseAnalytics.logEvent("Analytics", params);
        }
    }
}
