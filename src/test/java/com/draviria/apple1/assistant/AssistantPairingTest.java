/*
 * Drives the two assistant registration screens through FragmentScreenActivity and checks the
 * database records they write and delete. Each step clicks the function button, then settle runs
 * background work and listener callbacks. read fetches one value with a single-value listener and
 * one idle, and status reads whichever TextSwitcher child holds text. The tests write assistantID
 * or userID themselves and check that the screen's status follows.
 */
package com.draviria.apple1.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.draviria.apple1.account.AccountUtils;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.fcm.FCMInstanceService;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.FragmentScreenActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Voice-assistant pairing on the database stand-in. The assistant backend, which writes
 * assistantID and userID into the record, is absent: the tests write those fields themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantPairingTest {

    /**
     * One root reference shared by both tests. Every path is built under it.
     */
    private static final DatabaseReference ROOT = FirebaseDatabase.getInstance().getReference();

    private static FragmentScreenActivity open(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentScreenActivity.class);
        // The screen is chosen by the name put in extra_fragment.
        intent.putExtra("extra_fragment", fragment);
        FragmentScreenActivity activity = Robolectric.buildActivity(FragmentScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets the pairing task (a background task) and the value events it causes run. */
    private static void settle() throws InterruptedException {
        // 50 rounds of a 20 ms sleep and an idle give background work about a second. The sleep
        // lets other threads post before each idle.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value out.
        final Object[] value = new Object[1];
        ROOT.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Returns null if the listener has not fired after this one idle, the same as for a
        // missing value. The tests rely on the database answering within it.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    private static String status(FragmentScreenActivity activity) {
        // The text last set; under Robolectric it always lands in the same child of the switcher.
        TextSwitcher switcher = activity.findViewById(R.id.status_text);
        // An empty first child means the text went to the second one.
        CharSequence text = ((TextView) switcher.getChildAt(0)).getText();
        return (text.length() > 0 ? text : ((TextView) switcher.getChildAt(1)).getText()).toString();
    }

    @Test
    public void devicePairingCodeIsReservedShownAndFreed() throws Exception {
        FragmentScreenActivity activity = open("AssistantRegisterDeviceFragment");
        String appId = AppUtils.getOrCreateAppId(activity);
        Button function = activity.findViewById(R.id.function_button);
        assertEquals("This device is not registered.", status(activity));

        function.performClick();
        settle();
        // The status must contain a four-digit code after "pairing code" and before a space. Those
        // digits are the key of the AssistantMatch entry.
        Matcher code = Pattern.compile("pairing code (\\d{4}) ").matcher(status(activity));
        assertTrue(status(activity), code.find());
        assertEquals(appId, read("AssistantMatch/" + code.group(1)));
        // Registration also stores the app's current FCM token in its user record.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("AssistantUser/" + appId + "/registerToken"));

        // the assistant backend confirms the device
        ROOT.child("AssistantUser").child(appId).child("assistantID").setValue("assistant-1");
        settle();
        // The status changes only because assistantID was written, so the screen must be listening
        // to its record.
        assertEquals("This device is registered.", status(activity));
        assertEquals(activity.getString(R.string.assistant_unregister_button), function.getText().toString());

        // The same button now unregisters, which must delete both the code entry and the whole
        // user record.
        function.performClick();
        settle();
        assertEquals("This device is not registered.", status(activity));
        assertNull(read("AssistantMatch/" + code.group(1)));
        assertNull(read("AssistantUser/" + appId));
    }

    @Test
    public void userPairingReservesTheMailHashAndHearsTheBackend() throws Exception {
        FragmentScreenActivity activity = open("AssistantRegisterUserFragment");
        String appId = AppUtils.getOrCreateAppId(activity);
        Button function = activity.findViewById(R.id.function_button);
        // The button starts disabled before any e-mail is entered.
        assertFalse(function.isEnabled());

        ((EditText) activity.findViewById(R.id.register_user_email)).setText(" Jo@Example.com ");
        function.performClick();
        settle();
        // The key is the padded MD5 of the e-mail trimmed and lower-cased, so the spaces and
        // capitals entered above must not change it.
        String phrase = AccountUtils.md5Padded("jo@example.com");
        assertEquals(appId, read("AssistantMatch/" + phrase));
        assertEquals("Confirm the registration from your e-mail.", status(activity));

        ROOT.child("AssistantUser").child(appId).child("userID").setValue("user-1");
        settle();
        assertEquals("This device is registered.", status(activity));

        // a new FCM token reaches the record
        ROOT.child("AssistantUser").child(appId).child("registerToken").setValue("old");
        // The intent only resolves if the manifest declares FCMInstanceService for this action.
        // The service is then created directly and onTokenRefresh is called by hand.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(activity.getPackageName());
        assertEquals(FCMInstanceService.class.getName(),
                activity.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(FCMInstanceService.class, refresh).create().get().onTokenRefresh();
        settle();
        // The "old" token written above must have been replaced by the current one.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("AssistantUser/" + appId + "/registerToken"));

        // Unregistering the user must free the mail hash entry and return the status to its
        // unregistered text.
        function.performClick();
        settle();
        assertEquals("No user is registered yet.", status(activity));
        assertNull(read("AssistantMatch/" + phrase));
        // no device side was registered, so the whole record goes
        assertNull(read("AssistantUser/" + appId));
    }
}
