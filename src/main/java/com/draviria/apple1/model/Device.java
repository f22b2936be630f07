/*
 * Holds what the app knows of one TV: the series that decides its protocol, the key set it
 * understands, and its host name, IP and MAC address. It also declares the connect, disconnect,
 * key and text operations that each series' connection implements. The static factories choose the
 * connection class for a series, and C series covers every series not matched explicitly.
 * getNetworkDeviceTypes builds the series choices offered for network TVs. copy lets a new
 * connection take over the name and addresses of a device that was found earlier.
 */
package com.draviria.apple1.model;

import android.content.Context;

import com.draviria.apple1.remote.IrKey;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A TV the remote talks to. tvType says how to talk to it (the series), keyMappingType which key
 * set it understands. Subclasses implement the series' protocol.
 */
public abstract class Device
{

	/**
	 * Preferences store the ordinals, so new constants go at the end.
	 */
	public enum DeviceType
	{
		B_SERIES("B", "B series (2009)"),
		C_SERIES("C", "C series (2010)"),
		D_SERIES("D", "D series (2011)"),
		F_SERIES("F", "E/F/H/J series (2012-2015)"),
		K_SERIES("K", "K series (2016)"),
		M_SERIES("M", "M series and later (2017-)"),
		INFRA_RED("IR", "Infrared");

		private final String letter;
		private final String description;

		private DeviceType(String letter, String description)
		{
			this.letter = letter;
			this.description = description;
		}

		public String getLetter()
		{
			return letter;
		}

		public String getDescription()
		{
			return description;
		}
	}

	/**
	 * Subclasses set tvType. keyMappingType can later be changed through setKeyMappingType, so the
	 * two may differ.
	 */
	protected DeviceType tvType;
	protected DeviceType keyMappingType;
	private String hostName;
	private InetAddress ipAddress;
	private String macAddress;

	public abstract void connect(Context context) throws IOException;

	public abstract void disconnect();

	public abstract void sendKey(IrKey key) throws IOException;

	public abstract void sendText(String text) throws IOException;

	/**
	 * Takes over the identity of another device: its name and addresses, not its type.
	 */
	protected void copy(Device device)
	{
		hostName = device.hostName;
		ipAddress = device.ipAddress;
		macAddress = device.macAddress;
	}

	public DeviceType getTVDeviceType()
	{
		return tvType;
	}

	public boolean isInfraRedDevice()
	{
		return tvType == DeviceType.INFRA_RED;
	}

	public DeviceType getKeyMappingType()
	{
		return keyMappingType;
	}

	public void setKeyMappingType(DeviceType keyMappingType)
	{
		this.keyMappingType = keyMappingType;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public InetAddress getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public static Device getIRDevice()
	{
		return new InfraRedConnection();
	}

	public static Device getDeviceForType(DeviceType type)
	{
		// C_SERIES, D_SERIES and F_SERIES reach the default and share the C series connection. A
		// null type throws NullPointerException at the switch.
		switch (type)
		{
			case B_SERIES:
				return new BSeriesConnection();
			case K_SERIES:
			case M_SERIES:
				return new SamsungConnection(type);
			case INFRA_RED:
				return new InfraRedConnection();
			default:
				return new CSeriesConnection();
		}
	}

	/**
	 * The series a user can choose for a TV on the network, in menu order.
	 */
	public static List<DeviceType> getNetworkDeviceTypes()
	{
		List<DeviceType> types = new ArrayList<DeviceType>();
		for (DeviceType type : DeviceType.values())
		{
			// values() runs in declaration order, so the list is B, C, D, F, K, M, and every
			// constant added except INFRA_RED becomes a menu entry.
			if (type != DeviceType.INFRA_RED)
			{
				types.add(type);
			}
		}
		return types;
	}
}
