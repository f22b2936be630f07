/*
 * Shows the rate-app prompt, with confirm, reject and postpone buttons. Every choice is logged
 * through AnalyticsTracker, updates RatingManager and then closes the host activity. Confirm opens
 * the rating flow through AppUtils and turns the prompt off, reject also turns it off, and
 * postpone resets the rating counter so the prompt can appear again later. An opening is logged
 * each time the view is created.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.RatingManager;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.phone.R;

public class RateAppDialogFragment extends Fragment implements View.OnClickListener {

    private Context appContext;

    public RateAppDialogFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept so RatingManager and AppUtils get a context that
        // outlives the activity.
        appContext = activity.getApplicationContext();
    }

    private void finishActivity() {
        // getActivity() returns null once the fragment is detached, so this must run while the
        // fragment is still attached.
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rate_app_confirm_button:
                // Confirm and reject both disable further prompts; only postpone, below, keeps
                // prompting possible by resetting the counter instead.
                AnalyticsTracker.logRateAppRated();
                AppUtils.rateApp(appContext);
                RatingManager.getInstance().setRatingEnabled(appContext, false);
                finishActivity();
                break;
            case R.id.rate_app_reject_button:
                AnalyticsTracker.logRateAppDisabled();
                RatingManager.getInstance().setRatingEnabled(appContext, false);
                finishActivity();
                break;
            case R.id.rate_app_postpone_button:
                AnalyticsTracker.logRateAppSkipped();
                RatingManager.getInstance().resetRatingCounter(appContext);
                finishActivity();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.rate_app_dialog_layout, container, false);

        layout.findViewById(R.id.rate_app_confirm_button).setOnClickListener(this);
        layout.findViewById(R.id.rate_app_postpone_button).setOnClickListener(this);
        layout.findViewById(R.id.rate_app_reject_button).setOnClickListener(this);
        ((TextView)layout.findViewById(R.id.dialog_title)).setText(R.string.rate_app_header);

        // Logged on every view creation, so recreating the view, as on rotation, counts as another
        // opening.
        AnalyticsTracker.logRateAppOpened();

        return layout;
    }

}
