/*
 * Shows a numeric remote pad and turns key presses into RemoteService commands: digits, previous
 * channel, teletext, and sending or clearing typed text. onCreateView inflates the pad and routes
 * every key to onClick, which maps the pressed view's id to a command. A failed command is dropped
 * and the service reference is fetched again from RemoteApplication, so the next press goes
 * through the new reference. updateButtons enables or disables text entry according to the
 * connected device, and it acts only once the views exist.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.RemoteService;

public class NumPadFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only by the context constructor and null after the empty one, which is why onClick
     * checks it before refreshing the service.
     */
    private Context context;
    /**
     * Replaced whenever a command throws, so later presses use a reference freshly fetched from
     * the application.
     */
    private RemoteService service;

    private EditText inputField;

    private View sendButton;
    private View clearButton;

    /**
     * Every key calls back into this fragment's onClick; the send and clear buttons are also kept
     * in fields so updateButtons can toggle them.
     */
    private void bindKeys(View pad) {

        pad.findViewById(R.id.channel_key0).setOnClickListener(this);
        pad.findViewById(R.id.channel_key1).setOnClickListener(this);
        pad.findViewById(R.id.channel_key2).setOnClickListener(this);
        pad.findViewById(R.id.channel_key3).setOnClickListener(this);
        pad.findViewById(R.id.channel_key4).setOnClickListener(this);
        pad.findViewById(R.id.channel_key5).setOnClickListener(this);
        pad.findViewById(R.id.channel_key6).setOnClickListener(this);
        pad.findViewById(R.id.channel_key7).setOnClickListener(this);
        pad.findViewById(R.id.channel_key8).setOnClickListener(this);
        pad.findViewById(R.id.channel_key9).setOnClickListener(this);

        pad.findViewById(R.id.channel_key_pre_ch).setOnClickListener(this);
        pad.findViewById(R.id.channel_key_txt).setOnClickListener(this);

        sendButton = pad.findViewById(R.id.button_send_text);
        sendButton.setOnClickListener(this);

        clearButton = pad.findViewById(R.id.button_clear_text);
        clearButton.setOnClickListener(this);
    }

    public NumPadFragment() { /* Required empty public constructor */
    }

    public NumPadFragment(Context context) {
        this.context = context;
        // The application context has to be a RemoteApplication, or this cast throws when the
        // fragment is built.
        this.service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
    }

    /**
     * Empty text is skipped. If sending throws, the service is fetched again but the text is not
     * resent, so the user has to press send once more.
     */
    private void sendText() {
        String content = inputField.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            try {
                service.sendText(content);
            } catch (Exception e) {
                service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
            }
        }
    }

    private void clearText() {
        inputField.setText("");
    }

    /**
     * Text can be sent when no device is connected or when the connected device is not infrared; a
     * connected infrared device disables the field and both buttons.
     */
    private boolean isSendEnabled() {
        Device device = service.getConnectedDevice();
        return device == null || !device.isInfraRedDevice();
    }

    /**
     * The views are null before onCreateView, so an earlier call changes nothing; isSendEnabled is
     * queried again for each view.
     */
    public void updateButtons() {
        if (inputField != null) {
            inputField.setEnabled(isSendEnabled());
        }
        if (sendButton != null) {
            sendButton.setEnabled(isSendEnabled());
        }
        if (clearButton != null) {
            clearButton.setEnabled(isSendEnabled());
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // -1 means no digit was pressed: send, clear, previous channel and teletext leave it
            // as is, so only the ten digit keys reach sendDigit (channel_key7 gives sendDigit(7)).
            int number = -1;
            switch (v.getId()) {
                case R.id.button_send_text:
                    sendText();
                    break;

                case R.id.button_clear_text:
                    clearText();
                    break;

                case R.id.channel_key0:
                    number = 0;
                    break;

                case R.id.channel_key1:
                    number = 1;
                    break;

                case R.id.channel_key2:
                    number = 2;
                    break;

                case R.id.channel_key3:
                    number = 3;
                    break;

                case R.id.channel_key4:
                    number = 4;
                    break;

                case R.id.channel_key5:
                    number = 5;
                    break;

                case R.id.channel_key6:
                    number = 6;
                    break;

                case R.id.channel_key7:
                    number = 7;
                    break;

                case R.id.channel_key8:
                    number = 8;
                    break;

                case R.id.channel_key9:
                    number = 9;
                    break;


                case R.id.channel_key_pre_ch:
                    service.sendPreviousChannel();
                    break;

                case R.id.channel_key_txt:
                    service.sendTeletext();
                    break;

            }
            if (number != -1) {
                service.sendDigit(number);
            }

        } catch (Exception e) {
            // The failed command is discarded; only the service reference is refreshed, and only
            // when a context was set.
            if (context != null) {
                service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.num_control_pad, container, false);
        inputField = (EditText) layout.findViewById(R.id.smart_edit_text);
        bindKeys(layout);
        return layout;
    }
}
