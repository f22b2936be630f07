/*
 * Drives ChannelProvider through the application's ContentResolver. Rows carry channel id, list
 * number and order columns. The tests check that rows come back sorted by order, that id-suffixed
 * URIs limit updates and deletes to one row, and that an update notifies an observer registered on
 * an open cursor.
 */
package com.draviria.apple1.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ChannelProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Inserts one row. The list number is stored as text, and the read-back compares it as a
     * string.
     */
    private void insert(String name, String number, int order) {
        ContentValues values = new ContentValues();
        values.put("channel_id", name);
        values.put("channel_list_number", number);
        values.put("channel_order", order);
        resolver.insert(ChannelProvider.CONTENT_URI, values);
    }

    @Test
    public void storesChannelsAndServesThemInOrder() {
        // Rows are inserted out of order, so only the channel_order sort can put the order-0 row
        // first.
        insert("ZDF", "2", 1);
        insert("ARD", "1", 0);

        try (Cursor c = resolver.query(ChannelProvider.CONTENT_URI, null, null, null, "channel_order")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("ARD", c.getString(c.getColumnIndex("channel_id")));
            assertEquals("1", c.getString(c.getColumnIndex("channel_list_number")));
        }
    }

    @Test
    public void singleRowUriLimitsUpdateAndDeleteToThatRow() {
        insert("ARD", "1", 0);
        insert("ZDF", "2", 1);
        long id;
        // The row id is looked up by channel id because insert discards the URI it returns.
        try (Cursor c = resolver.query(ChannelProvider.CONTENT_URI, null, "channel_id=?", new String[]{"ARD"}, null)) {
            c.moveToFirst();
            id = c.getLong(c.getColumnIndex("_id"));
        }
        ContentValues values = new ContentValues();
        values.put("channel_order", 5);
        // The id in the URI limits the update to one row even without a selection, so the count is
        // 1 although two rows exist.
        assertEquals(1, resolver.update(ContentUris.withAppendedId(ChannelProvider.CONTENT_URI, id), values, null, null));
        // The delete combines the id with a selection on the new order. The row matches only
        // because the update above stored 5.
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(ChannelProvider.CONTENT_URI, id), "channel_order=?", new String[]{"5"}));

        try (Cursor c = resolver.query(ChannelProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void cursorsOnTheChannelsHearOfAnUpdate() {
        insert("ARD", "1", 0);
        AtomicBoolean changed = new AtomicBoolean();
        try (Cursor c = resolver.query(ChannelProvider.CONTENT_URI, null, null, null, null)) {
            // With a null handler the observer is not tied to a looper, so the flag can be checked
            // without idling one.
            c.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed.set(true);
                }
            });
            ContentValues values = new ContentValues();
            values.put("channel_order", 3);
            // The update runs while the cursor is still open, because closing a cursor unregisters
            // its content observers.
            resolver.update(ChannelProvider.CONTENT_URI, values, null, null);
        }
        assertTrue(changed.get());
    }
}
