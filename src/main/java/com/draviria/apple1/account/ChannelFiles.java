/*
 * Stores channel data for each device type: the raw bytes go in an app-private file and an enabled
 * flag goes in the default shared preferences, both keyed by the DeviceType's enum name. Deleting
 * a type removes both, and deleteAllChannelData does this for TV, cable box, hi-fi and media.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draviria.apple1.remote.DeviceType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChannelFiles {

    public static void deleteAllChannelData(Context context) {
        deleteChannelData(context, DeviceType.TV);
        deleteChannelData(context, DeviceType.CABLE_BOX);
        deleteChannelData(context, DeviceType.HIFI);
        deleteChannelData(context, DeviceType.MEDIA);
    }

    public static void setChannelFlag(Context context, DeviceType type, boolean enabled) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean(type.name(), enabled);
        editor.commit();
    }

    /**
     * Null or empty data is skipped, so any existing file stays as it was. Otherwise the file is
     * replaced in private mode, and write failures are swallowed.
     */
    public static void saveChannelData(Context context, DeviceType type, byte[] channelData) {
        if (channelData != null && channelData.length > 0) {
            String fileName = type.name();
            try {
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(channelData);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception ignore) {
                // do nothing
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks into a growing buffer. Throws FileNotFoundException
     * when nothing was saved for the type, and returns null if a read fails partway.
     */
    public static byte[] loadChannelData(Context context, DeviceType type)
            throws FileNotFoundException {
        FileInputStream fis = context.openFileInput(type.name());
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        try {
            int len;
            while ((len = fis.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (IOException ignore) {
            return null;
        } finally {
            try {
                fis.close();
            } catch (IOException ignore) {
            }
        }
        byte[] data = byteBuffer.toByteArray();
        return data;
    }

    /**
     * A type with no stored flag counts as enabled, so removing the flag turns it back on.
     */
    public static boolean isChannelEnabled(Context context, DeviceType type) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return defaultPrefs.getBoolean(type.name(), true);
    }

    /**
     * The flag is removed even when no file exists, and in that case the result is false.
     */
    public static boolean deleteChannelData(Context context, DeviceType type) {
        removeChannelFlag(context, type);
        return context.deleteFile(type.name());
    }

    private static void removeChannelFlag(Context context, DeviceType type) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.remove(type.name());
        editor.commit();
    }
}
