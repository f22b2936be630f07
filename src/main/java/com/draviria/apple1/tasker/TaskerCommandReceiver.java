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
	 * Holds one pending command per receiver. A second fire before connecting replaces the first.
	 * pendingContext doubles as the has-pending flag.
	 */
	private Bundle pendingBundle;
	private Context pendingContext;
	
	private void executeCommand(Context context, Bundle bundle) {
		
		// A null bundle is ignored.
		if (bundle != null) {
	        final RemoteService service = ((BaseApplication) context.getApplicationContext()).getRemoteService(); 
	        
	        int id = bundle.getInt("com.draviria.apple1.extra.COMMAND_ID");
	        	        
	        // Channel is handled separately because it carries COMMAND_DATA. An empty channel
	        // string does nothing.
	        if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == id) {
	        	
	        	final String cdata = bundle.getString("com.draviria.apple1.extra.COMMAND_DATA");  
	        	if (!TextUtils.isEmpty(cdata)) {
	        		service.selectChannel(context, cdata);
	        	}
	        
	        } else {
	        	
	        	// id indexes TaskerCommand directly, and a value outside the enum range throws
	        	// ArrayIndexOutOfBoundsException. TV_COMMAND_CHANNEL never reaches this switch.
	        	switch (TaskerCommand.values()[id]) {
		        	case TV_COMMAND_SOURCE_HDMI1:			
		        		service.setHdmiSource(HdmiSource.HDMI1);			
						break;
						
					case TV_COMMAND_SOURCE_HDMI2:
						service.setHdmiSource(HdmiSource.HDMI2);
						break;
		        	
					case TV_COMMAND_SOURCE_HDMI3:
						service.setHdmiSource(HdmiSource.HDMI3);
						break;
		        	
					case TV_COMMAND_SOURCE_HDMI4:
						service.setHdmiSource(HdmiSource.HDMI4);
						break;
					
					case TV_COMMAND_SOURCE_COMP:
						service.setInputSource(InputSource.COMPONENT);
						break;
		        		 
		        	case TV_COMMAND_SOURCE_PC:
		        		service.setInputSource(InputSource.PC);
		        		break;
		        	
		        	case TV_COMMAND_SOURCE_TV:
		        		service.setInputSource(InputSource.TV);				
		        		break;
		        	
		        	case TV_COMMAND_SOURCE_EXT1:
		        		service.setInputSource(InputSource.EXT1);
		        		break;		        	
		        		        	
		        	case TV_COMMAND_MUTE:
		        		service.toggleMute();
		        		break;
		        		
		        	case TV_COMMAND_VOLUME_UP:				
		        		service.volumeUp();				
		        		break;
		    
		        	case TV_COMMAND_VOLUME_DOWN:					
		        		service.volumeDown();
		        		break;
		        		 
		        	case TV_COMMAND_CHANNEL_UP:            
		        		service.channelUp(context);          
		        		break;		        		        	       
		        		

		        	case TV_COMMAND_CHANNEL_DOWN:    
		        		service.channelDown(context);    
		        		break;
		        		
		        	case TV_COMMAND_TURN_OFF_TV:
		        		service.turnOffTv();
		        		break;
		        		
		        	case CURSOR_UP:
		        		service.moveCursor(CursorDirection.UP);
		        		break;
		        		
		        	case CURSOR_RIGHT:
		        		service.moveCursor(CursorDirection.RIGHT);
		        		break;
		        		
		        	case CURSOR_DOWN:
		        		service.moveCursor(CursorDirection.DOWN);
		        		break;	
		        		
		        	case CURSOR_LEFT:
		        		service.moveCursor(CursorDirection.LEFT);
		        		break;
		        						
					case SMART:
						service.openSmartHub();
						break;
						
					case EXIT:
						service.exit();
						break;

					case ENTER:
						service.enter();
						break;
						
					case TOOLS:
						service.openTools();
						break;
						
					case SOURCE_LIST:
						service.openSourceList();
						break;
						
					case RETURN:
						service.goBack();
						break;
	        		
		        	case NUM_0:
		        		service.sendNumber(0);
		        		break;
		        		
		        	case NUM_1:
		        		service.sendNumber(1);
		        		break;  
		        		
		        	case NUM_2:
		        		service.sendNumber(2);
		        		break;
		        		
		        	case NUM_3:
		        		service.sendNumber(3);
		        		break;   		        	
		        		
		        	case NUM_4:
		        		service.sendNumber(4);
		        		break;
		        		
		        	case NUM_5:
		        		service.sendNumber(5);
		        		break; 
		        		
		        	case NUM_6:
		        		service.sendNumber(6);
		        		break;
		        		
		        	case NUM_7:
		        		service.sendNumber(7);
		        		break;    
		        		
		        	case NUM_8:
		        		service.sendNumber(8);
		        		break;
		        		
		        	case NUM_9:
		        		service.sendNumber(9);
		        		break;        		        		
	        	}
	        }
		}
	}
	
	@Override
	public void onConnected(Device device) {
		
		// Runs the stored command once and clears it. The listener stays registered, but later
		// connections find nothing pending and do nothing.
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
		
		// Drops the pending command and disconnects. pendingContext is still needed to reach the
		// service, so it is cleared last.
		if (pendingContext != null) {
			
			pendingBundle = null;
			((BaseApplication) pendingContext.getApplicationContext()).getRemoteService().disconnect();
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
		// Only Locale's fire-setting action is handled.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			return;
		}
		
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		
		// Missing or invalid bundles are ignored.
		if (TaskerBundles.isValid(bundle)) {
			
			RemoteService service = ((BaseApplication) context.getApplicationContext()).getRemoteService();
			if (service.isConnected()) {
				// Unregisters this receiver in case an earlier fire left it waiting, then runs the
				// command immediately.
				service.removeListener(this);
				executeCommand(context, bundle);	
				
			} else {				
				// run the command once the connection is established
				service.addListener(this);
				pendingBundle = bundle;
	            pendingContext = context;
			}
		}
	}
}
