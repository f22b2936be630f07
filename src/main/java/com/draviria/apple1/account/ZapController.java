/*
 * The contract ChannelZapper meets: give it a cursor and listeners, start or stop the run, then
 * close it.
 */
package com.draviria.apple1.account;

import android.database.Cursor;

public interface ZapController {
    void start();

    void setCursor(Cursor cursor);

    void addListener(ZapListener listener);

    void stop();

    void removeListener(ZapListener listener);

    void close();

    boolean isRunning();
}
