package com.dalviro.customerportalapp;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.host.AndroidKeyStoreProvider;

import java.net.URL;
import java.security.Security;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The parts of Android that Robolectric, the app's host here, leaves to the host side: the URL
 * handlers Android installs for http and https, the device key store, a fresh process's
 * FileProvider, and AsyncTasks run in place so that a test sees each exchange with the portal
 * finish.
 */
public final class Host {

    private Host() {
    }

    /** Call before each test: Robolectric resets the AsyncTask executor after every test. */
    public static void install() {
        try {
            // Android hands http and https to its own OkHttp handlers; the JDK's refuse PATCH.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // Set once per JVM.
        }
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test gets new app folders, but FileProvider keeps the roots it found in a static
        // cache, which a device's process would not outlive.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Likewise the app's own singletons: each test starts as a new process would.
        User.clear();
        CustomerPortalManager.getInstance().clearCookies();
    }

    /** Runs the main looper until nothing is left to do now. */
    public static void settle() {
        ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20 && !looper.isIdle(); i++) {
            looper.idle();
        }
        looper.idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
