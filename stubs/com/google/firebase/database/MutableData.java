/* Stand-in for the Firebase Realtime Database SDK's MutableData (see FirebaseDatabase): a working
 * copy of a node that a transaction reads and changes. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MutableData {

    private final Object[] node;
    private final List<String> path;

    MutableData(Object value) {
        this(new Object[] {value}, new ArrayList<String>());
    }

    private MutableData(Object[] node, List<String> path) {
        this.node = node;
        this.path = path;
    }

    public boolean hasChild(String key) {
        Object value = getValue();
        return value instanceof Map && ((Map<?, ?>) value).containsKey(key);
    }

    public MutableData child(String key) {
        List<String> childPath = new ArrayList<>(path);
        // The whole string becomes one key; the SDK's child treats slashes in it as path
        // separators.
        childPath.add(key);
        return new MutableData(node, childPath);
    }

    public Object getValue() {
        return FirebaseDatabase.get(node[0], path);
    }

    public void setValue(Object value) {
        node[0] = FirebaseDatabase.set(node[0], path, 0, FirebaseDatabase.normalize(value));
    }
}
