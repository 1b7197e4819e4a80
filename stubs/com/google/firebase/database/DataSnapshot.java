// Stand-in for the Firebase Realtime Database client and server: the data at a path when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * Gives back the stored object, so ints stay Integer; real snapshots give Long.
     */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        if (type == Integer.class && value instanceof Number) return type.cast(((Number) value).intValue());
        return type.cast(value);
    }

    /** One snapshot a child, in the tree's key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<DataSnapshot>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) children.add(new DataSnapshot(child));
        }
        return children;
    }
}
