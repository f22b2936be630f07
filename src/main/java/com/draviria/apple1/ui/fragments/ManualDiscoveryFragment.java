/*
 * Manual-entry page of the connection screen. The parent forwards its function-button click here,
 * and the page reads the IP text field. Input matching Patterns.IP_ADDRESS disables the parent's
 * button and is passed to the parent's connectToAddress. Any other input re-enables the button and
 * shows ErrorDialog, a message with a single confirm button that just closes it.
 */
package com.draviria.apple1.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draviria.apple1.phone.R;

public class ManualDiscoveryFragment extends Fragment implements View.OnClickListener {
    private EditText ipInput;

    /**
     * It keeps no state, so a framework-recreated copy shows the same fixed message.
     */
    public static class ErrorDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_layout, null);
            ((TextView) view.findViewById(R.id.dialog_title)).setText(R.string.tv_connection_manual_error_dialog_title);
            ((TextView) view.findViewById(R.id.dialog_message)).setText(R.string.tv_connection_manual_error_dialog_text);

            // The cancel button is hidden, leaving confirm as the only way to close the dialog
            // besides the system's back and outside-touch handling.
            view.findViewById(R.id.dialog_cancel_button).setVisibility(View.GONE);

            Button confirmButton = (Button) view.findViewById(R.id.dialog_confirm_button);
            confirmButton.setText(R.string.tv_connection_manual_error_dialog_button);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setContentView(view);
            return dialog;
        }
    }

    private void showErrorDialog() {
        ErrorDialog dialog = new ErrorDialog();
        dialog.show(getFragmentManager(), "ERROR_DIALOG");
    }

    private boolean isValidIp(String ip) {
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    private void connectManually() {
        String ip = ipInput.getText().toString();
        // The button disabled here is enabled again by the parent's onDevicesFound, onConnected or
        // onDisconnected callbacks.
        if (isValidIp(ip)) {
            ((ConnectionFragment) getParentFragment()).setFunctionButtonEnabled(false);
            ((ConnectionFragment) getParentFragment()).connectToAddress(ip);
        } else {
            ((ConnectionFragment) getParentFragment()).setFunctionButtonEnabled(true);
            showErrorDialog();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_connection_function_button:
                connectManually();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.tv_discovery_manual_search_fragment, container, false);
        ipInput = (EditText) view.findViewById(R.id.tv_connection_manual_serach_ip_edit_text);
        return view;
    }
}
