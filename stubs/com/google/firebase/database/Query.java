/* Stand-in for the Firebase Realtime Database SDK's Query (see FirebaseDatabase): a path with the
 * ordering (by a child or by value) and equality filter the app uses. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final boolean byValue;
    private final String equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, boolean byValue, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.byValue = byValue;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        // A second order call replaces the first here; the SDK throws IllegalArgumentException
        // when orderBy calls are combined.
        return new Query(db, path, key, false, equalTo);
    }

    public Query orderByValue() {
        return new Query(db, path, null, true, equalTo);
    }

    public Query equalTo(String value) {
        // A second equalTo replaces the first here; the SDK rejects a second filter with
        // IllegalArgumentException.
        return new Query(db, path, orderBy, byValue, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /** The current value, its children ordered and filtered as the query says. */
    DataSnapshot snapshot() {
        Object value = db.read(path);
        if (!(value instanceof Map)) {
            return new DataSnapshot(getRef(), value, null);
        }
        final Map<String, Object> children = new HashMap<>();
        List<String> keys = new ArrayList<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object ordered = sortValue(entry.getValue());
            if (equalTo == null || equalTo.equals(ordered)) {
                children.put((String) entry.getKey(), entry.getValue());
                keys.add((String) entry.getKey());
            }
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int order = compareValues(sortValue(children.get(a)), sortValue(children.get(b)));
                return order != 0 ? order : DataSnapshot.compareKeys(a, b);
            }
        });
        return new DataSnapshot(getRef(), children.isEmpty() ? null : children, keys);
    }

    private Object sortValue(Object child) {
        if (byValue) {
            return child;
        }
        return orderBy == null ? null : (child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null);
    }

    /** Database order: null, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }
}
