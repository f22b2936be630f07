/*
 * Builds the channels folder path under external storage once, when the class loads.
 */
package com.draviria.apple1.account;

import android.os.Environment;

import java.io.File;

public abstract class ChannelPaths {
    public final static String CHANNELS_DIRECTORY = Environment.getExternalStorageDirectory() +
            File.separator + "smarttv_channels";
}
