/*
 * Runs before any activity: stores the application as context, then sets up Utils and loads
 * Config.
 */
package com.zalmetix.mmd;

import android.app.Application;

import com.zalmetix.utils.Utils;

public class InitApp extends Application {

    public static Application appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        Utils.init(new AppareilMMD());

        Config.init();
    }
}
