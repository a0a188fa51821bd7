package com.health.app.common.preference;

import java.util.HashMap;

/**
 * Hands out one instance of each preference class.
 */
public class PreferencesManager {

    private static final HashMap<Class<?>, Object> preferences = new HashMap<>();

    public static synchronized <T> T getPreference(Class<T> cls) {
        Object p = preferences.get(cls);
        if (p == null) {
            try {
                p = cls.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create " + cls.getName(), e);
            }
            preferences.put(cls, p);
        }
        return cls.cast(p);
    }
}
