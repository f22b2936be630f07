/*
 * Runs the first-launch flow: a cookie policy panel, then a five-page tutorial pager with a circle
 * indicator. When the policy was accepted before, onCreate goes straight to the tutorial panel.
 * Otherwise the accept button logs the start, records the policy as shown, preloads an
 * interstitial and swaps the panels. The done and close buttons both store that the tutorial was
 * seen, set RESULT_OK and finish, and onDestroy then shows the interstitial. shouldShowTutorial
 * reads the same preference flag that finishing clears.
 */
package com.draviria.apple1.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.privacy.PrivacyPolicy;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.fragments.TutorialSliderFragment;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * The Activity containing the tutorial ViewPager.
 */
public class TutorialActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Defaults to true, so a fresh install shows the tutorial until finishTutorial stores false
     * under this key.
     */
    public static boolean shouldShowTutorial(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean showTutorial = prefs.getBoolean("key_show_tutorial", true);
        return showTutorial;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.cookie_detail_button:
                AppUtils.openUrl(this, PrivacyPolicy.getPrivacyPolicyUrl(this));
                break;
            case R.id.cookie_accept_button:
                AnalyticsTracker.logTutorialStarted();
                AppUtils.setCookiePolicyShown(this);
                preloadInterstitialAd();
                showTutorialPanel();
                break;
            case R.id.tutorial_button:
                AnalyticsTracker.logTutorialFinished();
                finishTutorial();
                break;
            case R.id.tutorial_close_button:
                // Logs the page index the user left from, zero-based as the pager reports it.
                AnalyticsTracker.logTutorialCancelled(mPager.getCurrentItem());
                finishTutorial();
                break;

        }
    }

    /**
     * Sets up the tutorial pager and its indicator and registers the click listeners of the cookie policy panel and
     * the tutorial panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_screen);

        final CircleIndicator mIndicator = (CircleIndicator) findViewById(R.id.indicator);

        mPager = (ViewPager) findViewById(R.id.tutorial_pager);

        // The adapter gets its fragments from buildPages.
        mPagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), buildPages());

        mPager.setAdapter(mPagerAdapter);

        mIndicator.setViewPager(mPager);
        // Registering the indicator's observer keeps its dots in step if the adapter's data
        // changes.
        mPagerAdapter.registerDataSetObserver(mIndicator.getDataSetObserver());

        mPager.setPageTransformer(false, new TutorialPageTransformer());

        findViewById(R.id.tutorial_close_button).setOnClickListener(this);
        findViewById(R.id.cookie_detail_button).setOnClickListener(this);
        findViewById(R.id.cookie_accept_button).setOnClickListener(this);

        // Both paths into the tutorial panel preload first, so the placement onDestroy shows has
        // already been requested.
        if (AppUtils.isCookiePolicyShown(this)) {
            // the application-wide cookie policy has already been shown, so no need to display it here again
            preloadInterstitialAd();
            showTutorialPanel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shows the interstitial that preloadInterstitialAd preloaded under the same placement once
        // the tutorial is left for good, after the cookie policy was accepted; a rotation only
        // rebuilds the screen.
        if (isFinishing() && AppUtils.isCookiePolicyShown(this)) {
            AdManager.showInterstitial(this, AdPlacement.TUTORIAL_INTERSTITIAL);
        }
    }

    private void preloadInterstitialAd() {
        // Requests the ad for the TUTORIAL_INTERSTITIAL placement, the same one onDestroy shows.
        AdManager.preloadInterstitial(this, R.string.tutorial_interstitial, AdPlacement.TUTORIAL_INTERSTITIAL);
    }

    private void showTutorialPanel() {
        // Panels swap by visibility only; GONE also removes the cookie panel from layout.
        findViewById(R.id.cookie_panel).setVisibility(View.GONE);
        findViewById(R.id.tutorial_panel).setVisibility(View.VISIBLE);
    }

    /**
     * Mark the tutorial as "already seen" in the application preferences.
     */
    private void markTutorialSeen() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("key_show_tutorial", false);
        // commit returns only after the write, so the flag is persisted before the activity
        // finishes.
        edit.commit();
    }

    /**
     * Mark that the user already has seen the tutorial and exit the tutorial by setting RESULT_OK.
     */
    private void finishTutorial() {
        markTutorialSeen();
        // Set on both the done and close paths, so the caller cannot tell them apart by result
        // code.
        setResult(RESULT_OK);
        finish();

        // Called right after finish so the exit uses no enter animation and a fade-out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Builds the five pages in the order they are added.
     */
    private List<Fragment> buildPages() {
        List<Fragment> fragList = new ArrayList<Fragment>();
        fragList.add(createWelcomePage());
        fragList.add(createIntroPage());
        fragList.add(createPowerButtonPage());
        fragList.add(createConnectionModesPage());
        fragList.add(createSummaryPage());
        return fragList;
    }

    private Fragment createWelcomePage() {
        String welcomeTitle = getString(R.string.tutorial_welcome_title);
        String welcomeText = getString(R.string.tutorial_welcome_text);

        TutorialSliderFragment f = TutorialSliderFragment.newInstance();
        f.setTitle(welcomeTitle);
        f.setText(welcomeText);
        return f;
    }

    private Fragment createIntroPage() {
        String introText = getString(R.string.tutorial_intro_text);
        TutorialSliderFragment f = TutorialSliderFragment.newInstance();
        f.setText(introText);
        // The intro page uses the start pair of images; the next two pages use the mid and end
        // pairs.
        f.setStartMainImage(R.drawable.tutorial_tv);
        f.setStartPhoneImage(R.drawable.tutorial_device);
        return f;
    }

    private Fragment createPowerButtonPage() {
        String powerButtonText = getString(R.string.tutorial_power_button_red_text);
        TutorialSliderFragment f = TutorialSliderFragment.newInstance();
        f.setText(powerButtonText);
        f.setMidMainImage(R.drawable.tutorial_connected_tv);
        f.setMidPhoneImage(R.drawable.tutorial_device_connected);
        f.setChannelImage(R.drawable.tutorial_channels);
        return f;
    }

    private Fragment createConnectionModesPage() {
        String connectionText = getString(R.string.tutorial_connection_modes_text);
        TutorialSliderFragment f = TutorialSliderFragment.newInstance();
        f.setText(connectionText);
        f.setEndMainImage(R.drawable.tutorial_connected_tv_blur);
        f.setEndPhoneImage(R.drawable.tutorial_device_connected_blur);

        // Four banners fill list slots one to four on this page.
        f.setListOneImage(R.drawable.wifi_banner);
        f.setListTwoImage(R.drawable.infrared_banner);
        f.setListThreeImage(R.drawable.anymote_banner);
        f.setListFourImage(R.drawable.zmote_banner);
        return f;
    }

    private Fragment createSummaryPage() {
        String summaryTitle = getString(R.string.tutorial_summary_title);
        String summaryText = getString(R.string.tutorial_summary_text);
        String doneButtonText = getString(R.string.tutorial_done_button);

        TutorialSliderFragment f = TutorialSliderFragment.newInstance();
        f.setTitle(summaryTitle);
        f.setText(summaryText);
        // Only the summary page sets button text.
        f.setButtonText(doneButtonText);
        return f;
    }
}
