/*
 * Shows the navigation pad of the remote and sends a RemoteService command for each press: arrow
 * keys, enter, return, exit, menu, guide, tools, the button_smart key and the four color keys.
 * onCreateView inflates the pad and routes all fifteen buttons to onClick, which picks the command
 * from the view id. If a command throws, the press is dropped and the service reference is fetched
 * again from RemoteApplication, provided a context was given.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.CursorDirection;
import com.draviria.apple1.service.RemoteColor;
import com.draviria.apple1.service.RemoteService;

public class SmartPadFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only by the context constructor; null after the empty constructor, which the catch in
     * onClick checks for.
     */
    private Context context;
    /**
     * Also fetched only by the context constructor, then replaced after any command that throws.
     */
    private RemoteService service;

    public SmartPadFragment() { /* Required empty public constructor */ }

    public SmartPadFragment(Context context) {
        this.context = context;
        // The application context has to be a RemoteApplication, or this cast throws when the
        // fragment is built.
        this.service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
    }

    /**
     * Each button's click goes to onClick; an id added here without a matching case in onClick
     * would do nothing.
     */
    private void bindButtons(View pad) {

        pad.findViewById(R.id.button_smart).setOnClickListener(this);
        pad.findViewById(R.id.button_tools).setOnClickListener(this);
        pad.findViewById(R.id.button_return).setOnClickListener(this);
        pad.findViewById(R.id.button_exit).setOnClickListener(this);
        pad.findViewById(R.id.button_enter).setOnClickListener(this);
        pad.findViewById(R.id.channel_key_menu).setOnClickListener(this);
        pad.findViewById(R.id.channel_key_guide).setOnClickListener(this);

        pad.findViewById(R.id.arrow_up).setOnClickListener(this);
        pad.findViewById(R.id.arrow_right).setOnClickListener(this);
        pad.findViewById(R.id.arrow_down).setOnClickListener(this);
        pad.findViewById(R.id.arrow_left).setOnClickListener(this);

        pad.findViewById(R.id.button_red).setOnClickListener(this);
        pad.findViewById(R.id.button_green).setOnClickListener(this);
        pad.findViewById(R.id.button_yellow).setOnClickListener(this);
        pad.findViewById(R.id.button_blue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.arrow_up:
                    // Arrows map one-to-one onto CursorDirection values, and the color keys below
                    // map onto RemoteColor values.
                    service.sendDirection(CursorDirection.UP);
                    break;
                case R.id.arrow_down:
                    service.sendDirection(CursorDirection.DOWN);
                    break;
                case R.id.arrow_left:
                    service.sendDirection(CursorDirection.LEFT);
                    break;
                case R.id.arrow_right:
                    service.sendDirection(CursorDirection.RIGHT);
                    break;
                case R.id.button_enter:
                    service.sendEnter();
                    break;
                case R.id.button_return:
                    service.sendReturn();
                    break;
                case R.id.button_smart:
                    // The button_smart key is sent as sendRss.
                    service.sendRss();
                    break;
                case R.id.button_tools:
                    service.sendTools();
                    break;
                case R.id.channel_key_menu:
                    service.sendMenu();
                    break;
                case R.id.channel_key_guide:
                    service.sendGuide();
                    break;
                case R.id.button_exit:
                    service.sendExit();
                    break;
                case R.id.button_red:
                    service.sendColorKey(RemoteColor.RED);
                    break;
                case R.id.button_green:
                    service.sendColorKey(RemoteColor.GREEN);
                    break;
                case R.id.button_yellow:
                    service.sendColorKey(RemoteColor.YELLOW);
                    break;
                case R.id.button_blue:
                    service.sendColorKey(RemoteColor.BLUE);
                    break;
            }
        } catch (Exception e) {
            if(context != null) {
                service = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.smart_control_pad, container, false);
        bindButtons(layout);
        return layout;
    }

}
