/* Stand-in for the Firebase Realtime Database SDK's DataSnapshot (see FirebaseDatabase): a copy of a
 * node's value. getValue(Class) fills the declared fields of the class and its superclasses by name,
 * private ones too, and ignores keys that have no field. */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    final Object value;
    private final List<String> keys;

    DataSnapshot(DatabaseReference ref, Object value, List<String> keys) {
        this.ref = ref;
        this.value = value;
        if (keys == null && value instanceof Map) {
            keys = new ArrayList<>(((Map<String, ?>) value).keySet());
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return compareKeys(a, b);
                }
            });
        }
        this.keys = keys;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (String key : keys) {
                children.add(new DataSnapshot(ref.child(key), ((Map<?, ?>) value).get(key), null));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map) || valueType.isInstance(value)) {
            return (T) convert(value, valueType);
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Private fields are set here; the SDK's mapper uses only public fields and public
                // setters.
                Field field = findField(valueType, (String) entry.getKey());
                if (field != null) {
                    field.setAccessible(true);
                    field.set(object, convert(entry.getValue(), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // Mapping failures throw IllegalArgumentException here; the SDK throws
            // DatabaseException.
            throw new IllegalArgumentException("cannot map to " + valueType.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    /** Stored numbers are Long or Double; they become the field's number type, or a boolean (non-zero). */
    private static Object convert(Object value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // A stored number reads as a boolean here, non-zero as true (2 gives true); the SDK
            // throws DatabaseException for that conversion.
            return value instanceof Number ? ((Number) value).longValue() != 0 : value;
        }
        if (type == String.class) {
            // Any stored value becomes its text here (the Long 5 gives "5"); the SDK throws
            // DatabaseException when a non-string is read as String.
            return String.valueOf(value);
        }
        return value;
    }

    /** Key order: keys that are 32-bit integers first, by number, then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
