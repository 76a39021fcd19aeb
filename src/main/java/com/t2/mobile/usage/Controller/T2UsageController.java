/*
 * Application subclass whose startup only runs the base Application setup.
 */
package com.t2.mobile.usage.Controller;

import android.app.Application;

public class T2UsageController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
