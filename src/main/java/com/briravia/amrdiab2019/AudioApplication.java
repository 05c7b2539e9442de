/*
 * Keeps the application context in a static field, set once in onCreate, for code that has no
 * Context of its own.
 */
package com.briravia.amrdiab2019;

import android.app.Application;
import android.content.Context;

/**
 * This hands the application context to the classes that take none: ConnectivityChecker and
 * AudioCacheMap.
 */
public class AudioApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
