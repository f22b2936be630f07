/*
 * Holds one remote's infrared codes, at most one IrCode per IrKey, filled by pull-parsing an XML
 * document given as bytes. loadFromXml walks the start tags, reading manufacturer and model from a
 * configuration element and building a code from each key element's attributes plus its text
 * frame. Parsed codes are added to those already held, so clear() must come first for a fresh
 * load. Two profiles are equal when manufacturer and model match, whatever their name, enabled
 * flag and codes.
 */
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

public class XmlRemoteProfile extends BaseIrStore {

	private boolean enabled;

	private String manufacturer;

	private String model;

	private String name;

	/**
	 * Keyed by IrKey, so a repeated key element replaces the earlier code.
	 */
	private HashMap<IrKey, IrCode> codes = new HashMap<IrKey, IrCode>();

	public XmlRemoteProfile(boolean enabled) {
		this.enabled = enabled;
	}

	private void parseKey(XmlPullParser parser) {
		String keyName = parser.getAttributeValue(null, "key");

		if (!TextUtils.isEmpty(keyName)) {
			// An unknown key name, or a missing or non-numeric numeric attribute, throws here
			// outside the inner try; the exception reaches loadFromXml's catch and ends the whole
			// load, though codes stored before it stay.
			IrKey key = IrKey.valueOf(keyName);

			IrCode code = new IrCode();
			code.setFrequency(Integer.valueOf(parser.getAttributeValue(null, "frequency")));
			code.setPeriod(Integer.valueOf(parser.getAttributeValue(null, "period")));
			code.setPeriodTolerance(Integer.valueOf(parser.getAttributeValue(null, "periodTolerance")));
			code.setRepeatCount(Integer.valueOf(parser.getAttributeValue(null, "repeatCount")));

			String name = parser.getAttributeValue(null, "altName");

			// A missing altName becomes an empty label.
			code.setLabel(TextUtils.isEmpty(name) ? "" : name);

			int eventType;

			try {
				// Only text directly after the start tag is read; an element that is empty or
				// starts with a child leaves its key without a code.
				eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					// The element text holds the frame as a bracketed, comma separated list of numbers
					String frame = parser.getText();
					if (!TextUtils.isEmpty(frame)) {
						// E.g. "[100, 200,300]" becomes the parts "100", " 200" and "300", which
						// are trimmed and parsed to {100, 200, 300}; a part that does not parse
						// stays 0.
						frame = frame.replaceAll("\\[", "").replaceAll("\\]", "");
						String split[] = frame.split(",");
						int data[] = new int[split.length];

						for (int i = 0; i < split.length; i++) {

							try {
								data[i] = Integer.parseInt(split[i].trim());
							} catch (NumberFormatException ex) {
							}
						}
						code.setFrame(data);
						codes.put(key, code);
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
	 * Wraps the single stored code in a list, which is empty when the key has none.
	 */
	private ArrayList<IrCode> findCodes(IrKey key) {
		ArrayList<IrCode> result = new ArrayList<IrCode>();
		IrCode code = codes.get(key);
		if (code != null) {
			result.add(code);
		}
		return result;
	}

	public String getName() {
		return name;
	}

	@Override
	public ArrayList<IrCode> getCodes(IrKey irKey) {
		return findCodes(irKey);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void loadFromXml(byte[] data) {
		if (data != null) {

			XmlPullParserFactory factory;
			try {
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

				// The bytes are decoded with the platform default charset.
				xpp.setInput(new BufferedReader(new InputStreamReader(inputStream)));

				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {

					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();

						if ("configuration".equalsIgnoreCase(name)) {
							parseDeviceInfo(xpp);
						} else if ("key".equalsIgnoreCase(name)) {
							parseKey(xpp);
						}
					}
					// If parseKey already advanced to the text, this moves on to the end tag, so
					// that text is not handled twice.
					eventType = xpp.next();
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void clear() {
		codes.clear();
	}

	public boolean hasCode(IrKey irKey) {
		return getCode(irKey) != null;
	}

	public IrCode getCode(IrKey irKey) {
		return codes.get(irKey);
	}

	@Override
	public boolean isEmpty() {
		return codes != null && codes.isEmpty();
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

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
	HashMap<IrKey, IrCode> copyCodes() {
		return (HashMap<IrKey, IrCode>) codes.clone();
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so profiles that are equal get the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}

}
