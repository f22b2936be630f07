/*
 * Handles the host's fire broadcast: it checks the bundle and runs the stored command on the app's
 * RemoteService. If the service is connected, the command runs at once. Otherwise the receiver
 * registers as a DeviceListener, keeps the bundle and context in fields, and asks the service to
 * refresh its state. onConnected then runs the pending command, while onDisconnected drops it and
 * stops polling. The id is a TaskerCommand ordinal: the channel id carries a channel string, and
 * each other constant maps to one service call.
 */
package com.draviria.apple1.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draviria.apple1.BaseApplication;
import com.draviria.apple1.model.Device;
import com.draviria.apple1.service.CursorDirection;
import com.draviria.apple1.service.DeviceListener;
import com.draviria.apple1.service.HdmiSource;
import com.draviria.apple1.service.InputSource;
import com.draviria.apple1.service.RemoteService;

import java.util.List;

/**
 * This is the "fire" receiver.
 */
public final class TaskerCommandReceiver extends BroadcastReceiver implements DeviceListener {

	/**
	 * A command waiting for a connection; set with pendingContext in onReceive and cleared with it
	 * by either callback.
	 */
	private Bundle pendingBundle;
	/**
	 * Acts as the pending flag: both callbacks act only while it is non-null, and use it to reach
	 * the application.
	 */
	private Context pendingContext;
	
