package com.health.app.leancloud.data.manager;

import java.util.HashMap;

/**
 * Hands out the implementation of each data API interface: for api.XxxAPI the class
 * api.impl.XxxAPIImpl, one instance each.
 */
public class APIManager {

    private static final HashMap<Class<?>, Object> apis = new HashMap<>();

    public static synchronized <T> T getAPI(Class<T> cls) {
        Object api = apis.get(cls);
        if (api == null) {
            String implName = cls.getPackage().getName() + ".impl." + cls.getSimpleName() + "Impl";
            try {
                api = Class.forName(implName).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("no implementation " + implName + " for " + cls.getName(), e);
            }
            apis.put(cls, api);
        }
        return cls.cast(api);
    }
}
