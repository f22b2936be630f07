/*
 * Transmitter kinds, each carrying string resource ids for a display name and a description; ANY
 * reuses its name resource as its description. IrRemoteController.supportsType switches on these
 * values.
 */
package com.draviria.apple1.ir;

import com.draviria.apple1.phone.R;

/**
 * Possible infrared device types.
 *
 */
public enum IrType {

	ANY(R.string.ir_type_any, R.string.ir_type_any),
	INTERNAL(R.string.ir_type_internal, R.string.ir_type_internal_desc), 
	EXTERNAL_ANYMOTE(R.string.ir_type_anymote, R.string.ir_type_anymote_desc),
	EXTERNAL_ZMOTE(R.string.ir_type_zmote, R.string.ir_type_zmote_desc); 
	
	private int nameRes;
	private int descRes;
	
	private IrType(int nameRes, int descRes) {
		this.nameRes = nameRes;
		this.descRes = descRes;
	}
	
	public int getNameRes() {
		return nameRes;
	}
	
	public int getDescRes() {
		return descRes;
	}

}
