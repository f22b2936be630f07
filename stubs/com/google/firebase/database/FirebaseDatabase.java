/* Stand-in for the Firebase Realtime Database SDK (not served here; the real one needs a server):
 * one JSON tree held in memory for the process, loaded at first use from firebase/database.json on
 * the class path (stubs/firebase/). Value events are posted to the main looper, like the SDK does. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object root;
    private boolean loaded;
    private final List<Listening> listenings = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        // No FirebaseApp is needed here; the SDK's getInstance throws IllegalStateException when
        // the default app has not been initialized.
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    synchronized Object read(List<String> path) {
        return copy(get(root(), path));
    }

    synchronized void write(List<String> path, Object value) {
        root = set(root(), path, 0, normalize(value));
        for (Listening listening : listenings) {
            List<String> at = listening.query.path;
            int common = Math.min(at.size(), path.size());
            if (at.subList(0, common).equals(path.subList(0, common))) {
                deliver(listening);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Listening listening = new Listening(query, listener, once);
        if (!once) {
            listenings.add(listening);
        }
        deliver(listening);
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Iterator<Listening> it = listenings.iterator(); it.hasNext(); ) {
            Listening listening = it.next();
            if (listening.listener == listener && listening.query.path.equals(path)) {
                it.remove();
            }
        }
    }

    /** Posts the query's current value when it differs from the last one this listening got. */
    private void deliver(final Listening listening) {
        final DataSnapshot snapshot = listening.query.snapshot();
        if (listening.delivered && Objects.equals(snapshot.value, listening.last)) {
            return;
        }
        listening.delivered = true;
        listening.last = snapshot.value;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!listening.once && !listenings.contains(listening)) {
                        return;
                    }
                }
                listening.listener.onDataChange(snapshot);
            }
        });
    }

    private Object root() {
        if (!loaded) {
            root = load();
            loaded = true;
        }
        return root;
    }

    private static Object load() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase/database.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return normalize(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read firebase/database.json", e);
        }
    }

    /** Turns a written value into the tree's types: Map, String, Boolean, Long, Double; null or empty means absent. */
    static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = normalize(json.opt(key));
                if (child != null) {
                    map.put(key, child);
                }
            }
        } else if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            // Lists and plain objects throw here; the SDK's setValue stores a List as index-keyed
            // children and an object by its public fields and getters.
            throw new IllegalArgumentException("unsupported value type " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Returns node with value put at path from index i on; parents are made, emptied ones dropped. */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<String, Object>();
        Object child = set(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    private static class Listening {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean delivered;
        Object last;

        Listening(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
