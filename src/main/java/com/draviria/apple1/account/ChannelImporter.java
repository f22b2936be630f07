/*
 * Reads channel lists from XML files in the channels directory and inserts them through
 * ChannelProvider. The file extension selects one of two layouts: ".seix" files hold
 * digital_service entries with name and rcn attributes, and other files hold channel entries with
 * channel_id, channel_list_number and an optional Base64 logo as text. importChannels first uses
 * countChannels to require at least one entry, optionally clears the existing rows, and then
 * streams the file with a pull parser. The file name is written to default shared preferences only
 * once the whole file has parsed.
 */
package com.draviria.apple1.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.draviria.apple1.provider.ChannelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChannelImporter extends ChannelPaths {

	public ChannelImporter() {
	}

	/**
	 * Counts channel and digital service entries in the given file
	 */
	public static int countChannels(String fileName) throws ImportException {
		if (TextUtils.isEmpty(fileName))
			throw new ImportException();

		FileInputStream fin = null;
		try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File file = new File(CHANNELS_DIRECTORY +
					File.separator + fileName);
            fin = new FileInputStream(file);
            xpp.setInput(new InputStreamReader(fin));

            int eventType = xpp.getEventType();
            int numberOfChannels = 0;

            // Both tag names are counted whatever the extension, so a ".seix" file holding only
            // channel tags still counts as non-empty here.
            for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()){
                if (eventType == XmlPullParser.START_TAG) {
                	String name = xpp.getName();
    				if (CHANNEL_TAG_NAME.equalsIgnoreCase(name) || DIGITAL_SERVICE_TAG_NAME.equalsIgnoreCase(name)) {
    					numberOfChannels++;
    				}
                }
            }
            return numberOfChannels;
		} catch (Exception e) {
			// Any failure, including a missing file or malformed XML, becomes a bare
			// ImportException.
			throw new ImportException();
		} finally {
			close(fin);
		}
	}

	private static void close(FileInputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException ignore) {
		}
	}

	private static final String LAST_IMPORT_FILE_NAME = "last_import_file_name";

	public static String getLastImportFileName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(LAST_IMPORT_FILE_NAME, "");
	}

	private static final String CHANNEL_TAG_NAME = "channel";
	private static final String DIGITAL_SERVICE_TAG_NAME = "digital_service";
	
	/**
	 * Expects the parser on the entry's start tag. In the non-seix layout it advances one event to
	 * read the logo text, and the caller's loop carries on from that event.
	 */
	private static void parseChannel(Context context, ChannelListener listener,
			XmlPullParser xpp, int order, int channelsParsed, boolean isSeix) throws IOException, XmlPullParserException {
		byte[] logo = null;
		String channel;
		String channelListNumber;

		if (isSeix) {
			channel = xpp.getAttributeValue(null, "name");
			if (listener != null) {
				listener.onChannelImported(channelsParsed, channel);
			}
			channelListNumber = xpp.getAttributeValue(null, "rcn");
		} else {
			channel = xpp.getAttributeValue(null, "channel_id");
			if (listener != null) {
				listener.onChannelImported(channelsParsed, channel);
			}
			channelListNumber = xpp.getAttributeValue(null, "channel_list_number");
			int type = xpp.next();
			if (type == XmlPullParser.TEXT) {
				String encodedImage = xpp.getText();
				if (!TextUtils.isEmpty(encodedImage)) {
					// Only text directly after the start tag is taken as the logo; undecodable
					// Base64 throws, and importChannels turns that into ImportException.
					logo = Base64.decode(encodedImage, Base64.DEFAULT);
				}
			}
		}

		// Entries missing either identifier are not inserted, though the listener was already
		// called and the caller still used up an order number.
		if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(channelListNumber)) {
			ContentValues values = new ContentValues();
			values.put("channel_id", channel.trim());
			values.put("channel_list_number", channelListNumber.trim());
			values.put("channel_order", order);
			if (logo != null)
				values.put("channel_logo", logo);

			context.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
		}
	}

	private static void saveLastImportFileName(Context context, String fileName) {
		SharedPreferences.Editor preferences =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		preferences.putString(LAST_IMPORT_FILE_NAME, fileName);
		preferences.commit();
	}

	/**
	 * Import channels from XML file
	 * @throws ImportException
	 */
	public static void importChannels(Context context, String fileName,
			int startOrder, ChannelListener listener, boolean restoreDefaultChannels) throws ImportException {
		if (TextUtils.isEmpty(fileName))
			throw new ImportException();

        // The whole file is parsed once just to count entries; a file with no entries, or one that
        // fails to parse, is rejected before any rows are deleted.
        if (!isImportable(fileName))
            throw new ImportException();

		FileInputStream fin = null;
		try {
			// The delete runs inside the try, so if parsing fails afterwards the old rows are
			// already gone.
			if (restoreDefaultChannels)
				context.getContentResolver().delete(ChannelProvider.CONTENT_URI, null, null);

			boolean isSeix = fileName.endsWith(".seix");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            File file = new File( CHANNELS_DIRECTORY +
					File.separator + fileName);
            fin = new FileInputStream(file);
            xpp.setInput(new InputStreamReader(fin));

            int eventType = xpp.getEventType();
            // With startOrder 10 and three entries, channel_order gets 10, 11 and 12 and the
            // listener gets positions 1, 2 and 3.
            int channelsParsed = 1;

            if (isSeix) {
            	for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()){
                    if (eventType == XmlPullParser.START_TAG &&
                    		DIGITAL_SERVICE_TAG_NAME.equalsIgnoreCase(xpp.getName())) {
                    	parseChannel(context, listener, xpp, startOrder++, channelsParsed++, isSeix);
                    }
                }
            } else {
            	for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()){
                    if (eventType == XmlPullParser.START_TAG &&
                    		CHANNEL_TAG_NAME.equalsIgnoreCase(xpp.getName())) {
                    	parseChannel(context, listener, xpp, startOrder++, channelsParsed++, isSeix);
                    }
                }
            }
            // Reached only when the loop finishes without an exception.
            saveLastImportFileName(context, fileName);
		} catch (Exception e) {
			throw new ImportException();
		} finally {
			close(fin);
		}
	}

	public static class XmlFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".xml") || filename.endsWith(".seix");
		}
	}
	
	/**
	 * List importable files in the channels folder
	 * @return file names
	 */
	public static String[] listImportFiles() {
		File dir = new File(CHANNELS_DIRECTORY);
		String[] files = dir.list( new XmlFileFilter() );
		// File.list returns null when the directory is missing or cannot be read; an empty array
		// is returned instead.
		return files == null ? new String[0] : files;
	}

    private static boolean isImportable(String fileName) {
        boolean result = false;

        try {
            result = countChannels(fileName) > 0;
        } catch (ImportException e) {}

        return result;
    }
}
