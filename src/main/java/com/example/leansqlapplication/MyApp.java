/*
 * Creates one AccessControlManager when the application process starts and exposes it through a
 * static accessor.
 */
package com.example.leansqlapplication;

import android.app.Application;

public class MyApp extends Application {
    private static AccessControlManager acm;

    @Override
    public void onCreate() {
        super.onCreate();
        acm = new AccessControlManager();
    }

    /**
     * Returns null if called before Application.onCreate has run.
     */
    public static AccessControlManager acm() { return acm; }
}
