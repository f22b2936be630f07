/*
 * IrRemoteController sends only while isEmpty is false, transmits the codes from getCodes in list
 * order, and calls clear on reset.
 */
package com.draviria.apple1.infrared.profile;

import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.remote.IrKey;

import java.util.ArrayList;

/**
 * Defines an object that supplies transmission codes for {@link IrKey}s.
 *
 */
public interface IrCodeProvider {

	public ArrayList<IrCode> getCodes(IrKey key);
	
	public void clear();

	public boolean isEmpty();
	
}
