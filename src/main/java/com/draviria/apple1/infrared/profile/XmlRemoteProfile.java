package com.draviria.apple1.infrared.profile;

import android.text.TextUtils;

import com.draviria.apple1.ir.IrCode;
import com.draviria.apple1.remote.IrKey;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one remote's IR codes, at most one per key, read from XML. Equality uses only manufacturer
 * and model.
 */
public class XmlRemoteProfile extends BaseIrStore {

	private boolean enabled;

	private String manufacturer;

	private String model;

	private String name;

	private HashMap<IrKey, IrCode> profiles = new HashMap<IrKey, IrCode>();

	public XmlRemoteProfile(boolean enabled) {
		this.enabled = enabled;
	}

	private void parseKeyProfile(XmlPullParser parser) {
		String keyName = parser.getAttributeValue(null, "key");

		if (!TextUtils.isEmpty(keyName)) {
			IrKey key = IrKey.valueOf(keyName);

			IrCode profile = new IrCode();
			// These four attributes are parsed outside the inner try. A missing or non-numeric
			// one, like an unknown key name, throws up to loadFromXml and stops the reading of all
			// later keys.
			profile.setFrequency(Integer.valueOf(parser.getAttributeValue(null, "frequency")));
			profile.setPeriod(Integer.valueOf(parser.getAttributeValue(null, "period")));
			profile.setPeriodTolerance(Integer.valueOf(parser.getAttributeValue(null, "periodTolerance")));
			profile.setRepeatCount(Integer.valueOf(parser.getAttributeValue(null, "repeatCount")));

			String name = parser.getAttributeValue(null, "altName");

			profile.setLabel(TextUtils.isEmpty(name) ? "" : name);

			int eventType;

			try {
				// This consumes the text event, and loadFromXml then moves on from there.
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					// The element text holds the frame as a bracketed, comma separated list of numbers
					String frame = parser.getText();
					if (!TextUtils.isEmpty(frame)) {
						frame = frame.replaceAll("\\[", "").replaceAll("\\]", "");
						String split[] = frame.split(",");
						int data[] = new int[split.length];

						for (int i = 0; i < split.length; i++) {

							try {
								// An entry that is not a number stays 0, so "[100, x, 200]" gives
								// {100, 0, 200}.
								data[i] = Integer.parseInt(split[i].trim());
							} catch (NumberFormatException ex) {
							}
						}
						profile.setFrame(data);
						// A key is stored only when its element has non-empty text. A later
						// element with the same key replaces the earlier one.
						profiles.put(key, profile);
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void parseDeviceInfo(XmlPullParser parser) {
		manufacturer = parser.getAttributeValue(null, "device_manufacturer");
		model = parser.getAttributeValue(null, "device_model");
	}

	/**
	 * Returns a new list holding zero or one code.
	 */
	private ArrayList<IrCode> findProfiles(IrKey key) {
		ArrayList<IrCode> result = new ArrayList<IrCode>();
		IrCode profile = profiles.get(key);
		if (profile != null) {
			result.add(profile);
		}
		return result;
	}

	public String getName() {
		return name;
	}

	@Override
	public ArrayList<IrCode> getCodes(IrKey irKey) {
		return findProfiles(irKey);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.enabled = selected;
	}

	/**
	 * Null data leaves the store as it is. Any error ends the read quietly, keeping the keys and
	 * device info read so far. Existing codes are not cleared first.
	 */
	public void loadFromXml(byte[] data) {
		if (data != null) {

			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

				xpp.setInput(new BufferedReader(new InputStreamReader(inputStream)));

				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();

						if ("configuration".equalsIgnoreCase(name)) {
							parseDeviceInfo(xpp);
						} else if ("key".equalsIgnoreCase(name)) {
							parseKeyProfile(xpp);
						}
					}
					eventType = xpp.next();
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void clear() {
		profiles.clear();
	}

	public boolean hasProfile(IrKey irKey) {
		return getProfile(irKey) != null;
	}

	public IrCode getProfile(IrKey irKey) {
		return profiles.get(irKey);
	}

	@Override
	public boolean isEmpty() {
		return profiles != null && profiles.isEmpty();
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	/**
	 * Name, enabled and codes play no part, so two profiles of the same device compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		XmlRemoteProfile other = (XmlRemoteProfile) obj;
		if (manufacturer == null) {
			if (other.manufacturer != null)
				return false;
		} else if (!manufacturer.equals(other.manufacturer))
			return false;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		return true;
	}

	public boolean getEnabled() {
		return enabled;
	}

	@SuppressWarnings("unchecked")
	HashMap<IrKey, IrCode> copyProfiles() {
		return (HashMap<IrKey, IrCode>) profiles.clone();
	};

	/**
	 * Uses the same two fields as equals, so equal profiles hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}

}
