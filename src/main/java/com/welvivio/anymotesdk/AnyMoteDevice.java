/*
 * Describes one AnyMote device by name, MAC address and IP, and forwards connect, send, listen and
 * disconnect requests to the shared AnyMoteManager singleton. The context used for these calls is
 * static, so setting it on any instance serves every device; the manager's constructor sets it.
 * Most forwarding calls first check that a MAC is set and a context exists, throwing a
 * RuntimeException otherwise. Equality, ordering and hashing go by the MAC, while toString and
 * fromJson write and read the ip, mac and name keys.
 */
package com.welvivio.anymotesdk;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnyMoteDevice implements Serializable,Comparable {
    private String name;
    private String mac;
    private String ip;
    /**
     * Transient, so Java serialization drops it; JSON ignores it too, leaving it 0 on devices
     * built by fromJson.
     */
    private transient int port;

    /**
     * One context shared by every device; static fields are never part of serialized state.
     */
    private static transient Context appContext;
    
    public AnyMoteDevice(){}
    public AnyMoteDevice(String macAddress, String name, int networkPort) {
        this.mac = macAddress;
        this.name = name;
        this.port = networkPort;
    }
    
    /**
     * methodName only names the call in the exception message.
     */
    private void requireContext(String methodName) {
        if (appContext == null) throw new RuntimeException("You cannot call " + methodName + "() without setting a context on this AnyMoteDevice object. Please call setContext(Context) first");
    }
    /**
     * A MAC made only of whitespace fails just like a null one.
     */
    private void requireMacAddress() {
        if (mac == null || mac.trim().length() == 0) throw new RuntimeException("MAC address this AnyMoteDevice object cannot be null. Please call setAddress(String) first");
    }

    public void setContext(Context ctx) {
        if (ctx != null) {
            appContext = ctx.getApplicationContext();
        }
    }

    public void connect() {
        requireMacAddress();
        requireContext("connect");
        AnyMoteManager.getInstance(appContext).connectDevice(this);
    }

    /**
     * Uses zero repeats but still blocks until the manager's wait ends.
     */
    public void sendIrPattern(int frequency, int[] pattern) {
        this.sendIrPatternWithRepeat(frequency, pattern, 0);
    }
    /**
     * Blocks the calling thread until the send reports done, or for at most 500 ms in the manager.
     */
    public void sendIrPatternWithRepeat(int frequency, int[] pattern, int bleRepeats) {
        requireMacAddress();
        requireContext("sendIrPattern");
        AnyMoteManager.getInstance(appContext).sendIrPatternAndWait(this, frequency, pattern, bleRepeats);
    }

    public void addConnectionListener(ConnectionListener listen) {
        requireMacAddress();
        requireContext("addConnectionChangeListener");
        AnyMoteManager.getInstance(appContext).addConnectionListener(this, listen);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Skips both checks and relies on the manager, which answers false while its service is not
     * yet bound.
     */
    public boolean isReachable() {
        return AnyMoteManager.getInstance(appContext).isReachable(this);
    }

    public void disconnect() {
        requireMacAddress();
        requireContext("disconnect");
        AnyMoteManager.getInstance(appContext).disconnectDevice(this);
    }

    /**
     * Malformed JSON throws RuntimeException; a missing key leaves that field null and port stays
     * 0, so {"mac":"AA:BB"} gives a device with that MAC and a null name and IP.
     */
    public static AnyMoteDevice fromJson(String serialized) {
        JSONObject jsonized = null;

        try {
            jsonized = new JSONObject(serialized);
        } catch (JSONException e) {
            throw new RuntimeException("Invalid AnyMoteDevice serialized string", e);
        }

        AnyMoteDevice device = new AnyMoteDevice();
        if (jsonized.has("name")) {
            try {
                device.setName(jsonized.getString("name"));
            } catch (JSONException e) {};
        }
        if (jsonized.has("mac")) {
            try {
                device.setMac(jsonized.getString("mac"));
            } catch (JSONException e) {};
        }
        if (jsonized.has("ip")) {
            try {
                device.setIp(jsonized.getString("ip"));
            } catch (JSONException e) {};
        }
        return device;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    @Override
    public boolean equals(Object otherObj) {
        // MACs matching ignoring case decide equality; otherwise equal hash codes do, so two
        // devices with null MACs (both hash 1) are equal.
        if (otherObj instanceof AnyMoteDevice) {
            AnyMoteDevice otherDevice = (AnyMoteDevice) otherObj;
            if (this.mac != null && otherDevice.mac != null && this.mac.equalsIgnoreCase(otherDevice.mac)) {
                return true;
            }
            return this.hashCode() == otherDevice.hashCode();
        }
        return false;
    }
    @Override
    public int compareTo(Object otherObj) {
        // Orders by MAC case-sensitively, unlike equals; a non-device compares as 0.
        if (otherObj instanceof AnyMoteDevice) {
            return mac.compareTo(((AnyMoteDevice) otherObj).mac);
        }
        return 0;
    }
    /**
     * A null MAC hashes to 1, otherwise the hash of the upper-case MAC plus one, so MACs that
     * equals matches ignoring case hash alike.
     */
    public int hashCode() {
        if (mac != null) {
            return 1 + mac.toUpperCase().hashCode();
        } else {
            return 1;
        }
    }
    public String getMac() {
        return mac;
    }
    public String getName() {
        return name;
    }
    public String getIp() {
        return ip;
    }
    /**
     * Writes the keys fromJson reads, so fromJson(device.toString()) restores name, MAC and IP.
     */
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("ip", getIp());
            json.put("mac", getMac());
            json.put("name", getName());
            return json.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
