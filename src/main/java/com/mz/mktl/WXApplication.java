/*
 * Application subclass whose startup only runs the framework's default onCreate behaviour.
 */
package com.mz.mktl;

import android.app.Application;

public class WXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
