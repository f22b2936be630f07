/*
 * Opens EditActivity with the edit-setting action, selects a command and presses OK. It then
 * checks the result: RESULT_OK, a bundle holding the command's ordinal under the command-id key,
 * and a blurb naming the command.
 */
package com.draviria.apple1.tasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;

import com.draviria.apple1.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void pickedCommandIsReturnedAsBundleAndBlurb() {
        Activity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();

        // Spinner index 2 has to yield TV_COMMAND_VOLUME_UP, which ties the spinner's order to the
        // enum's order.
        edit.findViewById(R.id.tasker_plugin_command_radio_button).performClick();
        ((Spinner) edit.findViewById(R.id.tasker_plugin_command_spinner)).setSelection(2);
        edit.findViewById(R.id.tasker_plugin_ok_button).performClick();

        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Bundle bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // The command is stored as its ordinal, so reordering TaskerCommand changes what saved
        // bundles mean.
        assertEquals(TaskerCommand.TV_COMMAND_VOLUME_UP.ordinal(), bundle.getInt("com.draviria.apple1.extra.COMMAND_ID"));
        assertEquals("Command Volume up", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
    }
}
