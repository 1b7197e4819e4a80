// Stand-in for the Firebase Realtime Database client and server: a path into the in-process tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    /** The database's order of keys: whole numbers first, by value, then the others by name. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = number(a), y = number(b);
            if (x != null && y != null && !x.equals(y)) return x.compareTo(y);
            if ((x == null) != (y == null)) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private static Integer number(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public DatabaseReference child(String name) {
        List<String> childPath = new ArrayList<String>(path);
        childPath.add(name);
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes at once and returns nothing; the real setValue returns a Task and syncs with a
     * server.
     */
    public void setValue(Object value) {
        database.root = put(database.root, 0, value);
    }

    /** Returns a copy of node with value at path[depth..]; nodes are never changed, so snapshots stay as they were. */
    @SuppressWarnings("unchecked")
    private Object put(Object node, int depth, Object value) {
        if (depth == path.size()) return value;
        Map<String, Object> children = new TreeMap<String, Object>(KEY_ORDER);
        if (node instanceof Map) children.putAll((Map<String, Object>) node);
        Object child = put(children.get(path.get(depth)), depth + 1, value);
        if (child == null) children.remove(path.get(depth));
        else children.put(path.get(depth), child);
        return children.isEmpty() ? null : children;
    }

    /**
     * Takes the data at call time and posts it to the main looper; the real client reads the
     * server and may call onCancelled.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object node = database.root;
        for (int i = 0; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
