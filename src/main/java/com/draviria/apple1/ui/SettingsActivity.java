/*
 * Builds the settings list from one of two preference XML files, chosen by premium status, and
 * routes each preference click to either a custom dialog or a launch of FragmentScreenActivity
 * with a screen name. Timeout values go to the default SharedPreferences and to the remote
 * service; child-safety values go through ChildSafety. onCreate registers this activity as a
 * premium listener and starts a remote config fetch; the fetch's onSuccess marks four preferences
 * with a "new" badge. The banner ad follows the activity's pause, resume and destroy calls.
 * Billing and permission results are offered first to their managers and fall back to the platform
 * only when those managers do not consume them.
 */
package com.draviria.apple1.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.ChildSafety;
import com.draviria.apple1.ads.AdManager;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.billing.PremiumListener;
import com.draviria.apple1.billing.PremiumManager;
import com.draviria.apple1.cloud.AppRepository;
import com.draviria.apple1.cloud.VoidCallback;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.BaseItem.DataType;
import com.draviria.apple1.permission.PermissionCallback;
import com.draviria.apple1.permission.PermissionManager;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.provider.ChannelProvider;
import com.google.android.gms.ads.AdView;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, ActivityCompat.OnRequestPermissionsResultCallback, VoidCallback,
        PremiumListener {
    /**
     * Bound in loadBannerAd at the end of onCreate. onPause, onResume and onDestroy all
     * dereference it.
     */
    private AdView adView;
    /**
     * This preference and the next three are kept so that onSuccess can badge them after the
     * remote fetch returns.
     */
    private Preference moreAppsPref;
    private Preference faqPref;
    private Preference helpPref;
    private Preference newsPref;
    /**
     * Assigned in onCreate just before the fetch. applyNewBadge reads it, so it must be set before
     * onSuccess can run.
     */
    private AppRepository contentManager;
    /**
     * Looked up only in free mode and may stay null when the free XML has no such entry.
     */
    private Preference removeAdsPref;

    /**
     * The uri is null when the dialog is opened from a preference click, and is the intent's data
     * when it is opened through the "action_open_preference" extra.
     */
    private Dialog createImportExportDialog(Uri uri) {
        return new ImportExportDialog(
                this, R.style.DialogTheme,
                uri
        );
    }

    /**
     * Adds a badge only when the repository reports updates for the given type. Preference.setIcon
     * needs API 11 (Honeycomb), so older devices get a star appended to the title instead: a
     * "News" title becomes "News ☆".
     */
    private void applyNewBadge(final Preference pref, BaseItem.DataType itemType) {
        if (contentManager.hasUpdates(itemType)) {
            if (AppUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                String title = (String) pref.getTitle();
                pref.setTitle(title + " ☆");
            } else {
                pref.setIcon(R.drawable.new_indicator_settings);
            }
        }
    }

    private void loadBannerAd() {
        adView = (AdView) findViewById(R.id.adView);
        AdManager.bindBanner(this, adView, AdPlacement.SETTINGS_SCREEN_BANNER);
    }

    /**
     * Fills the summary with the installed version name and registers the click listener here
     * rather than in onCreate. Premium users get a PRO marker, shown as a title suffix before
     * Honeycomb and as an icon after.
     */
    private void updateAboutSummary() {
        Preference preference = findPreference(
                getString(R.string.settings_key_about)
        );

        String currentVersion = AppUtils.getAppVersionName(getApplicationContext());
        preference.setSummary(getString(R.string.settings_fragment_about_summary, currentVersion));
        preference.setOnPreferenceClickListener(this);
        if (PremiumManager.getInstance((Context) this).isPremium()) {
            if (AppUtils.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
                String title = (String) preference.getTitle();
                preference.setTitle(title + " PRO");
            } else {
                preference.setIcon(R.drawable.pro_app_indicator_settings);
            }
        }
    }

    /**
     * Logs the event and starts the purchase flow. The outcome comes back through onActivityResult
     * and then onPremiumGranted.
     */
    private void removeAds() {
        AnalyticsTracker.logInAppBilling();
        PremiumManager.getInstance((Context) this).startPurchase((Activity) this);
    }

    /**
     * The dialog is prefilled with the stored PIN and the two entry flags. Cancel discards every
     * edit, and continue closes the dialog and then saves all three values.
     */
    private Dialog createChildSafetyDialog() {
        final Dialog childSafetyDialog = new Dialog(this, R.style.DialogTheme);
        childSafetyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View childSafetyLayout = inflater.inflate(R.layout.child_safety_dialog_layout, null);

        TextView dialogTitleText = (TextView) childSafetyLayout.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.settings_child_safty_lock_dialog_title);
        TextView dialogMessageText = (TextView) childSafetyLayout.findViewById(R.id.dialog_message);
        dialogMessageText.setText(R.string.settings_child_safty_lock_dialog_detail);

        final EditText inputEditText = (EditText) childSafetyLayout.findViewById(R.id.dialog_edittext);
        // Restricts the keyboard to digits. The text is still saved as typed, even when it is
        // empty.
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Concatenating with "" turns whatever getChildSafetyPin returns into text for the field.
        inputEditText.setText("" + ChildSafety.getChildSafetyPin(this));

        final CheckBox preEnterCheckBox = (CheckBox) childSafetyLayout.findViewById(R.id.pre_enter_checkbox);
        preEnterCheckBox.setChecked(ChildSafety.isChildSafetyPreEnter(this));

        final CheckBox postEnterCheckBox = (CheckBox) childSafetyLayout.findViewById(R.id.post_enter_checkbox);
        postEnterCheckBox.setChecked(ChildSafety.isChildSafetyPostEnter(this));

        Button cancelButton = (Button) childSafetyLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                childSafetyDialog.cancel();
            }
        });

        Button continueButton = (Button) childSafetyLayout.findViewById(R.id.dialog_confirm_button);
        continueButton.setText(R.string.channel_timeour_dialog_confirm_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog is cancelled first. The input views are still held by this listener,
                // so their values can be read after the dialog closes.
                childSafetyDialog.cancel();
                String pinText = inputEditText.getText().toString();
                ChildSafety.setChildSafetyPin(SettingsActivity.this, pinText);
                ChildSafety.setChildSafetyPreEnter(SettingsActivity.this,
                        preEnterCheckBox.isChecked());
                ChildSafety.setChildSafetyPostEnter(SettingsActivity.this,
                        postEnterCheckBox.isChecked());
            }
        }
        );
        childSafetyDialog.setContentView(childSafetyLayout);
        return childSafetyDialog;
    }

    /**
     * Each open helper sends a screen name that must match a case in
     * FragmentScreenActivity.showFragmentByName exactly, and asks for the dimmed background. A
     * name that does not match makes that activity finish immediately.
     */
    private void openMoreApps() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "MoreAppsFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "AboutFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    private void openHelp() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "HelpFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    private void openNews() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "NewsFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    private void openFaq() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "FAQFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    /**
     * These two assistant screens are launched the same way, with names that
     * FragmentScreenActivity maps to AssistantRegisterFragment and AssistantRegisterUserFragment.
     */
    private void openAssistantRegisterDevice() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "AssistantRegisterDeviceFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    private void openAssistantRegisterUser() {
        Intent intent = new Intent(this, FragmentScreenActivity.class);
        intent.putExtra("extra_fragment", "AssistantRegisterUserFragment");
        intent.putExtra("extra_dim_background", true);
        startActivity(intent);
    }

    /**
     * A confirmation dialog: channels are deleted only from the delete button, and cancel leaves
     * everything untouched.
     */
    private Dialog createDeleteChannelsDialog() {
        final Dialog deleteChannelsDialog = new Dialog(this, R.style.DialogTheme);
        deleteChannelsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View deleteChannelLayout = inflater.inflate(R.layout.custom_dialog_layout, null);

        TextView dialogTitleText = (TextView) deleteChannelLayout.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.settings_fragment_delete_channel_dialog_title);
        TextView dialogMessageText = (TextView) deleteChannelLayout.findViewById(R.id.dialog_message);
        dialogMessageText.setText(R.string.settings_fragment_delete_channel_dialog_text);

        Button cancelButton = (Button) deleteChannelLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.settings_fragment_reject_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteChannelsDialog.cancel();
            }
        });

        Button deleteButton = (Button) deleteChannelLayout.findViewById(R.id.dialog_confirm_button);
        deleteButton.setText(R.string.settings_fragment_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                deleteChannelsDialog.cancel();
                deleteAllChannels();
            }
        }
        );
        deleteChannelsDialog.setContentView(deleteChannelLayout);
        return deleteChannelsDialog;
    }

    /**
     * Shows the stored command timeout, or the resource default when none is stored, and saves a
     * new value on confirm.
     */
    private Dialog createCommandTimeoutDialog() {
        final Dialog commandTimeoutDialog = new Dialog(this, R.style.DialogTheme);
        commandTimeoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View channelTimeoutLayout = inflater.inflate(R.layout.custom_edit_text_dialog, null);

        TextView dialogTitleText = (TextView) channelTimeoutLayout.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.settings_command_timeout_title);
        TextView dialogMessageText = (TextView) channelTimeoutLayout.findViewById(R.id.dialog_message);
        dialogMessageText.setText(R.string.settings_command_timeout_detail);

        final EditText inputEditText = (EditText) channelTimeoutLayout.findViewById(R.id.dialog_edittext);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final String timeoutKey = this.getString(R.string.settings_key_command_timeout);
        // The resource string must parse as an int, or building the dialog throws
        // NumberFormatException.
        final int defaultTimeout = Integer.valueOf(getString(R.string.command_timeout));

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int currentTimeout = sharedPref.getInt(timeoutKey, defaultTimeout);

        inputEditText.setText("" + currentTimeout);

        Button cancelButton = (Button) channelTimeoutLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                commandTimeoutDialog.cancel();
            }
        });

        Button continueButton = (Button) channelTimeoutLayout.findViewById(R.id.dialog_confirm_button);
        continueButton.setText(R.string.channel_timeour_dialog_confirm_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                commandTimeoutDialog.cancel();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // Starts at 0 so that text that is empty, non-numeric or too large for an int
                // falls back to 0 when parsing fails.
                int timeout = 0;

                try {
                    timeout = Integer.valueOf(inputEditText.getText().toString());
                } catch (NumberFormatException nfe) {
                }
                // Clamps the value so it is never below the default. With a default of 1000,
                // typing 300 or leaving the field empty stores 1000, while typing 2000 stores
                // 2000.
                timeout = Math.max(timeout, defaultTimeout);
                Editor editor = sharedPref.edit();
                // The running service gets the new value before the preference is committed.
                // commit writes synchronously, so the stored value is on disk once onClick
                // returns.
                editor.putInt(timeoutKey, timeout);
                ((RemoteApplication) getApplication()).getRemoteService().setCommandTimeout(timeout);
                editor.commit();
            }
        }
        );
        commandTimeoutDialog.setContentView(channelTimeoutLayout);
        return commandTimeoutDialog;
    }

    /**
     * Uses the same pattern as the command timeout dialog, but with the switch-channel key, its
     * own resource default and setSwitchChannelTimeout. The same rule applies: an entry below the
     * default, or one that will not parse, is stored as the default.
     */
    private Dialog createSwitchChannelTimeoutDialog() {
        final Dialog switchChannelTimeoutDialog = new Dialog(this, R.style.DialogTheme);
        switchChannelTimeoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        View channelTimeoutLayout = inflater.inflate(R.layout.custom_edit_text_dialog, null);

        TextView dialogTitleText = (TextView) channelTimeoutLayout.findViewById(R.id.dialog_title);
        dialogTitleText.setText(R.string.settings_show_channel_info_timout_title);
        TextView dialogMessageText = (TextView) channelTimeoutLayout.findViewById(R.id.dialog_message);
        dialogMessageText.setText(R.string.settings_show_channel_info_timout_detail);

        final EditText inputEditText = (EditText) channelTimeoutLayout.findViewById(R.id.dialog_edittext);
        inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        final String timeoutKey = this.getString(R.string.settings_key_switch_channel_timeout);
        final int defaultTimeout = Integer.valueOf(getString(R.string.info_command_timeout));

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        int currentTimeout = sharedPref.getInt(timeoutKey, defaultTimeout);

        inputEditText.setText("" + currentTimeout);

        Button cancelButton = (Button) channelTimeoutLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setText(R.string.channel_timeour_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchChannelTimeoutDialog.cancel();
            }
        });

        Button continueButton = (Button) channelTimeoutLayout.findViewById(R.id.dialog_confirm_button);
        continueButton.setText(R.string.channel_timeour_dialog_confirm_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switchChannelTimeoutDialog.cancel();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                int timeout = 0;

                try {
                    timeout = Integer.valueOf(inputEditText.getText().toString());
                } catch (NumberFormatException nfe) {
                }
                timeout = Math.max(timeout, defaultTimeout);
                Editor editor = sharedPref.edit();
                editor.putInt(timeoutKey, timeout);
                ((RemoteApplication) getApplication()).getRemoteService().setSwitchChannelTimeout(timeout);
                editor.commit();
            }
        }
        );
        switchChannelTimeoutDialog.setContentView(channelTimeoutLayout);
        return switchChannelTimeoutDialog;
    }

    private void deleteAllChannels() {
        // A null selection and null arguments ask the channel provider to delete every row under
        // CONTENT_URI.
        getContentResolver().delete(ChannelProvider.CONTENT_URI, null, null);
    }

    /**
     * Called back by fetchRemoteConfig once it succeeds. Each preference is paired with its
     * content type; for example, help is badged from TYPE_VIDEO updates.
     */
    @Override
    public void onSuccess() {
        applyNewBadge(moreAppsPref, DataType.TYPE_APP);
        applyNewBadge(newsPref, DataType.TYPE_NEWS);
        applyNewBadge(helpPref, DataType.TYPE_VIDEO);
        applyNewBadge(faqPref, DataType.TYPE_FAQ);
    }

    @Override
    public void onPremiumGranted(String sku) {
        // Only the premium app SKU reacts. CLEAR_TOP removes the activities above TVRemoteActivity
        // in its task, including this screen, so the user lands back on the remote.
        if ("feature_premium_app".equals(sku)) {
            Intent intent = new Intent(this, TVRemoteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * A failed fetch leaves the preferences without badges.
     */
    @Override
    public void onFailure() {
    }

    @Override
    public void onPremiumRevoked(String sku) {
    }

    @Override
    public void onFeatureGranted(String feature) {
    }

    @Override
    public void onFeatureRevoked(String feature) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing manager gets the result first and returns true when it consumes it. Only
        // results it does not consume reach the default handling.
        if (PremiumManager.getInstance((Context) SettingsActivity.this).onActivityResult(
                requestCode, resultCode, data
        )) {
            // handled by in app billing module
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This custom layout has its own title view, which is filled in by hand.
        setContentView(R.layout.preference_list_content);
        TextView titleText = (TextView) findViewById(R.id.dialog_title);
        titleText.setText(R.string.main_control_panel_options);

        // Premium status is read once per creation, so it chooses both the XML file and whether
        // the remove-ads entry is wired up.
        final boolean proMode = PremiumManager.getInstance((Context) this).isPremium();

        // Paired with removeListener in onDestroy so the premium manager does not keep calling a
        // destroyed activity.
        PremiumManager.getInstance((Context) this).addListener((PremiumListener) this);
        int prefsResourceId = proMode ? R.xml.preferences_pro : R.xml.preferences;
        addPreferencesFromResource(prefsResourceId);

        // The result of findPreference is used here without a null check, so both preference XML
        // files must define this key and every other key dereferenced below, or onCreate throws
        // NullPointerException.
        final Preference deleteAllChannelsButton = findPreference(
                this.getString(R.string.settings_key_delete_all_channels)
        );
        deleteAllChannelsButton.setOnPreferenceClickListener(this);

        final Preference switchChannelPref = findPreference(
                this.getString(R.string.settings_key_switch_chanel)
        );
        // Changes to the switch-channel toggle enable or disable the timeout entry through
        // onPreferenceChange.
        switchChannelPref.setOnPreferenceChangeListener(this);
        findPreference(
                getString(R.string.settings_key_switch_channel_timeout)
        ).setOnPreferenceClickListener(this);
        findPreference(
                getString(R.string.settings_key_child_safety_lock)
        ).setOnPreferenceClickListener(this);
        findPreference(
                getString(R.string.settings_key_import_export_channel)
        ).setOnPreferenceClickListener(this);

        final Preference syncWatchPreference = findPreference(
                this.getString(R.string.settings_key_sync_watch)
        );
        syncWatchPreference.setOnPreferenceClickListener(this);
        final Preference alexaPreference = findPreference(
                this.getString(R.string.settings_key_alexa)
        );
        alexaPreference.setOnPreferenceClickListener(this);
        final Preference alexaUserPref = findPreference(
                this.getString(R.string.settings_key_alexa_user)
        );
        alexaUserPref.setOnPreferenceClickListener(this);

        findPreference(getString(R.string.settings_key_command_timeout)).setOnPreferenceClickListener(this);
        moreAppsPref = findPreference(this.getString(R.string.settings_key_more_apps));
        moreAppsPref.setOnPreferenceClickListener(this);
        helpPref = findPreference(this.getString(R.string.settings_key_help));
        helpPref.setOnPreferenceClickListener(this);
        newsPref = findPreference(this.getString(R.string.settings_key_news));
        newsPref.setOnPreferenceClickListener(this);
        faqPref = findPreference(this.getString(R.string.settings_key_faq));
        faqPref.setOnPreferenceClickListener(this);

        if (!proMode) {
            removeAdsPref = findPreference(this.getString(R.string.settings_key_remove_ads));
            if (removeAdsPref != null) {
                removeAdsPref.setOnPreferenceClickListener(this);
            }
        }

        // update about fragment summary to reflect the current version
        updateAboutSummary();

        Intent intent = getIntent();
        // The extra names a dialog to open at once. It is compared without regard to case, and any
        // other value is ignored.
        if (intent != null && intent.hasExtra(
                "action_open_preference"
        )) {
            Bundle extras = intent.getExtras();
            String openPrefFragment = extras.getString(
                    "action_open_preference"
            );
            if (!TextUtils.isEmpty(openPrefFragment)) {
                if ("preference_child_safety_dialog".equalsIgnoreCase(
                        openPrefFragment
                )) {
                    createChildSafetyDialog().show();
                } else if ("preference_import_export_dialog"
                        .equalsIgnoreCase(
                                openPrefFragment
                        )) {
                    // The intent's data Uri is handed to the import/export dialog and may be null.
                    Uri dataUri = intent.getData();
                    createImportExportDialog(dataUri).show();
                }
            }
        }

        // The application object must be a RemoteApplication. The fetch reports back through
        // onSuccess, which needs contentManager already set.
        contentManager = ((RemoteApplication) getApplicationContext()).getAuthenticator();
        contentManager.fetchRemoteConfig(this);

        // The banner is bound last, so adView is null until onCreate finishes.
        loadBannerAd();
    }

    @Override
    protected void onDestroy() {
        // The ad is destroyed and the listener removed before super.onDestroy runs.
        adView.destroy();
        PremiumManager.getInstance((Context) this).removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the switch-channel toggle is handled. Returning true accepts every change, so the
        // new value is always persisted.
        if (preference.getKey().equals(this.getString(R.string.settings_key_switch_chanel))) {
            // The toggle delivers a Boolean. Its value enables or disables the timeout entry,
            // which greys it out while switching is off.
            boolean isChecked = (Boolean) newValue;
            findPreference(
                    getString(R.string.settings_key_switch_channel_timeout)
            ).setEnabled(isChecked);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are compared with their string resources one after another. A key with no match
        // does nothing, but the click still counts as handled because true is returned.
        final String key = preference.getKey();
        if (key.equals(this.getString(R.string.settings_key_delete_all_channels))) {
            Dialog deleteAllChannelsDialog = createDeleteChannelsDialog();
            deleteAllChannelsDialog.show();
        } else if (key.equals(
                getString(R.string.settings_key_switch_channel_timeout)
        )) {
            createSwitchChannelTimeoutDialog().show();
        } else if (key.equals(
                this.getString(R.string.settings_key_import_export_channel)
        )) {
            // Import/export is gated on permission to write to external storage. Request code 123
            // links the result back to this callback, so only a grant for 123 opens the dialog,
            // with a null uri. A denial does nothing.
            PermissionManager.getInstance().requestPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    123,
                    new PermissionCallback() {
                        @Override
                        public void onGranted(int requestCode) {
                            if (123 == requestCode) {
                                createImportExportDialog(null).show();
                            }
                        }

                        @Override
                        public void onDenied(int requestCode) {
                        }
                    }
            );
        } else if (key.equals(
                getString(R.string.settings_key_child_safety_lock)
        )) {
            createChildSafetyDialog().show();
        } else if (key.equals(getString(R.string.settings_key_about))) {
            openAbout();
        } else if (key.equals(this.getString(R.string.settings_key_more_apps))) {
            openMoreApps();
        } else if (key.equals(getString(R.string.settings_key_help))) {
            openHelp();
        } else if (key.equals(this.getString(R.string.settings_key_news))) {
            openNews();
        } else if (key.equals(this.getString(R.string.settings_key_faq))) {
            openFaq();
        } else if (key.equals(this.getString(R.string.settings_key_remove_ads))) {
            removeAds();
        } else if (key.equals(this.getString(R.string.settings_key_sync_watch))) {
            // The sync-watch entry just closes the settings screen.
            finish();
        } else if (key.equals(this.getString(R.string.settings_key_alexa))) {
            openAssistantRegisterDevice();
        } else if (key.equals(this.getString(R.string.settings_key_alexa_user))) {
            openAssistantRegisterUser();
        } else if (key.equals(
                getString(R.string.settings_key_command_timeout)
        )) {
            createCommandTimeoutDialog().show();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The permission manager gets the result first so it can run the callback registered in
        // onPreferenceClick. Only a result it does not consume reaches super.
        if (!PermissionManager.getInstance().onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        )) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner resumes after super.onResume, which undoes the pause done in onPause.
        adView.resume();
    }
}
