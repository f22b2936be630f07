/*
 * Steps through channel rows on a background thread, tuning the player to each one and waiting
 * zapDelay milliseconds between channels. start and stop flip a shared running flag under lock:
 * start wakes the waiting worker, and stop interrupts its sleep or wait. The thread is started
 * once, in the constructor, and ends for good when its cursor is null, closed or exhausted.
 * onChannelLogo and onFinished reach listeners on the worker thread, while onStarted and onStopped
 * run on the caller's thread.
 */
package com.draviria.apple1.account;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.service.RemoteService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelZapper implements ZapController {
    private ZapWorker worker;

    /**
     * Pairs changes to running with the worker's wait and notify, and covers each per-channel
     * step.
     */
    private final Object lock = new Object();

    private Cursor cursor;
    private RemoteService player;
    private List<ZapListener> listeners;
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Milliseconds between channels, parsed from a string resource. A value that is not an integer
     * makes the constructor throw NumberFormatException.
     */
    private int zapDelay;

    private Context context;

    public ChannelZapper(Context context, RemoteService player, boolean receiverSupportsInfo) {
        this.context = context;
        // Listeners come and go on the UI thread while the worker walks the list.
        listeners = new CopyOnWriteArrayList<>();
        this.player = player;
        worker = new ZapWorker();
        worker.start();

        if (receiverSupportsInfo) {
            zapDelay = Integer.valueOf(context.getString(R.string.channel_zap_delay_with_info));
        } else {
            zapDelay = Integer.valueOf(context.getString(R.string.channel_zap_delay_no_info));
        }
    }

    private void notifyChannelLogo(String channelId, Bitmap bitmap) {
        for (ZapListener listener : listeners) {
            listener.onChannelLogo(channelId, bitmap);
        }
    }

    private void notifyStarted() {
        for (ZapListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyStopped() {
        for (ZapListener listener : listeners) {
            listener.onStopped();
        }
    }

    private void notifyFinished() {
        for (ZapListener listener : listeners) {
            listener.onFinished();
        }
    }

    private class ZapWorker extends Thread {

        @Override
        public void run() {
            Looper.prepare();
            while (true) {
                synchronized (lock) {
                    if (!running.get()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException ignore) {

                        }
                        // A stop's interrupt that missed the delay ends the wait early: still
                        // paused, the worker waits again.
                        if (!running.get() && null != cursor) continue;
                    }
                    // Reached while running, or after close cleared the cursor and woke the wait,
                    // in which case the thread ends here.
                    if (null != cursor) {
                        if (!cursor.isClosed()) {
                            // One row per pass. The logo blob is decoded, or the missing-channel
                            // icon is used when it is null; listeners get the logo before the
                            // player tunes by list number.
                            if (cursor.moveToNext()) {
                                String id = cursor.getString(cursor.
                                        getColumnIndex("channel_list_number"));
                                String channelId = cursor.getString(cursor.
                                        getColumnIndex("channel_id"));
                                byte[] logo = cursor.getBlob(
                                        cursor.getColumnIndex("channel_logo"));
                                Bitmap channelLogo = null;
                                if (null != logo) {
                                    channelLogo = BitmapFactory.decodeByteArray(logo, 0, logo.length);
                                } else {
                                    channelLogo = BitmapFactory.decodeResource(context.getResources(),
                                            R.drawable.missing_channel_icon);
                                }
                                notifyChannelLogo(channelId, channelLogo);
                                player.tuneChannel(context, id);
                            } else {
                                // The thread ends on a null cursor, a closed cursor or the end of
                                // the rows. Only reaching the end reports onFinished, and the run
                                // is over then.
                                if (cursor.isLast() || cursor.isAfterLast()) {
                                    running.set(false);
                                    notifyFinished();
                                    break;
                                }
                            }
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // The sleep happens outside the lock, so start and stop are not blocked during the
                // delay. Because the step comes before the sleep, the first channel after start is
                // tuned at once.
                try {
                    Thread.sleep(zapDelay);
                } catch (InterruptedException ignore) {

                }
            }
        }
    }

    @Override
    public void start() {
        // Holding the lock while notifying means the worker is either already waiting or has not
        // yet checked running.
        synchronized (lock) {
            running.set(true);
            lock.notify();
        }
        notifyStarted();
        // Only a run whose cursor is still at the first row, or before it, is logged as a new
        // start.
        if (null != cursor && cursor.getPosition() <= 0) {
            AnalyticsTracker.logSmartZapStart();
        }
    }

    @Override
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public void addListener(ZapListener listener) {
        // A listener added twice is kept once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void stop() {
        // The interrupt cuts a pending sleep short, so the pause takes effect without waiting out
        // the delay.
        synchronized (lock) {
            running.set(false);
            worker.interrupt();
        }
        notifyStopped();
        AnalyticsTracker.logSmartZapPause();
    }

    @Override
    public void removeListener(ZapListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        // Only a paused zapper drops its cursor. Waking the waiting worker with no cursor makes it
        // exit.
        if (!this.running.get()) {
            synchronized (lock) {
                cursor = null;
                lock.notify();
            }
        }

        AnalyticsTracker.logSmartZapStop();
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }
}
