/*
 * Static helpers used across the app: starting other apps and intents, reordering channel rows
 * through the channel content provider, checking Bluetooth, Wi-Fi, network and Play services
 * state, and reading or writing small flags and an app id in the default shared preferences. No
 * instance state is kept. Each preference getter and its setter share a key string in the same
 * default preferences file, so the two must agree. The orientation helpers work as a pair:
 * isOrientationAllowed tells whether the current orientation fits the device class, and
 * requestAllowedOrientation asks for the fitting one when it does not.
 */
package com.draviria.apple1.account;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class AppUtils {

    /**
     * Returns null when the package is not installed or has no launcher activity, so callers must
     * check before starting it.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }

    /**
     * Tablets are held to landscape and phones to portrait. Only a mismatched orientation leads to
     * a request; an orientation that already fits, or an undefined one, is left alone.
     */
    public static void requestAllowedOrientation(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        int orientation = configuration.orientation;

        boolean isTablet = isTablet(activity);
        if (isTablet) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Does nothing when the package has no launch intent, for example when it was uninstalled
     * after applicationInfo was read.
     */
    public static void launchApp(Activity activity, ApplicationInfo applicationInfo) {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);
        if (null != intent) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(intent);
        }
    }

    /**
     * Moves the row at cursor position draggedIndex to targetIndex in the channel_order sequence,
     * as one batch of updates. The shifted rows get their new position index as their order, so
     * the result matches the stored orders only when those run 0, 1, 2 without gaps. Equal indexes
     * do no work.
     */
    public static void moveChannel(Context context, int draggedIndex, int targetIndex) {
        if (draggedIndex == targetIndex) {
            return;
        }

        Uri uri = ChannelProvider.CONTENT_URI;
        ContentValues values = new ContentValues();
        String[] whereArgs = new String[1];
        ContentResolver contentResolver = context.getContentResolver();
        // Sorting by channel_order makes each cursor position match the row's place in the list.
        Cursor cursor = context.getContentResolver().query(ChannelProvider.CONTENT_URI, null,
                null, null, "channel_order");
        if (cursor != null) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            int orderIndex = cursor.getColumnIndexOrThrow("channel_order");
            int idIndex = cursor.getColumnIndexOrThrow("_id");

            // Example with five rows ordered 0 to 4, dragging 1 to 3: the row at 1 takes order 3,
            // and the rows at 2 and 3 get 1 and 2, so the list reads old rows 0, 2, 3, 1, 4.
            if (draggedIndex < targetIndex) {
                // the dragged row takes the target's order, the rows in between shift one place up
                cursor.moveToPosition(targetIndex);
                long lowerOrder = cursor.getLong(orderIndex);
                cursor.moveToPosition(draggedIndex);
                values.put("channel_order", lowerOrder);
                whereArgs[0] = cursor.getString(idIndex);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).
                        withSelection("_id=?", whereArgs).build());
                for (int i = draggedIndex + 1; i <= targetIndex; i++) {
                    cursor.moveToPosition(i);
                    values.put("channel_order", i - 1);
                    whereArgs[0] = cursor.getString(idIndex);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).
                            withSelection("_id=?", whereArgs).build());
                }
            } else if (draggedIndex > targetIndex) {
                // the dragged row takes the target's order, the rows in between shift one place down
                cursor.moveToPosition(targetIndex);
                long higherOrder = cursor.getLong(orderIndex);
                cursor.moveToPosition(draggedIndex);
                values.put("channel_order", higherOrder);
                whereArgs[0] = cursor.getString(idIndex);
                operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).
                        withSelection("_id=?", whereArgs).build());
                // Example dragging 3 to 1 with orders 0 to 4: the row at 3 takes order 1, then the
                // rows at 2 and 1 get 3 and 2.
                for (int i = draggedIndex - 1; i >= targetIndex; i--) {
                    cursor.moveToPosition(i);
                    values.put("channel_order", i + 1);
                    whereArgs[0] = cursor.getString(idIndex);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values).
                            withSelection("_id=?", whereArgs).build());
                }
            }

            // Observers are notified only after the whole batch succeeds. Any exception, including
            // one raised when the authority string does not match the provider, is swallowed and
            // the move is dropped.
            if (!operations.isEmpty()) {
                try {
                    contentResolver.applyBatch("com.draviria.apple1.provider.ChannelProvider", operations);
                    context.getContentResolver().notifyChange(ChannelProvider.CONTENT_URI, null);
                } catch (Exception ignore) {
                    // do nothing
                }
            }
            operations.clear();
            cursor.close();
        }
    }

    /**
     * A null view or a null context makes this a no-op.
     */
    public static void hideKeyboard(Context context, TextView view) {
        if (null != view) {
            if (null != context) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * recipient, when given, is the address the mail goes to. A file path attaches that file,
     * sent as the given type.
     */
    public static void sendFeedbackEmail(Context context, String appName,
                                         String mimeType, String recipient, String filePath) {
        // The subject is this resource text, followed by a space and the app name when one is
        // given.
        String subject = context.getString(R.string.about_email_subject);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType(mimeType);
        if (!TextUtils.isEmpty(recipient)) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        StringBuilder sb = new StringBuilder();
        sb.append(subject);
        if (!TextUtils.isEmpty(appName)) {
            sb.append(" ");
            sb.append(appName);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                sb.toString());
        if (!TextUtils.isEmpty(filePath)) {
            // The file is attached as a file URI built from the path; the path is not checked
            // here.
            Uri uri = Uri.fromFile(new File(filePath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        try {
            String title = context.getString(R.string.about_email_chooser_title);
            Intent chooser = Intent.createChooser(emailIntent, title);
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // Activity. If no activity can be found, the exception is caught and nothing happens.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (ActivityNotFoundException ignore) {
            // do nothing
        }
    }

    /**
     * False on a device with no Bluetooth adapter, where getDefaultAdapter returns null, as well
     * as when the adapter is off.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without Wi-Fi has no such network.
        return ni != null && ni.isConnected();
    }

    /**
     * Case-insensitive substring test that lower-cases both sides in the default locale. A null on
     * either side counts as a match, so a null subString accepts every base.
     */
    public static boolean containsIgnoreCase(String base, String subString) {
        if (base == null || subString == null)
            return true;
        return base.toLowerCase().contains(subString.toLowerCase());
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A null or empty url is ignored, and a url that no installed app can open is dropped without
     * error.
     */
    public static void openUrl(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // do nothing
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks at whichever network is active, not only Wi-Fi, and a network that is still
        // connecting already counts.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return null != networkInfo && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
            // do nothing
        }
        return version;
    }

    public static String getAppType(Context context) {
        return context.getString(R.string.app_type);
    }

    /**
     * Gives each installation a stable id: a random UUID made on the first call and stored under
     * APP_ID. A missing or empty stored value leads to a new id. apply writes in the background,
     * but the new id is returned at once.
     */
    public static String getOrCreateAppId(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String appId = defaultPrefs.getString("APP_ID", null);
        if (TextUtils.isEmpty(appId)) {
            appId = UUID.randomUUID().toString();
            defaultPrefs.edit().putString("APP_ID", appId).apply();
        }
        return appId;
    }


    public final static boolean isCookiePolicyShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("COOKIE_POLICY_SHOWN", false);
    }

    /**
     * The flag is only ever set to true here, and commit writes it before returning.
     */
    public final static void setCookiePolicyShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("COOKIE_POLICY_SHOWN", true);
        editor.commit();
    }

    public final static boolean isWearableSetup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("WEARABLE_SETUP", false);
    }

    /**
     * Same pattern as the cookie policy flag: set to true only, written synchronously.
     */
    public final static void setWearableSetup(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("WEARABLE_SETUP", true);
        editor.commit();
    }

    /**
     * Tries the market scheme first; when no app handles it, falls back to the store's web page.
     * An ActivityNotFoundException from the fallback is not caught and reaches the caller.
     */
    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id="
                            + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The answer comes from the is_tablet boolean resource, so it follows whichever resource
     * variant the current configuration selects.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * True only for landscape on a tablet or portrait on a phone; an undefined orientation is
     * never allowed.
     */
    public static boolean isOrientationAllowed(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        int orientation = configuration.orientation;
        boolean orientationAllowed = false;
        boolean isTablet = isTablet(context);
        if (isTablet) {
            orientationAllowed = orientation == Configuration.ORIENTATION_LANDSCAPE;
        } else {
            orientationAllowed = orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        return orientationAllowed;
    }

    /**
     * Any result other than SUCCESS, such as services missing, disabled or needing an update,
     * counts as unavailable.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        boolean available = availability.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
        return available;
    }
}
