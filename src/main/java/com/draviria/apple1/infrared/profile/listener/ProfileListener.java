/*
 * Callbacks for one changed IrCode and for a full refresh of profiles.
 */
package com.draviria.apple1.infrared.profile.listener;

import com.draviria.apple1.ir.IrCode;

public interface ProfileListener {

	void onProfileUpdated(IrCode profile);

	void onProfilesRefreshed();

}
