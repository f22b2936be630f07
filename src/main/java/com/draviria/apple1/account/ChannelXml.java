/*
 * Writes channel rows from a cursor as XML, either to a file in the channels directory or to a
 * byte array, and brings outside files into that directory for import. Each row becomes a channel
 * element with channel_id and channel_list_number attributes and the logo as Base64 text, the
 * layout ChannelImporter reads back. getFileNameFromUri turns a file or content URI into a bare
 * name, first copying the content in under a free name unless the URI already points into the
 * channels directory.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.draviria.apple1.phone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class ChannelXml extends ChannelPaths {

	public ChannelXml() {
	}

	// Either replaces an existing file or picks a free name with a numeric suffix
	// An export always ends in ".xml"; a copied ".seix" file keeps its extension (its entries are
	// read by that name).
	private static File createExportFile(String productName, String extension, boolean resetFile) throws IOException {
		// Only a trailing extension triggers the cut, but the cut happens at its first occurrence,
		// so "a.xml.xml" becomes "a".
		if (productName.endsWith(extension))
			productName = productName.substring(0, productName.indexOf(extension));

		File file = new File(CHANNELS_DIRECTORY +
				File.separator + productName + extension);

		// With resetFile, an existing file of that name is deleted and created again empty.
		if (resetFile) {
			if (file.exists()) {
				file.delete();
				file = new File(CHANNELS_DIRECTORY +
					File.separator + productName + extension);
			}
		} else {
			// Otherwise numbered names are tried in turn: if "list.xml" exists, then
			// "list(1).xml", then "list(2).xml", until a free one is found.
			int postfix = 1;
			while (file.exists()) {
				file = new File(CHANNELS_DIRECTORY + 
					File.separator + productName + "(" + postfix + ")" + extension);
				postfix++;
			}
		}

		file.createNewFile();
		return file;
	}

	private static final String LAST_EXPORT_FILE_NAME = "last_export_file_name";

	public static String getLastExportFileName(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(LAST_EXPORT_FILE_NAME, "");
	}

	/**
	 * Export channels to XML file
	 * @throws IOException
	 */
	public static String exportChannels(Context context, Cursor channelsCursor,
			String productName, ChannelListener listener, boolean resetFile) throws IOException {
		// A null or empty cursor, or an empty name, ends the export with StorageException before
		// any file is created.
		if (channelsCursor == null || channelsCursor.getCount() == 0)
			throw new StorageException();
		if (TextUtils.isEmpty(productName))
			throw new StorageException();
		ensureExportDir();

		File file = createExportFile(productName, ".xml", resetFile);

		FileOutputStream fos = new FileOutputStream(file);

		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(fos, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag("", ROOT_TAG_NAME);

		// Iteration starts from the cursor's current position, so a cursor already moved past its
		// rows gives an empty root element.
		while (channelsCursor.moveToNext()) {
			if (listener != null) {
				String channelId =
						channelsCursor.getString(channelsCursor.getColumnIndex("channel_id"));
				// Cursor positions start at zero, so the listener gets 1 for the first row.
				listener.onChannelExported(channelsCursor.getPosition() + 1, channelId);
			}
			writeChannel(serializer, channelsCursor);
		}

		serializer.endTag("", ROOT_TAG_NAME);
		serializer.endDocument();
		serializer.flush();
		fos.close();

		// The name is stored as passed, not the possibly suffixed name of the file actually
		// written.
		saveLastExportFileName(context, productName);
		// Asks the media scanner to index the new file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(file));
		context.sendBroadcast(intent);

		return file.getAbsolutePath();
	}

	public static void ensureExportDir() {
		File dir = new File(CHANNELS_DIRECTORY);
		if (!dir.exists())
			dir.mkdir();
	}

	private static void saveLastExportFileName(Context context, String fileName) {
		SharedPreferences.Editor preferences =
				PreferenceManager.getDefaultSharedPreferences(context).edit();
		preferences.putString(LAST_EXPORT_FILE_NAME, fileName);
		preferences.commit();
	}

	private static final String ROOT_TAG_NAME = "SmartTVChannels";

	private static void writeChannel(XmlSerializer serializer, Cursor cursor) throws IOException {
		serializer.startTag("", "channel");
		writeAttribute(serializer, cursor, "channel_id");
		writeAttribute(serializer, cursor, "channel_list_number");

		// A null blob writes no text, giving an empty channel element that the importer stores
		// without a logo.
		int logoIndex = cursor.getColumnIndex("channel_logo");
		byte[] logo = cursor.getBlob(logoIndex);
		if (logo != null)
			serializer.text(Base64.encodeToString(logo, Base64.DEFAULT));

		serializer.endTag("", "channel");
	}

	private static void writeAttribute(XmlSerializer serializer, Cursor cursor,
			String tagName) throws IOException {
		int columnIndex = cursor.getColumnIndex(tagName);
		serializer.attribute("", tagName, cursor.getString(columnIndex));
	}

	/**
	 * Only the path parts are compared, so a URI whose path equals the channels directory plus the
	 * name counts as already in place.
	 */
	private static boolean isInExportDir(Uri uri, String fileName) {
		Uri channelsUri = Uri.parse(CHANNELS_DIRECTORY + File.separator + fileName);
		return uri.getPath().equals(channelsUri.getPath());
	}

	public static final String getFileNameFromUri(Context context, Uri uri) {
		String fileName = null;

		try {
			if (uri != null) {
				if ("file".equals(uri.getScheme())) {
					fileName = uri.getLastPathSegment();
				} else {
					fileName = queryDisplayName(context, uri);
				}
				// Strips any directory part, leaving the last path element.
				fileName = baseName(fileName);

				// When the URI points outside the channels directory, the content is copied in,
				// and the returned name may then carry a numeric suffix.
				if (!isInExportDir(uri, fileName))
					fileName = copyUriToFile(context, uri, fileName);
			}
		} catch (Exception e) {
			// Any failure, such as a null cursor from the content query, makes the result null.
			e.printStackTrace();
			fileName = null;
		}

		return fileName;
	}

	private static String baseName(String fileName) {
		return fileName == null ? null : new File(fileName).getName();
	}

	private static String copyUriToFile(Context context, Uri uri, String fileName)
			throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		File file = createExportFile(fileName, fileName.endsWith(".seix") ? ".seix" : ".xml", false);
		fileName = file.getName();
		OutputStream out = new FileOutputStream(file);
		try {
			byte buf[] = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
		} finally {
			out.close();
			in.close();
		}

		return fileName;
	}

	/**
	 * Takes the provider's display name, or the default name resource when that is absent or
	 * empty, and appends ".xml" unless the name already ends in ".xml" or ".seix".
	 */
	private static String queryDisplayName(Context context, Uri uri) {
		Cursor returnCursor =
				context.getContentResolver().query(uri, null, null, null, null);
		returnCursor.moveToFirst();
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		String fileName = null;
		if (nameIndex >= 0)
			fileName = returnCursor.getString(nameIndex);

		if (TextUtils.isEmpty(fileName))
			fileName =
				context.getString(R.string.import_name_default);
		if (!fileName.endsWith(".xml") && !fileName.endsWith(".seix"))
			fileName += ".xml";

		returnCursor.close();
		return fileName;
	}

	/**
	 * Uses the same layout as exportChannels but writes to memory, with no listener, preference or
	 * broadcast; a non-empty salt becomes an attribute of the root element.
	 */
	public static byte[] exportToBytes(Cursor channelsCursor, String salt) throws IOException {
		if (channelsCursor == null || channelsCursor.getCount() == 0)
			throw new StorageException();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag("", ROOT_TAG_NAME);

		if (!TextUtils.isEmpty(salt)) {
			serializer.attribute("", "salt", salt);
		}

		while (channelsCursor.moveToNext())
			writeChannel(serializer, channelsCursor);

		serializer.endTag("", ROOT_TAG_NAME);
		serializer.endDocument();
		serializer.flush();

		return out.toByteArray();
	}
}