	/**
	 * A null bundle is ignored.
	 */
	private void executeCommand(Context context, Bundle bundle) {
		
		if (bundle != null) {
	        final RemoteService service = ((BaseApplication) context.getApplicationContext()).getRemoteService(); 
	        
	        int id = bundle.getInt("com.draviria.apple1.extra.COMMAND_ID");
	        	        
	        // Channel commands tune to the stored text; missing or empty text does nothing.
	        if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == id) {
	        	
	        	final String cdata = bundle.getString("com.draviria.apple1.extra.COMMAND_DATA");  
	        	if (!TextUtils.isEmpty(cdata)) {
	        		service.tuneChannel(context, cdata);
	        	}
	        
	        } else {
	        	
	        	// values()[id] throws ArrayIndexOutOfBoundsException for an id outside the enum's
	        	// range, because isValid only checks that the id key exists.
	        	switch (TaskerCommand.values()[id]) {
		        	// The four HDMI constants pick an HdmiSource; the other source constants go
		        	// through sendInputSource with an InputSource.
		        	case TV_COMMAND_SOURCE_HDMI1:			
		        		service.sendHdmiInput(HdmiSource.HDMI1);			
						break;
						
					case TV_COMMAND_SOURCE_HDMI2:
						service.sendHdmiInput(HdmiSource.HDMI2);
						break;
		        	
					case TV_COMMAND_SOURCE_HDMI3:
						service.sendHdmiInput(HdmiSource.HDMI3);
						break;
		        	
					case TV_COMMAND_SOURCE_HDMI4:
						service.sendHdmiInput(HdmiSource.HDMI4);
						break;
					
					case TV_COMMAND_SOURCE_COMP:
						service.sendInputSource(InputSource.COMPONENT);
						break;
		        		 
		        	case TV_COMMAND_SOURCE_PC:
		        		service.sendInputSource(InputSource.PC);
		        		break;
		        	
		        	case TV_COMMAND_SOURCE_TV:
		        		service.sendInputSource(InputSource.TV);				
		        		break;
		        	
		        	case TV_COMMAND_SOURCE_EXT1:
		        		service.sendInputSource(InputSource.EXT1);
		        		break;		        	
		        		        	
		        	case TV_COMMAND_MUTE:
		        		service.mute();
		        		break;
		        		
		        	case TV_COMMAND_VOLUME_UP:				
		        		service.volumeUp();				
		        		break;
		    
		        	case TV_COMMAND_VOLUME_DOWN:					
		        		service.volumeDown();
		        		break;
		        		 
		        	// Channel stepping gets the context, as tuneChannel does.
		        	case TV_COMMAND_CHANNEL_UP:            
		        		service.channelUp(context);          
		        		break;		        		        	       
		        		

		        	case TV_COMMAND_CHANNEL_DOWN:    
		        		service.channelDown(context);    
		        		break;
		        		
		        	case TV_COMMAND_TURN_OFF_TV:
		        		service.sendPowerOff();
		        		break;
		        		
		        	case CURSOR_UP:
		        		service.sendDirection(CursorDirection.UP);
		        		break;
		        		
		        	case CURSOR_RIGHT:
		        		service.sendDirection(CursorDirection.RIGHT);
		        		break;
		        		
		        	case CURSOR_DOWN:
		        		service.sendDirection(CursorDirection.DOWN);
		        		break;	
		        		
		        	case CURSOR_LEFT:
		        		service.sendDirection(CursorDirection.LEFT);
		        		break;
		        						
					case SMART:
						service.sendRss();
						break;
						
					case EXIT:
						service.sendExit();
						break;

					case ENTER:
						service.sendEnter();
						break;
						
					case TOOLS:
						service.sendTools();
						break;
						
					case SOURCE_LIST:
						service.sendSource();
						break;
						
					case RETURN:
						service.sendReturn();
						break;
	        		
		        	// NUM_0 to NUM_9 send the matching digit, 0 to 9.
		        	case NUM_0:
		        		service.sendDigit(0);
		        		break;
		        		
		        	case NUM_1:
		        		service.sendDigit(1);
		        		break;  
		        		
		        	case NUM_2:
		        		service.sendDigit(2);
		        		break;
		        		
		        	case NUM_3:
		        		service.sendDigit(3);
		        		break;   		        	
		        		
		        	case NUM_4:
		        		service.sendDigit(4);
		        		break;
		        		
		        	case NUM_5:
		        		service.sendDigit(5);
		        		break; 
		        		
		        	case NUM_6:
		        		service.sendDigit(6);
		        		break;
		        		
		        	case NUM_7:
		        		service.sendDigit(7);
		        		break;    
		        		
		        	case NUM_8:
		        		service.sendDigit(8);
		        		break;
		        		
		        	case NUM_9:
		        		service.sendDigit(9);
		        		break;        		        		
	        	}
	        }
		}
	}
	
	/**
	 * Runs the queued command once the service reports a connection, then clears both fields so a
	 * later connection does not repeat it.
	 */
	@Override
	public void onConnected(Device device) {
		
		if (pendingContext != null) {
			
			executeCommand(pendingContext, pendingBundle);
			pendingContext = null;
			pendingBundle = null;
		}
	}
	
	@Override
	public void onDevicesFound(List<Device> devices) {
		// empty
	}
	
	@Override
	public void onSearchFinished() {
		// empty
	}
	
	@Override
	public void onDisconnected() {
		
		if (pendingContext != null) {
			
			pendingBundle = null;
			((BaseApplication) pendingContext.getApplicationContext()).getRemoteService().stopPolling();
			pendingContext = null;
		}
	}
	
	/**
	 * @param context {@inheritDoc}.
	 * @param intent the incoming {@code Intent}. This should always contain the {@link com.twofortyfouram.locale.Intent#EXTRA_BUNDLE} that was 
	 * saved by {@link EditActivity} and later broadcast by Locale.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the host's FIRE_SETTING action is handled, and any other broadcast is ignored.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}
		
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		
		// Invalid bundles, including a channel id without data, are dropped silently.
		if (TaskerBundles.isValid(bundle)) {
			
			RemoteService service = ((BaseApplication) context.getApplicationContext()).getRemoteService();
			if (service.isConnected()) {
				// This receiver is removed as a listener before the direct run, so a later
				// connection event does not also act through it.
				service.removeListener(this);
				executeCommand(context, bundle);	
				
			} else {				
				// run the command once the connection is established
				service.addListener(this);
				pendingBundle = bundle;
	            pendingContext = context;
				// refreshState is called after the fields are set, so a connection reported during
				// or after it finds the pending command.
				service.refreshState();
			}
		}
	}
}
