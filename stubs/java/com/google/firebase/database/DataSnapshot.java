// Stand-in for Firebase Realtime Database (firebase-database): com.google.firebase.database.DataSnapshot.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data at one location at one moment. getValue(Class) maps children onto an object's public
 * fields (or setters) of the same name, through maps and numbers of any width; unknown children
 * are left out.
 */
public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object convert(Object value, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null) {
            return raw == boolean.class ? Boolean.FALSE : raw.isPrimitive() ? convert(0L, raw) : null;
        } else if (raw == Object.class || raw.isInstance(value) && !(value instanceof Map)) {
            return value;
        } else if (value instanceof Number && raw != String.class && raw != Boolean.class && raw != boolean.class) {
            Number n = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // Values are narrowed silently here, so a long beyond the int range wraps, where
                // Firebase throws for numbers out of 32-bit range and refuses short and byte
                // targets.
                return n.intValue();
            } else if (raw == long.class || raw == Long.class) {
                return n.longValue();
            } else if (raw == double.class || raw == Double.class) {
                return n.doubleValue();
            } else if (raw == float.class || raw == Float.class) {
                return n.floatValue();
            } else if (raw == short.class || raw == Short.class) {
                return n.shortValue();
            } else if (raw == byte.class || raw == Byte.class) {
                return n.byteValue();
            }
        } else if (value instanceof Boolean && raw == boolean.class) {
            return value;
        } else if (value instanceof String && raw.isEnum()) {
            return enumValue(raw, (String) value);
        } else if (value instanceof Map && Map.class.isAssignableFrom(raw)) {
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), elementType));
            }
            return map;
        } else if (value instanceof Map && !raw.isPrimitive() && !raw.getName().startsWith("java.")) {
            return toObject((Map<?, ?>) value, raw);
        }
        // Failures throw IllegalArgumentException here, not Firebase's DatabaseException, and List
        // targets fail because integer-keyed children are not turned back into lists as Firebase
        // does.
        throw new IllegalArgumentException("Failed to convert a value of type "
                + value.getClass().getName() + " to " + raw.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> enumType, String name) {
        return Enum.valueOf((Class) enumType, name);
    }

    private static Object toObject(Map<?, ?> children, Class<?> type) {
        try {
            Object object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                String name = (String) entry.getKey();
                Field field = publicField(type, name);
                if (field != null) {
                    field.set(object, convert(entry.getValue(), field.getGenericType()));
                    continue;
                }
                Method setter = setter(type, name);
                // A child with neither a field nor a setter is skipped without a word, while
                // Firebase logs a warning for it.
                if (setter != null) {
                    setter.invoke(object, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not map the data onto " + type.getName(), e);
        }
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Method setter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }
}
