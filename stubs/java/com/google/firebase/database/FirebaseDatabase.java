// Stand-in for Firebase Realtime Database (firebase-database): com.google.firebase.database.FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One in-memory JSON tree for the whole process. Inner nodes are maps ordered like Firebase orders
 * keys (integer keys first, by value, then the others); leaves are String, Long, Double or
 * Boolean. A write replaces the maps along its path, so a snapshot never changes. Listeners get
 * the current data when added and the changes after each write, on the main thread.
 */
public class FirebaseDatabase {

    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            } else if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private static final class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The tree lives in memory for the life of the process either way. */
    public void setPersistenceEnabled(boolean enabled) {}

    public DatabaseReference getReference(String path) {
        List<String> segments = new ArrayList<>();
        // Segments are not checked here; Firebase throws for paths that contain '.', '#', '$', '['
        // or ']'.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(this, Collections.unmodifiableList(segments));
    }

    synchronized void write(List<String> path, Object value) {
        Object oldRoot = root;
        root = with(root, path, 0, value);
        // Listeners are told in the order they were added, so a value listener added first hears a
        // write before the child listeners do, while Firebase raises value events last.
        for (Registration registration : registrations) {
            fireChanges(registration, valueAt(oldRoot, registration.path), valueAt(root, registration.path));
        }
    }

    synchronized void addListener(List<String> path, Object listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        fireChanges(registration, listener instanceof ValueEventListener ? NOTHING : null, valueAt(root, path));
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    /** Stands for "no value seen yet", so that a new value listener hears even a missing value. */
    private static final Object NOTHING = new Object();

    private void fireChanges(final Registration registration, Object oldValue, final Object newValue) {
        String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        if (registration.listener instanceof ValueEventListener) {
            if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
                final DataSnapshot snapshot = new DataSnapshot(key, newValue);
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        ((ValueEventListener) registration.listener).onDataChange(snapshot);
                    }
                });
            }
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<?, ?> oldChildren = oldValue instanceof Map ? (Map<?, ?>) oldValue : Collections.emptyMap();
        Map<?, ?> newChildren = newValue instanceof Map ? (Map<?, ?>) newValue : Collections.emptyMap();
        for (Map.Entry<?, ?> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot((String) entry.getKey(), entry.getValue());
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previousKey = null;
        for (Map.Entry<?, ?> entry : newChildren.entrySet()) {
            final String previous = previousKey;
            final DataSnapshot snapshot = new DataSnapshot((String) entry.getKey(), entry.getValue());
            Object oldChild = oldChildren.get(entry.getKey());
            if (oldChild == null) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previous);
                    }
                });
            } else if (!oldChild.equals(entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previous);
                    }
                });
            }
            previousKey = (String) entry.getKey();
        }
    }

    private void post(final Registration registration, final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    event.run();
                }
            }
        });
    }

    private static Object valueAt(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), entry.getValue());
            }
        }
        String key = path.get(index);
        Object child = with(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Turns a value written by the app into tree form; null for nothing to store. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        } else if (value instanceof Number) {
            // Short and Byte are stored as longs here; Firebase throws for those number types.
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(children, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) value) {
                putChild(children, String.valueOf(index++), element);
            }
        } else {
            // Only public fields are read here; Firebase also reads public getters and throws for
            // arrays and for classes with no properties, where this code stores nothing and so
            // removes the data at the path.
            for (Field field : value.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    try {
                        putChild(children, field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            children.put(key, child);
        }
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
