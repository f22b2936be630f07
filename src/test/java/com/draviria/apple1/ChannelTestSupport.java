/*
 * Shared helpers for the channel tests. Rows go into and come out of ChannelProvider through the
 * content resolver. Two guards check that work leaves no descriptors open and wait for work that
 * posts results to the main looper. No state is kept between calls.
 */
package com.draviria.apple1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.draviria.apple1.provider.ChannelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Channel rows, and waiting for the app's background work. */
public class ChannelTestSupport {

    public static void insert(Context context, String name, String number, int order, byte[] logo) {
        ContentValues values = new ContentValues();
        // The channel name is stored as channel_id, and a null logo stores a null blob.
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        values.put("channel_logo", logo);
        context.getContentResolver().insert(ChannelProvider.CONTENT_URI, values);
    }

    /** A small PNG, as a logo. */
    public static byte[] logo() throws java.io.IOException {
        try (java.io.InputStream in = ChannelTestSupport.class.getResourceAsStream("/search/images/ard.png")) {
            // The image is read from the test classpath. A missing resource leaves in null, so
            // readAllBytes throws NullPointerException.
            return in.readAllBytes();
        }
    }

    /** "name:number@order" of every row, in channel_order. */
    public static List<String> channels(Context context) {
        List<String> rows = new ArrayList<>();
        // Sorting is by channel_order, so a ZDF row with order 1 and an ARD row with order 0 come
        // back as ARD:1@0, then ZDF:2@1.
        try (Cursor c = context.getContentResolver().query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("channel_id")) + ":" + c.getString(c.getColumnIndex("channel_list_number"))
                        + "@" + c.getInt(c.getColumnIndex("channel_order")));
            }
        }
        return rows;
    }

    /** The number of files this process has open (Linux). */
    private static int openFiles() {
        // Each entry of /proc/self/fd is one open descriptor. Where that directory is missing,
        // list returns null and this throws.
        return new java.io.File("/proc/self/fd").list().length;
    }

    /**
     * Runs the work 20 times and fails when it left files open: its own are one or more per run,
     * the rest of the process's comings and goings a few at most.
     */
    public static void leavesNoFileOpen(Runnable work) {
        // The count is taken once before the runs, so descriptors the first run opens and keeps
        // count as well.
        int open = openFiles();
        for (int i = 0; i < 20; i++) {
            work.run();
        }
        // A threshold of 10 lets a few unrelated descriptors pass, while one leaked descriptor per
        // run, 20 in all, fails.
        if (openFiles() - open >= 10) {
            // The count is taken again here, so the message can differ slightly from the value
            // just checked.
            fail((openFiles() - open) + " more files open");
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any idling, so one that already holds returns at once.
        // Otherwise each round checks the 15 s limit, idles the looper and sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
