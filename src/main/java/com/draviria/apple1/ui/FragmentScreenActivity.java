/*
 * Shows exactly one fragment screen, chosen by the string extra "extra_fragment", inside the
 * container of the fragment_container layout. onCreate sets the layout, optionally dims the window
 * behind it, and passes the name to showFragmentByName. That method picks one show helper, and
 * each helper builds its fragment and adds it to R.id.fragment_container in a single committed
 * transaction. A missing, empty or unknown name finishes the activity instead of leaving a blank
 * screen. Back presses go through one flag that other code can set through setBackPressBlocked.
 */
package com.draviria.apple1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.fragments.AboutFragment;
import com.draviria.apple1.ui.fragments.AppListFragment;
import com.draviria.apple1.ui.fragments.AppsFragment;
import com.draviria.apple1.ui.fragments.AssistantRegisterFragment;
import com.draviria.apple1.ui.fragments.AssistantRegisterUserFragment;
import com.draviria.apple1.ui.fragments.ChannelZapFragment;
import com.draviria.apple1.ui.fragments.ConnectionFragment;
import com.draviria.apple1.ui.fragments.FaqFragment;
import com.draviria.apple1.ui.fragments.HelpFragment;
import com.draviria.apple1.ui.fragments.NewChannelFragment;
import com.draviria.apple1.ui.fragments.NewsFragment;
import com.draviria.apple1.ui.fragments.RateAppDialogFragment;
import com.draviria.apple1.ui.fragments.SourceFragment;
import com.draviria.apple1.ui.fragments.TvConnectionFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class FragmentScreenActivity extends BaseRemoteActivity {

    /**
     * Read by onBackPressed on every press. It starts false, so back works until something blocks
     * it, and being atomic, a value set on any thread is seen at once.
     */
    private AtomicBoolean backPressBlocked = new AtomicBoolean(false);

    /**
     * Names are matched exactly and case-sensitively, and several differ from the class they open:
     * "TVDiscoveryFragment" opens ConnectionFragment, "MoreAppsFragment" opens AppsFragment and
     * "ChannelFragment" opens NewChannelFragment. Callers such as SettingsActivity must send these
     * exact strings.
     */
    private void showFragmentByName(String name) {
        if ("SourceFragment".equals(name)) {
            showSourceFragment();
        } else if ("TVDiscoveryFragment".equals(name)) {
            showTvDiscoveryFragment();
        } else if ("ChannelFragment".equals(name)) {
            // The arguments bundle comes from the "extra_fragment_args" extra and is null when
            // that extra is absent; the null is handed on as is to setArguments.
            Bundle fragmentArgs = getIntent().getBundleExtra("extra_fragment_args");
            showChannelFragment(fragmentArgs);
        } else if ("ChannelZapFragment".equals(name)) {
            Bundle fragmentArgs = getIntent().getBundleExtra("extra_fragment_args");
            showChannelZapFragment(fragmentArgs);
        } else if ("MoreAppsFragment".equals(name)) {
            showMoreAppsFragment();
        } else if ("HelpFragment".equals(name)) {
            showHelpFragment();
        } else if ("NewsFragment".equals(name)) {
            showNewsFragment();
        } else if ("FAQFragment".equals(name)) {
            showFaqFragment();
        } else if ("AboutFragment".equals(name)) {
            showAboutFragment();
        } else if ("TVConnectionModeSelectionFragment".equals(name)) {
            showTvConnectionModeFragment();
        } else if ("RateAppFragment".equals(name)) {
            showRateAppFragment();
        } else if ("AppListFragment".equals(name)) {
            Bundle fragmentArgs = getIntent().getBundleExtra("extra_fragment_args");
            showAppListFragment(fragmentArgs);
        } else if ("AssistantRegisterDeviceFragment".equals(name)) {
            showAssistantRegisterDeviceFragment();
        } else if ("AssistantRegisterUserFragment".equals(name)) {
            showAssistantRegisterUserFragment();
        } else {
            // An unrecognised name closes the screen at once, so nothing is shown.
            finish();
        }
    }

    /**
     * Each show helper uses add, not replace, and never calls addToBackStack. Back therefore
     * closes the whole activity rather than popping the fragment. commit only schedules the
     * transaction, so the fragment attaches after this method returns.
     */
    private void showAppListFragment(Bundle fragmentArgs) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = new AppListFragment();
        fragment.setArguments(fragmentArgs);
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private void showChannelZapFragment(Bundle fragmentArgs) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The activity itself is passed to the fragment's constructor, along with the intent's
        // arguments bundle.
        Fragment fragment = new ChannelZapFragment(this);
        fragment.setArguments(fragmentArgs);
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private void showChannelFragment(Bundle fragmentArgs) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = new NewChannelFragment(this);
        fragment.setArguments(fragmentArgs);
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
    }

    private void showRateAppFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new RateAppDialogFragment());
        transaction.commit();
    }

    private void showTvConnectionModeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new TvConnectionFragment());
        transaction.commit();
    }

    private void showAssistantRegisterDeviceFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new AssistantRegisterFragment());
        transaction.commit();
    }

    private void showAssistantRegisterUserFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new AssistantRegisterUserFragment());
        transaction.commit();
    }

    private void showAboutFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new AboutFragment(this));
        transaction.commit();
    }

    private void showHelpFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new HelpFragment(this));
        transaction.commit();
    }

    private void showNewsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new NewsFragment(this));
        transaction.commit();
    }

    private void showMoreAppsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new AppsFragment(this));
        transaction.commit();
    }

    private void showFaqFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new FaqFragment(this));
        transaction.commit();
    }

    private void showTvDiscoveryFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_container, new ConnectionFragment());
        transaction.commit();
    }

    private void showSourceFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only this fragment is added with a tag, so it is the only one that can be found again
        // through findFragmentByTag("SourceFragment").
        transaction.add(R.id.fragment_container, new SourceFragment(this),
                "SourceFragment");
        transaction.commit();
    }

    /*
     * Set to block or accept back press
     */
    public void setBackPressBlocked(boolean blocked) {
        backPressBlocked.set(blocked);
    }

    @Override
    public void onBackPressed() {
        // While the flag is set, a back press is dropped entirely and the default handling never
        // runs.
        if (!backPressBlocked.get()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any helper runs, because R.id.fragment_container exists
        // only in this layout.
        setContentView(R.layout.fragment_container);

        Intent intent = getIntent();
        // If there is no intent, nothing is added and the activity stays open with an empty
        // container.
        if (intent != null) {
            String fragmentName = intent.getStringExtra("extra_fragment");
            // Dimming is off unless the caller asks for it; SettingsActivity asks for it on every
            // screen it opens.
            boolean dimBackground = intent.getBooleanExtra("extra_dim_background", false);
            if (dimBackground) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // 0.9 makes whatever lies behind this window almost black. The amount only takes
                // effect once FLAG_DIM_BEHIND is added.
                lp.dimAmount = 0.9f;
                getWindow().setAttributes(lp);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            // TextUtils.isEmpty treats both null and "" as empty, so either case closes the
            // activity.
            if (!TextUtils.isEmpty(fragmentName)) {
                showFragmentByName(fragmentName);
            } else {
                finish();
            }
        }
    }

    /**
     * Overrides the base class hook with no action, so nothing happens here when an overlay is
     * shown.
     */
    @Override
    protected void onOverlayShown() {
    }
}
