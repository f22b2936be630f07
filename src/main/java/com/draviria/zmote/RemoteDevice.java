/*
 * Represents one networked IR blaster by its name and local address, plus a uuid that it fetches
 * through the shared ZmoteClient. It acts as its own ResultListener for that request. It forwards
 * success or error to whatever listener is set at that moment, and that call may arrive on a
 * worker thread.
 */
package com.draviria.zmote;

import android.text.TextUtils;

import java.io.Serializable;

public class RemoteDevice implements ResultListener, Serializable{

	private String address;
	private String uuid;

	private String name;

	private ResultListener listener;
		
	public RemoteDevice(String name, String address){		
		this.address = address;
		this.name = name;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void sendIr(int frequency, int[] timings){
		ZmoteClient.getInstance().sendIr(this, frequency, timings);
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAddress() {
		return address;
	}
	
	void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}
	
	public void clearListener(){
		this.listener = null;
	}

	@Override
	public void onSuccess() {
		if(listener != null)
			listener.onSuccess();		
	}

	/**
	 * Only the name is compared, matching hashCode, so two devices with the same name but
	 * different addresses or uuids are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteDevice that = (RemoteDevice) o;

		if (name != null ? !name.equals(that.name) : that.name != null) return false;

		return true;
	}

	@Override
	public void onError() {
		if(listener != null)
			listener.onError();
	}
	
	public boolean hasUuid(){
		return !TextUtils.isEmpty(uuid);
	}
	
	public void requestUuid(){
		// Passes itself as the callback; ZmoteClient stores the uuid before onSuccess is
		// forwarded.
		ZmoteClient.getInstance().requestUuid(this, this);
	}

	@Override
	public int hashCode() {
		return name != null ? name.hashCode() : 0;
	}

	public void clearUuid() {
		this.uuid = null;
	}
}
