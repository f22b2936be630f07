/*
 * Callback pair reporting whether an asynchronous device request succeeded or failed.
 */
package com.draviria.zmote;

public interface ResultListener {
	public void onSuccess();
	public void onError();	
}
