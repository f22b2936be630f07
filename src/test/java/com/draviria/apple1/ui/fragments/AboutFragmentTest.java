/*
 * Opens AboutFragment through FragmentScreenActivity and walks one sequence over it: the title
 * text, the privacy policy link, the analytics checkbox, the licences text and, at teardown, the
 * interstitial log. The steps share one activity, so later checks run on the state the earlier
 * clicks left.
 */
package com.draviria.apple1.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void aboutShowsTheVersionOpensThePrivacyPolicyAndLicencesTurnsAnalyticsOffAndShowsItsInterstitial() {
        // FragmentScreenActivity picks the screen it shows from the name in extra_fragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "AboutFragment");
        ActivityController<FragmentScreenActivity> controller =
                Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup();
        FragmentScreenActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the manifest's version name
        assertEquals("Smart TV Remote 1.0", ((TextView) activity.findViewById(R.id.about_title)).getText().toString());

        // The privacy policy URL is the remote config value named by privacy_policy_backend_constant.
        activity.findViewById(R.id.private_policy_button).performClick();
        // The policy button starts an activity whose data is the remote config value.
        assertEquals("https://example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());

        CheckBox analytics = activity.findViewById(R.id.about_analytics_checkbox);
        // Analytics starts enabled, and one click must turn tracking off as AnalyticsTracker
        // reports it for this context.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(AnalyticsTracker.isTrackingEnabled(activity));

        activity.findViewById(R.id.open_source_button).performClick();
        // Idles so the licence text is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView licences = activity.findViewById(R.id.open_source_text);
        assertTrue(licences.getText().toString().contains("Apache License 2.0"));

        // Only the full pause, stop and destroy sequence makes the interstitial log exactly one
        // entry.
        controller.pause().stop().destroy();
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
