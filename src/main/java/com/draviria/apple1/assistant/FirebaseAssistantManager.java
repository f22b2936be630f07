/*
 * Keeps an assistant registration record in the Firebase Realtime Database and reports its state
 * to listeners. The manager itself is the single value listener on the record under the
 * assistant-user node for a token. It is attached when the first device or user listener arrives
 * and detached once both lists are empty. Each snapshot becomes callbacks on the device, user and
 * state listener lists. Pairing runs PairingCodeTask, which reserves a phrase as a child of the
 * match node pointing at the app id, then writes the phrase and tokens into the user record, where
 * a listener on that record sees them. Unregistering trims or deletes the user record and removes
 * every match entry for the token.
 */
package com.draviria.apple1.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.account.AccountUtils;
import com.draviria.apple1.account.AppUtils;
import com.draviria.apple1.account.BackgroundTask;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.RegistrationInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FirebaseAssistantManager implements AssistantManager, ValueEventListener {

    private final Context context;

    /**
     * Root reference. Every path here is built from a BaseItem data name plus a token, app id or
     * phrase.
     */
    private DatabaseReference database;

    /**
     * All three lists receive the same snapshot. The device and user lists also decide when the
     * database listener is attached or removed.
     */
    private List<RegistrationListener> deviceListeners;
    private List<UserStateListener> userListeners;
    private List<AssistantStateListener> stateListeners;

    public FirebaseAssistantManager(Context context) {
        this.context = context;
        database = FirebaseDatabase.getInstance().getReference();
        deviceListeners = new ArrayList<>();
        userListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();
    }

    /**
     * Precedence is registered first, then started, and anything else counts as cleared. A null
     * record, from missing data, a cancelled watch or failed pairing, clears every listener.
     */
    private void notifyDeviceListeners(RegistrationInfo info) {
        if (info != null) {
            for (RegistrationListener listener : deviceListeners) {
                if (info.isDeviceRegistered()) {
                    listener.onDeviceRegistered();
                } else if (info.isRegistrationStarted()) {
                    listener.onRegistrationStarted(info.phrase);
                } else {
                    listener.onRegistrationCleared();
                }
            }
        } else {
            for (RegistrationListener listener : deviceListeners) {
                listener.onRegistrationCleared();
            }
        }
    }

    /**
     * Same precedence on the user side: user registered, then registration started, else
     * unregistered.
     */
    private void notifyUserListeners(RegistrationInfo info) {
        if (info != null) {
            for (UserStateListener listener : userListeners) {
                if (info.isUserRegistered()) {
                    listener.onUserRegistered();
                } else if (info.isRegistrationStarted()) {
                    listener.onUserRegistrationStarted();
                } else {
                    listener.onUserUnregistered();
                }
            }
        } else {
            for (UserStateListener listener : userListeners) {
                listener.onUserUnregistered();
            }
        }
    }

    /**
     * State listeners get the whole record rather than a derived state, or onAssistantCleared when
     * there is none.
     */
    private void notifyStateListeners(RegistrationInfo info) {
        if (info != null) {
            for (AssistantStateListener listener : stateListeners) {
                listener.onAssistantStateChanged(info);
            }
        } else {
            for (AssistantStateListener listener : stateListeners) {
                listener.onAssistantCleared();
            }
        }
    }

    /**
     * Deletes every match entry whose value equals appId, which are the phrase reservations
     * PairingCodeTask made for this app. Query errors are ignored.
     */
    private void removeMatchEntries(String appId) {
        Query query = database.child(BaseItem.DataType.TYPE_ASSISTANT_MATCH.getDataName())
                .orderByValue().equalTo(appId);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        child.getRef().removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void addRegistrationListener(RegistrationListener listener, String token) {
        // Only the first listener of either kind attaches the manager to the record, so one
        // database listener serves both lists. Later listeners are added at most once each. The
        // first branch needs no duplicate check because the list is empty.
        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            deviceListeners.add(listener);
            database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token).addValueEventListener(this);
        } else {
            if (!deviceListeners.contains(listener)) {
                deviceListeners.add(listener);
            }
        }
    }

    @Override
    public void addUserStateListener(UserStateListener listener, String token) {
        // Mirror of addRegistrationListener for the user list, sharing the same single database
        // listener.
        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            userListeners.add(listener);
            database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token).addValueEventListener(this);
        } else {
            if (!userListeners.contains(listener)) {
                userListeners.add(listener);
            }
        }
    }

    @Override
    public void startDevicePairing(String token) {
        // A null phrase makes the task generate a random four-digit phrase, with up to three
        // attempts.
        new PairingCodeTask(null, token).execute();
    }

    @Override
    public void startUserPairing(String code, String token) {
        // A non-empty code is trimmed and lowercased before md5Padded, so " AbC " and "abc" give
        // the same phrase. An empty code falls through to the same random-phrase path as device
        // pairing.
        String phrase = code;
        if (!TextUtils.isEmpty(phrase)) {
            phrase = AccountUtils.md5Padded(phrase.trim().toLowerCase());
        }
        new PairingCodeTask(phrase, token).execute();
    }

    @Override
    public boolean isAssistantEnabled() {
       // Defaults to true when the setting was never stored.
       SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
       return sharedPreferences.getBoolean(context.getString(R.string.settings_key_assistant), true);
    }

    @Override
    public void removeRegistrationListener(RegistrationListener listener, String token) {
        // The database listener is removed from the path built from this token, so it must be the
        // token used when adding. It stays attached while either list still has a member.
        deviceListeners.remove(listener);
        if (deviceListeners.isEmpty() && userListeners.isEmpty()) {
            database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token).removeEventListener(this);
        }
    }

    @Override
    public void removeUserStateListener(UserStateListener listener, String token) {
        userListeners.remove(listener);
        if (userListeners.isEmpty() && deviceListeners.isEmpty()) {
            database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token).removeEventListener(this);
        }
    }

    @Override
    public void updateRegisterToken(String registerToken) {
        // Uses the app id for the path rather than any listener token, and writes the argument as
        // the registerToken field.
        String token = AppUtils.getOrCreateAppId(context);
        database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Only updates a record that already has children, so no partial record
                        // holding just a token and timestamp is created for an app that never
                        // paired.
                        if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                            dataSnapshot.getRef().child("registerToken").setValue(registerToken);
                            dataSnapshot.getRef().child("timestamp").setValue(System.currentTimeMillis());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    @Override
    public void unregisterUser(final String token) {
        Query query = database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // If the record is not user-registered it is deleted outright. Otherwise only
                // phrase and assistantID are removed and the rest stays. Match entries are removed
                // in every case, even when no record exists.
                RegistrationInfo info = dataSnapshot.getValue(RegistrationInfo.class);
                if (info != null) {
                    if (!info.isUserRegistered()) {
                        dataSnapshot.getRef().removeValue();
                    } else {
                        dataSnapshot.getRef().child("phrase").removeValue();
                        dataSnapshot.getRef().child("assistantID").removeValue();
                    }
                }
                removeMatchEntries(token);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void unregisterDevice(final String token) {
        Query query = database.child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName()).child(token);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Device counterpart: the record is deleted unless device-registered, in which
                // case only phrase and userID are removed.
                RegistrationInfo info = dataSnapshot.getValue(RegistrationInfo.class);
                if (info != null) {
                    if (!info.isDeviceRegistered()) {
                        dataSnapshot.getRef().removeValue();
                    } else {
                        dataSnapshot.getRef().child("phrase").removeValue();
                        dataSnapshot.getRef().child("userID").removeValue();
                    }
                }
                removeMatchEntries(token);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled watch is reported to every list as if the record were gone.
        notifyDeviceListeners(null);
        notifyUserListeners(null);
        notifyStateListeners(null);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // getValue yields null when nothing is stored at the path, which the notify methods treat
        // as cleared.
        RegistrationInfo info = dataSnapshot.getValue(RegistrationInfo.class);
        notifyDeviceListeners(info);
        notifyUserListeners(info);
        notifyStateListeners(info);
    }

    /**
     * phrase is the candidate reservation, code is the committed one read after the latch, and
     * appId is both the value stored under the phrase and the key of the user record.
     */
    private class PairingCodeTask extends BackgroundTask<Void, Void, String> {
        private String phrase;
        private String code;
        private String appId;

        private PairingCodeTask(String phrase, String appId) {
            this.phrase = phrase;
            this.appId = appId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Generated phrases get three attempts. A caller-given phrase gets only one, since
            // retrying it would collide again.
            int tries = TextUtils.isEmpty(phrase) ? 3 : 1;
            while (tries-- > 0) {
                if (TextUtils.isEmpty(phrase)) {
                    // nextInt(9000) returns 0 to 8999, so the phrase spans 1000 to 9999. A draw of
                    // 234 gives "1234".
                    phrase = String.format("%04d", (1000 + new SecureRandom().nextInt(9000)));
                }

                // Reserve the phrase in the match table; a taken phrase aborts so another can be tried
                final CountDownLatch syncLatch = new CountDownLatch(1);
                database.child(BaseItem.DataType.TYPE_ASSISTANT_MATCH.getDataName())
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData mutableData) {
                                // The handler runs again whenever the data it saw was stale, so
                                // only the run that commits decides the code.
                                code = null;
                                // The phrase is written only when the match node has a child named
                                // "1". Otherwise the transaction commits unchanged, code stays
                                // null, and the attempt counts as failed.
                                if (mutableData.hasChild("1")) {
                                    if (mutableData.hasChild(phrase)) {
                                        // Clearing phrase makes the next pass draw a new random
                                        // one. With a given phrase the single attempt ends and
                                        // null is returned.
                                        phrase = null;
                                        return Transaction.abort();
                                    } else {
                                        try {
                                            mutableData.child(phrase).setValue(appId);
                                            code = phrase;
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                                return Transaction.success(mutableData);
                            }

                            @Override
                            public void onComplete(DatabaseError databaseError, boolean committed,
                                                   DataSnapshot dataSnapshot) {
                                syncLatch.countDown();
                            }
                        });
                try {
                    // Blocks this background thread until the transaction completes or 10 seconds
                    // pass. On timeout or interruption, code is read as it stands.
                    syncLatch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                if (!TextUtils.isEmpty(code)) {
                    return code;
                }
                // Stops retrying once the task has been cancelled.
                if (isCancelled()) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String code) {
            if (!TextUtils.isEmpty(code)) {
                // The installation's FirebaseInstanceId token is stored as registerToken.
                String registerToken = FirebaseInstanceId.getInstance().getToken();

                DatabaseReference userRef = database
                        .child(BaseItem.DataType.TYPE_ASSISTANT_USER.getDataName())
                        .child(appId);

                // These are four separate setValue calls, so a listener on this record may fire
                // once per write.
                userRef.child("appID").setValue(appId);
                userRef.child("registerToken").setValue(registerToken);
                userRef.child("timestamp").setValue(System.currentTimeMillis());
                userRef.child("phrase").setValue(code);
            } else {
                // No phrase could be reserved, so every listener is told the registration is
                // cleared.
                notifyDeviceListeners(null);
                notifyUserListeners(null);
                notifyStateListeners(null);
            }
        }
    }
}
