/*
 * Sets up the application: on creation it exposes itself through a static accessor, logs the build
 * flavor and type, and starts the timeout service.
 */
package com.dalviro.customerportalapp;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.dalviro.customerportalapp.service.TimeoutService;

public class CustomerPortalApp extends Application {
    private static final String TAG = "CustomerPortalApp";
    private static CustomerPortalApp instance;

    public static CustomerPortalApp getInstance() {
        return instance;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        Log.i(TAG, "Flavor: " + BuildConfig.FLAVOR);
        Log.i(TAG, "Build Type: " + BuildConfig.BUILD_TYPE);
        try {
            Intent timeoutIntent = new Intent(this, TimeoutService.class);
            startService(timeoutIntent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start timeout service", e);
        }
    }
}
