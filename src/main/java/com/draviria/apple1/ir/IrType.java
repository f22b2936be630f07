package com.draviria.apple1.ir;

import com.draviria.AppResourceIds.AppStrings;

/**
 * Possible infrared device types.
 *
 */
public enum IrType {

	ANY(AppStrings.ir_type_any, AppStrings.ir_type_any),
	INTERNAL(AppStrings.ir_type_internal, AppStrings.ir_type_internal_desc), 
	EXTERNAL_ANYMOTE(AppStrings.ir_type_anymote, AppStrings.ir_type_anymote_desc),
	EXTERNAL_ZMOTE(AppStrings.ir_type_zmote, AppStrings.ir_type_zmote_desc); 
	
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
