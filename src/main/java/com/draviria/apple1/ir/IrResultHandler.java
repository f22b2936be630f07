/*
 * Turns handler messages into ProfileListener calls. For what 1, status 0 wraps the HtcIrData
 * stored under "Result" in an IrCode and passes it to onProfileUpdated; any other status calls
 * onProfilesRefreshed. All other message codes are ignored, and nothing is called while callback
 * is null.
 */
package com.draviria.apple1.ir;

import android.os.Handler;
import android.os.Message;

import com.draviria.apple1.infrared.profile.listener.ProfileListener;
import com.htc.htcircontrol.HtcIrData;

public class IrResultHandler extends Handler {

	private ProfileListener callback;
	
	@Override
	public void handleMessage(Message msg) {
        int message = msg.what , status = msg.arg1;
         
        if (message == 1) {
        	if (status == 0) {
        		HtcIrData irData = (HtcIrData) msg.getData().getSerializable("Result");
        		if (callback != null) {
        			IrCode code = new IrCode(irData);
        			callback.onProfileUpdated(code);
        		}
        	}
        	else if (callback != null)
        		callback.onProfilesRefreshed();
        }
    }
	
}
