/* Stand-in for the Firebase Realtime Database SDK's DatabaseReference (see FirebaseDatabase). Writes
 * take effect at once; a transaction runs and completes on the caller's thread, so a caller waiting
 * on a latch in a background thread is released without the main looper. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(db, childPath);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        boolean committed;
        synchronized (db) {
            MutableData data = new MutableData(db.read(path));
            // doTransaction runs once, on the stored value; the SDK may first call it with a
            // cached or null value and then run it again.
            committed = handler.doTransaction(data).success;
            if (committed) {
                db.write(path, data.getValue());
            }
        }
        handler.onComplete(null, committed, snapshot());
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }
}
