/*
 * Maps taps on menu, navigation, arrow and color keys to RemoteService calls by view id. Arrow
 * keys share sendDirection with a CursorDirection value, and color keys share sendColorKey with a
 * RemoteColor value; every other key has a method of its own. The service is resolved once in the
 * constructor.
 */
package com.draviria.apple1.ui.keys;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import com.draviria.apple1.RemoteApplication;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.service.CursorDirection;
import com.draviria.apple1.service.RemoteColor;
import com.draviria.apple1.service.RemoteService;

public class NavigationKeyListener implements OnClickListener {

    private final RemoteService remoteService;

    /**
     * The Application behind the context must be a RemoteApplication; the context itself is not
     * kept.
     */
    public NavigationKeyListener(Context context) {
        super();
        remoteService = ((RemoteApplication) context.getApplicationContext()).getRemoteService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // One call per tap; this listener has no long-press or repeat handling.
            case R.id.channel_key_ch_list:
                remoteService.showChannelList();
                break;
            case R.id.button_smart:
                remoteService.sendRss();
                break;
            case R.id.button_tools:
                remoteService.sendTools();
                break;
            case R.id.channel_key_guide:
                remoteService.sendGuide();
                break;
            case R.id.channel_key_menu:
                remoteService.sendMenu();
                break;
            case R.id.button_exit:
                remoteService.sendExit();
                break;
            case R.id.button_return:
                remoteService.sendReturn();
                break;
            case R.id.button_enter:
                remoteService.sendEnter();
                break;
            // Four arrow ids share one sendDirection call, so a new direction only needs a new
            // case with the matching CursorDirection.
            case R.id.arrow_up:
                remoteService.sendDirection(CursorDirection.UP);
                break;
            case R.id.arrow_right:
                remoteService.sendDirection(CursorDirection.RIGHT);
                break;
            case R.id.arrow_down:
                remoteService.sendDirection(CursorDirection.DOWN);
                break;
            case R.id.arrow_left:
                remoteService.sendDirection(CursorDirection.LEFT);
                break;
            // Color keys follow the same pattern with RemoteColor.
            case R.id.button_red:
                remoteService.sendColorKey(RemoteColor.RED);
                break;
            case R.id.button_green:
                remoteService.sendColorKey(RemoteColor.GREEN);
                break;
            case R.id.button_yellow:
                remoteService.sendColorKey(RemoteColor.YELLOW);
                break;
            case R.id.button_blue:
                remoteService.sendColorKey(RemoteColor.BLUE);
                break;
            // Ids not listed here are ignored without error.
            default:
                break;
        }
    }
}
