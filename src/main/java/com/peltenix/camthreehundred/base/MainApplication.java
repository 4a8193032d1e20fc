package com.peltenix.camthreehundred.base;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps itself in a static field so helpers without a Context of
 * their own can reach it.
 */
public class MainApplication extends Application {

    private static MainApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static MainApplication getApplication() {
        return sApplication;
    }

    public static Context getContext() {
        return sApplication.getApplicationContext();
    }
}
