package com.health.app.common;

import android.app.Application;

/**
 * The shared base of the apps' Application classes. Keeps the running instance for the shared
 * module's preferences.
 */
public abstract class CommonApplication extends Application {

    private static CommonApplication instance;

    public static CommonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Which app of the shared module runs: the doctors' app (MApplication) answers false.
     */
    protected abstract boolean isHealth();
}
