/*
 * Drives the channel form in FragmentScreenActivity to check that adding, editing and deleting
 * keep the channel order dense, and that a channel without a name is refused. Rows are seeded with
 * ChannelTestSupport.insert. channels(app) returns "name:number@order" strings in list order, so
 * "A:1@0" is channel A, number 1, order 0. With null arguments the form adds a channel; a Bundle
 * carrying a channel's id and stored values opens that channel for editing or deleting.
 */
package com.draviria.apple1.ui.fragments;

import static com.draviria.apple1.ChannelTestSupport.channels;
import static com.draviria.apple1.ChannelTestSupport.insert;
import static com.draviria.apple1.ChannelTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewChannelFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The Bundle goes in "extra_fragment_args"; null means a new channel.
     */
    private FragmentScreenActivity open(Bundle args) {
        Intent intent = new Intent(app, FragmentScreenActivity.class)
                .putExtra("extra_fragment", "ChannelFragment").putExtra("extra_fragment_args", args);
        return Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
    }

    /**
     * number fills the TV position field and position fills the program position field; the
     * position is 1-based, while the stored order is 0-based.
     */
    private static void type(FragmentScreenActivity form, String number, String position, String name) {
        ((TextView) form.findViewById(R.id.new_chanel_tv_position)).setText(number);
        ((TextView) form.findViewById(R.id.new_chanel_program_position)).setText(position);
        ((TextView) form.findViewById(R.id.new_chanel_name_textfield)).setText(name);
    }

    @Test
    public void addEditAndDeleteRenumberTheOtherChannels() throws Exception {
        insert(app, "A", "1", 0, null);
        insert(app, "B", "2", 1, null);
        insert(app, "C", "3", 2, null);

        FragmentScreenActivity form = open(null);
        // Position 2 is order 1, so D goes between A and B, and B and C shift to orders 2 and 3.
        type(form, "4", "2", "D");
        form.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        waitFor(() -> channels(app).size() == 4 && channels(app).get(1).startsWith("D"));
        assertEquals(Arrays.asList("A:1@0", "D:4@1", "B:2@2", "C:3@3"), channels(app));
        // A successful save closes the form.
        assertTrue(form.isFinishing());

        Bundle edit = new Bundle();
        // Id 1 is taken to be A's row, the first one inserted; the other values repeat what A has
        // stored.
        edit.putInt("channel_id", 1);
        edit.putString("channel_tv_pos", "1");
        edit.putInt("channel_remote_pos", 0);
        edit.putString("channel_name", "A");
        form = open(edit);
        // Moving A from order 0 to position 3 (order 2) shifts D and B down to orders 0 and 1, and
        // C stays at 3.
        type(form, "11", "3", "A1");
        form.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        waitFor(() -> channels(app).get(2).startsWith("A1"));
        assertEquals(Arrays.asList("D:4@0", "B:2@1", "A1:11@2", "C:3@3"), channels(app));

        Bundle delete = new Bundle();
        // Id 2 is taken to be B's row.
        delete.putInt("channel_id", 2);
        delete.putString("channel_tv_pos", "2");
        delete.putInt("channel_remote_pos", 1);
        delete.putString("channel_name", "B");
        form = open(delete);
        form.findViewById(R.id.new_channel_fragment_delete_button).performClick();
        waitFor(() -> channels(app).size() == 3);
        // Deleting B at order 1 closes the gap: A1 and C move down to orders 1 and 2.
        assertEquals(Arrays.asList("D:4@0", "A1:11@1", "C:3@2"), channels(app));
    }

    @Test
    public void aChannelWithoutANameIsRefused() throws Exception {
        FragmentScreenActivity form = open(null);
        type(form, "5", "", "");
        form.findViewById(R.id.new_channel_fragment_ok_button).performClick();
        // Runs what is queued on the main looper, so the dialog's fragment transaction is
        // committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(form.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG"));
        assertFalse(form.isFinishing());
        // An absence cannot be polled for, so a short sleep gives any background write time to
        // show before the count is checked.
        Thread.sleep(200);
        assertEquals(0, channels(app).size());
    }
}
