/*
 * IrRemoteController calls onChanged after a code provider is set or its codes are reset.
 */
package com.draviria.apple1.infrared.profile;

/**
 * Receives notification of changes to IR codes.
 *
 */
public interface IrCallback {

	public abstract void onChanged();
	
}
