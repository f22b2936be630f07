package com.draviria.apple1.tasker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Class for managing the {@link com.twofortyfouram.locale.Intent#EXTRA_BUNDLE} for this plug-in.
 */
public final class TaskerBundles {
	
	/**
	 * Method to verify the content of the bundle are correct.
	 * <p>
	 * This method will not mutate {@code bundle}.
	 * 
	 * @param bundle bundle to verify.
	 * @return true if the bundle is valid.
	 */
	public static boolean isValid(final Bundle bundle) {
		// A null bundle is invalid.
		if (null != bundle) {
			
			// COMMAND_ID is always required, and only channel bundles also need COMMAND_DATA. The
			// id's range is not checked here.
			boolean result = bundle.containsKey("com.draviria.apple1.extra.COMMAND_ID");
			if (result) {
				int id = bundle.getInt("com.draviria.apple1.extra.COMMAND_ID");
				if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == id) {
					
					result = bundle.containsKey("com.draviria.apple1.extra.COMMAND_DATA");
				}
			}
			return result;
		}
		return false;
	}
	
	public static Bundle createBundle(Context context, TaskerCommand command, String cdata) {
		
		/*
		 * A Bundle is used to pass data between Locale and the plug-in.
		 */
		final Bundle result = new Bundle();		
		// The ordinal is stored, so the saved bundle depends on TaskerCommand order.
		result.putInt("com.draviria.apple1.extra.COMMAND_ID", command.ordinal());
		
		// Null or empty data is left out, so a channel bundle with empty text fails isValid.
		if (!TextUtils.isEmpty(cdata)) {			
			result.putString("com.draviria.apple1.extra.COMMAND_DATA", cdata);
		}	
		return result;
	}
}
