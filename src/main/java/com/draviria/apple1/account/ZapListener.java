/*
 * Callbacks from a zap run: started, each channel's logo, stopped, finished.
 */
package com.draviria.apple1.account;

import android.graphics.Bitmap;

public interface ZapListener {
    void onStarted();

    void onChannelLogo(String channelId, Bitmap bitmap);

    void onStopped();

    void onFinished();
}
