/*
 * Robolectric tests of when PremiumManager reports premium, and how the remote screen's ad view
 * and the settings screen react to it. A premium answer can come from two places: the purchase
 * flag that BillingHelper.setPurchasedForTest sets, or a Firebase record stored under the phone's
 * account key. forgetManager runs both before and after every test and resets the shared process
 * state. start drains the main looper after building a screen, so billing and database callbacks
 * have already run when a test asserts. Each test then reads PremiumManager.getInstance together
 * with the views and preferences of freshly started activities.
 */
package com.draviria.apple1.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.draviria.apple1.account.AccountUtils;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.store.BillingHelper;
import com.draviria.apple1.ui.SettingsActivity;
import com.draviria.apple1.ui.TVRemoteActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Premium on the billing stand-in (unpaid unless the test buys) and the cloud cross-app check on
 * the database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumManagerTest {

    /**
     * The process's Application, used both as the context for PremiumManager.getInstance and for
     * reading default preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** PremiumManager keeps the first context it gets for the process; each test starts afresh. */
    @Before
    @After
    public void forgetManager() throws Exception {
        // The singleton field is private and static, so reflection is the only way to reach it.
        // set(null, null) passes a null target because a static field needs no instance.
        java.lang.reflect.Field instance = PremiumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the purchase that purchaseHidesAdsAndSwitchesSettingsToPro makes, so it cannot
        // turn premium on in a later test.
        BillingHelper.setPurchasedForTest("feature_premium_app", false);
        // commit writes synchronously, so the activity that starts next already reads these two
        // preference values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_show_tutorial", false).putBoolean("COOKIE_POLICY_SHOWN", true).commit();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. The idle then runs
     * whatever the start posted to the main looper, such as billing or database answers.
     */
    private static <T extends android.app.Activity> T start(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * Looks up the remove-ads entry by its key string. The result is null once the screen has
     * dropped the entry, which the purchase test asserts.
     */
    private static Preference removeAds(SettingsActivity settings) {
        return settings.findPreference(settings.getString(R.string.settings_key_remove_ads));
    }

    @Test
    public void premiumStaysOffWhenBillingAnswersUnpaid() {
        // Billing is not set up before the remote screen starts; tapping "remove ads" does nothing.
        SettingsActivity settings = start(SettingsActivity.class);
        settings.onPreferenceClick(removeAds(settings));

        // A premium flag left from before is withdrawn when neither billing nor the cloud has it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("feature_premium_app", true).commit();
        TVRemoteActivity remote = start(TVRemoteActivity.class);
        // The stale true flag written just above does not survive, because neither source confirms
        // it.
        assertFalse(PremiumManager.getInstance(app).isPremium());
        assertEquals(View.VISIBLE, remote.findViewById(R.id.adView).getVisibility());

        // A second settings screen, started after the remote screen, meets billing that is now set
        // up. Billing still answers unpaid, so the tap leaves premium off.
        settings = start(SettingsActivity.class);
        settings.onPreferenceClick(removeAds(settings));
        assertFalse(PremiumManager.getInstance(app).isPremium());
        // Without premium the About entry has no icon. Compare the non-null icon in the purchase
        // test.
        assertNull(settings.findPreference(settings.getString(R.string.settings_key_about)).getIcon());
    }

    @Test
    public void purchaseHidesAdsAndSwitchesSettingsToPro() {
        // The remote screen starts first, because billing is not set up before it and the
        // remove-ads tap would otherwise do nothing.
        start(TVRemoteActivity.class);
        SettingsActivity settings = start(SettingsActivity.class);
        // From now on billing reports the premium product as bought, so the next tap finds a
        // purchase.
        BillingHelper.setPurchasedForTest("feature_premium_app", true);
        settings.onPreferenceClick(removeAds(settings));

        assertTrue(PremiumManager.getInstance(app).isPremium());
        // Once the purchase is found, the settings screen launches TVRemoteActivity.
        assertEquals(TVRemoteActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        TVRemoteActivity remote = start(TVRemoteActivity.class);
        assertEquals(View.GONE, remote.findViewById(R.id.adView).getVisibility());
        settings = start(SettingsActivity.class);
        // In the pro settings the remove-ads entry no longer exists, so the lookup returns null.
        assertNull(removeAds(settings));
        assertNotNull(settings.findPreference(settings.getString(R.string.settings_key_about)).getIcon());
    }

    @Test
    public void premiumBoughtInAnotherAppTypeIsFoundInTheCloud() throws Exception {
        // Gives Robolectric's AccountManager a Google account, so AccountUtils.getAccountKey has
        // an account to derive the key from.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jo@gmail.com", "com.google"));
        String userHash = AccountUtils.getAccountKey(app);
        // Writes a user record under UserHash/<key> whose appType is not this app's. This is the
        // purchase made from another app type.
        DatabaseReference user = FirebaseDatabase.getInstance().getReference().child("UserHash").child(userHash);
        user.child("userHash").setValue(userHash);
        user.child("appType").setValue("another-app-type");

        TVRemoteActivity remote = start(TVRemoteActivity.class);
        // There is no billing purchase in this test, so premium here can only come from the cloud
        // record.
        assertTrue(PremiumManager.getInstance(app).isPremium());
        assertEquals(View.GONE, remote.findViewById(R.id.adView).getVisibility());
        // Deletes the record so the shared database does not turn premium on in other tests.
        user.removeValue();
    }
}
