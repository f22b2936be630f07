/*
 * Builds the about screen: a title with the app's version name, HTML text whose links respond to
 * taps, a checkbox bound to the analytics tracking setting, and three buttons that share one
 * onClick switch. The buttons send a feedback email, open the privacy policy URL, or push an
 * open-source screen onto the back stack. It also sets up an ad banner and shows a pro indicator
 * for premium users. An interstitial is preloaded when the view is built and shown from onDestroy.
 * The context field can come from the constructor, onAttach or, failing both, getActivity() in
 * onCreateView.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.billing.PremiumManager;
import com.draviria.apple1.privacy.PrivacyPolicy;
import com.draviria.apple1.phone.R;

public class AboutFragment extends AdBannerFragment implements View.OnClickListener {
    /**
     * Set by the second constructor, replaced by the activity in onAttach, and filled from
     * getActivity() in onCreateView if still null; every AppUtils, AnalyticsTracker,
     * PremiumManager and AdManager call here takes it.
     */
    private Context context;

    public AboutFragment() {

    }

    /**
     * Only this constructor sets context before attach; onAttach overwrites it with the activity
     * once the fragment is attached.
     */
    public AboutFragment(Context context) {
        this.context = context;
    }

    /**
     * Replaces whatever is in fragment_container with a new OpenSourceFragment; the back stack
     * entry lets Back return to this screen instead of leaving it.
     */
    private void showOpenSourceFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new OpenSourceFragment());
        transaction.addToBackStack("OpenSourceFragment");
        transaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_dialog_button:
                // Subject, type and address all come from string resources; the last argument is
                // passed as null.
                AppUtils.sendFeedbackEmail(context, getString(R.string.contact_subject_phone),
                        getString(R.string.about_email_type), context.getString(R.string.about_email_address), null);
                break;

            case R.id.private_policy_button:
                // The URL is looked up from the activity and then opened through AppUtils; nothing
                // is cached between clicks.
                String privacyPolicyURL = PrivacyPolicy.getPrivacyPolicyUrl(getActivity());
                AppUtils.openUrl(getActivity(), privacyPolicyURL);
                break;
            case R.id.open_source_button:
                showOpenSourceFragment();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, null);
        ((TextView) view.findViewById(R.id.about_title)).setText(getString(R.string.about_title,
                AppUtils.getAppVersionName(context)));

        // fromHtml turns the string's markup into spans, and LinkMovementMethod is what makes link
        // spans react to taps rather than just show as styled text.
        Spanned htmlText = Html.fromHtml(getString(R.string.about_text));
        TextView aboutTextView = (TextView) view.findViewById(R.id.about_text);
        aboutTextView.setText(htmlText);
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
        aboutTextView.setLinksClickable(true);

        CheckBox analyticsCheckbox = (CheckBox) view.findViewById(R.id.about_analytics_checkbox);
        // Covers the case where neither the constructor nor onAttach left a context; the tracking
        // and premium calls below need one.
        if (context == null) {
            context = getActivity();
        }
        // The box starts from the stored setting, and each toggle writes the new value straight
        // back, so the two never drift apart.
        analyticsCheckbox.setChecked(AnalyticsTracker.isTrackingEnabled(context));
        analyticsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                AnalyticsTracker.setTrackingEnabled(context, checked);
            }
        });

        view.findViewById(R.id.about_dialog_button).setOnClickListener(this);
        view.findViewById(R.id.private_policy_button).setOnClickListener(this);
        view.findViewById(R.id.open_source_button).setOnClickListener(this);

        setupBanner(view, AdPlacement.ABOUT_SCREEN_BANNER);
        // The pro indicator is only ever made visible here; for non-premium users it keeps
        // whatever visibility the layout gives it.
        if (PremiumManager.getInstance(context).isPremium()) {
            view.findViewById(R.id.pro_indicator).setVisibility(View.VISIBLE);
        }

        // Preloaded here so that the showInterstitial call in onDestroy, which uses the same
        // placement, has an ad ready.
        AdManager.preloadInterstitial(context, R.string.about_contact_button_interstitial,
                AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy of this fragment, using the placement preloaded in onCreateView.
        AdManager.showInterstitial(context, AdPlacement.ABOUT_CONTACT_BUTTON_INTERSTITIAL);
    }

}
