/*
 * Shows a panel of input-source buttons, HDMI 1 to 4, TV, PC, component, external and a
 * source-list button. A tap sends the matching RemoteService command and then finishes the host
 * activity. A long press opens SourceButtonConfigFragment, which renames that button and stores
 * the label in the default SharedPreferences. Stored labels are keyed by the button's view id and
 * read back whenever the panel is built. The context comes from onAttach and the service is
 * fetched in onCreateView, so both are set before any click is handled.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.HdmiSource;
import com.draviria.apple1.service.InputSource;
import com.draviria.apple1.service.RemoteService;

public class SourceFragment extends AdBannerFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Replaced in onAttach by the activity's application context, so it is set before onCreateView
     * even after the empty constructor.
     */
    private Context context;
    /**
     * Fetched in onCreateView; clicks can only arrive after that, so onClick sees a non-null
     * reference.
     */
    private RemoteService service;

    public SourceFragment() { /* Required empty public constructor */ }

    public SourceFragment(Context context) {
        this.context = context;
    }

    /**
     * Each button's label is read from preferences under its view id as a string, falling back to
     * the default name; the tag always keeps the default name. With no saved entry, hdmi1 shows
     * the source_hdmi1 string, and after a rename to "Console" it shows "Console".
     */
    private void bindSourceButtons(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Button hdmi1 = (Button) view.findViewById(R.id.source_hdmi1);
        hdmi1.setOnClickListener(this);
        hdmi1.setOnLongClickListener(this);
        hdmi1.setText(prefs.getString(String.valueOf(R.id.source_hdmi1), getString(R.string.source_hdmi1)));
        hdmi1.setTag(getString(R.string.source_hdmi1));

        Button hdmi2 = (Button) view.findViewById(R.id.source_hdmi2);
        hdmi2.setOnClickListener(this);
        hdmi2.setOnLongClickListener(this);
        hdmi2.setText(prefs.getString(String.valueOf(R.id.source_hdmi2), getString(R.string.source_hdmi2)));
        hdmi2.setTag(getString(R.string.source_hdmi2));

        Button hdmi3 = (Button) view.findViewById(R.id.source_hdmi3);
        hdmi3.setOnClickListener(this);
        hdmi3.setOnLongClickListener(this);
        hdmi3.setText(prefs.getString(String.valueOf(R.id.source_hdmi3), getString(R.string.source_hdmi3)));
        hdmi3.setTag(getString(R.string.source_hdmi3));

        Button hdmi4 = (Button) view.findViewById(R.id.source_hdmi4);
        hdmi4.setOnClickListener(this);
        hdmi4.setOnLongClickListener(this);
        hdmi4.setText(prefs.getString(String.valueOf(R.id.source_hdmi4), getString(R.string.source_hdmi4)));
        hdmi4.setTag(getString(R.string.source_hdmi4));

        Button tv = (Button) view.findViewById(R.id.source_tv);
        tv.setOnClickListener(this);
        tv.setOnLongClickListener(this);
        tv.setText(prefs.getString(String.valueOf(R.id.source_tv), getString(R.string.source_tv)));
        tv.setTag(getString(R.string.source_tv));

        Button pc = (Button) view.findViewById(R.id.source_pc);
        pc.setOnClickListener(this);
        pc.setOnLongClickListener(this);
        pc.setText(prefs.getString(String.valueOf(R.id.source_pc), getString(R.string.source_pc)));
        pc.setTag(getString(R.string.source_pc));

        Button comp = (Button) view.findViewById(R.id.source_comp);
        comp.setOnClickListener(this);
        comp.setOnLongClickListener(this);
        comp.setText(prefs.getString(String.valueOf(R.id.source_comp), getString(R.string.source_comp)));
        comp.setTag(getString(R.string.source_comp));

        Button ext = (Button) view.findViewById(R.id.source_ext);
        ext.setOnClickListener(this);
        ext.setOnLongClickListener(this);
        ext.setText(prefs.getString(String.valueOf(R.id.source_ext), getString(R.string.source_ext)));
        ext.setTag(getString(R.string.source_ext));
    }

    /**
     * The button itself is passed to the dialog so a confirmed name is written straight onto it;
     * the string is the fragment manager tag for the dialog.
     */
    private void showConfigDialog(Button button) {
        SourceButtonConfigFragment dialog = new SourceButtonConfigFragment(button);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
        dialog.show(getFragmentManager(), "SOURCE_BUTTON_CONFIG_DIALOG");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public void onClick(View v) {
        // The source-list button has a click listener but no long-click listener, so it cannot be
        // renamed.
        switch (v.getId()) {
            case R.id.source_hdmi1:
                service.sendHdmiInput(HdmiSource.HDMI1);
                break;

            case R.id.source_hdmi2:
                service.sendHdmiInput(HdmiSource.HDMI2);
                break;

            case R.id.source_hdmi3:
                service.sendHdmiInput(HdmiSource.HDMI3);
                break;

            case R.id.source_hdmi4:
                service.sendHdmiInput(HdmiSource.HDMI4);
                break;

            case R.id.source_tv:
                service.sendInputSource(InputSource.TV);
                break;

            case R.id.source_pc:
                service.sendInputSource(InputSource.PC);
                break;

            case R.id.source_ext:
                service.sendInputSource(InputSource.EXT1);
                break;

            case R.id.source_comp:
                service.sendInputSource(InputSource.COMPONENT);
                break;

            case R.id.source_list_button:
                service.sendSource();
                break;
        }
        // The activity is finished after every tap on a bound button, whether or not a source case
        // matched.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.source_fragment, container, false);
        ((TextView)layout.findViewById(R.id.dialog_title)).setText(R.string.main_control_panel_source);

        // context is set in onAttach, which runs before onCreateView, so the lookup here has a
        // context to use.
        service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();

        bindSourceButtons(layout);
        Button sourceListButton = (Button) layout.findViewById(R.id.source_list_button);
        sourceListButton.setOnClickListener(this);

        // The banner is placed using the inherited setupBanner with the source-screen placement.
        setupBanner(layout, AdPlacement.SOURCE_SCREEN_BANNER);

        return layout;
    }

    @Override
    public boolean onLongClick(View v) {
        // The long press is consumed, so lifting the finger does not also switch the input.
        showConfigDialog((Button) v);
        // Returning true marks the long press as handled.
        return true;
    }

    /**
     * Dialog that edits the label of one source button and saves it under that button's id, the
     * same key bindSourceButtons reads.
     */
    public static class SourceButtonConfigFragment extends DialogFragment implements View.OnClickListener {

        private Button sourceButton;
        private EditText textInput;

        public SourceButtonConfigFragment() {
        }

        /**
         * The button is held directly. The empty constructor leaves it null, and onCreateView
         * then closes the dialog.
         */
        public SourceButtonConfigFragment(Button sourceButton) {
            this.sourceButton = sourceButton;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // When onCreateView returns null this method is not called, so the dialog window is
            // dimmed, at 0.6, only when the editor is actually shown.
            getDialog().getWindow().getAttributes().dimAmount = 0.6f;
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        /**
         * id + "" gives the same decimal string as String.valueOf(id) in bindSourceButtons, so the
         * panel finds the saved label next time. Empty input is saved too and leaves the button
         * blank. commit writes synchronously before the dialog is dismissed.
         */
        private void saveButtonText() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            String buttonText = textInput.getText().toString();
            editor.putString(sourceButton.getId() + "", buttonText);
            sourceButton.setText(buttonText);
            editor.commit();
            dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tag holds the default source name, so the title stays the same even after
            // renaming.
            // Re-created by the framework (after a rotation, say), the dialog has no button to
            // rename and closes; a long press opens it again.
            if (sourceButton == null) {
                dismissAllowingStateLoss();
                return null;
            }
            View layout = inflater.inflate(R.layout.source_button_config_fragment, container, false);
            ((TextView)layout.findViewById(R.id.dialog_title)).setText((String) sourceButton.getTag());

            textInput = (EditText) layout.findViewById(R.id.source_button_text);

            // The field starts with the current label, which may already be a saved rename.
            textInput.setText(sourceButton.getText());

            layout.findViewById(R.id.source_button_config_confirm_button).setOnClickListener(this);
            layout.findViewById(R.id.source_button_config_reject_button).setOnClickListener(this);
            return layout;
        }

        @Override
        public void onClick(View v) {
            // Confirm saves and closes; reject closes and leaves both the button and the
            // preferences unchanged.
            switch (v.getId()) {

                case R.id.source_button_config_confirm_button:
                    saveButtonText();
                    break;

                case R.id.source_button_config_reject_button:
                    dismiss();
                    break;
            }
        }
    }
}
