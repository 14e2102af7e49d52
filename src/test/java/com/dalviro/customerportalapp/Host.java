package com.dalviro.customerportalapp;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.host.AndroidKeyStoreProvider;

import java.net.URL;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The parts of Android that Robolectric, the app's host here, leaves to the host side: the URL
 * handlers Android installs for http and https, the device key store and fingerprint sensor, a
 * fresh process for each test, and AsyncTasks run in place so that a test sees each exchange with
 * the portal finish.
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

    /**
     * The fingerprint sensor: as a device's prompt does, it hands the CryptoObject it was given
     * back with the success, which the credentials manager needs; Robolectric's hands back none.
     * A test that signs in by fingerprint names it in @Config(shadows).
     */
    @Implements(BiometricPrompt.class)
    public static class BiometricSensor extends ShadowBiometricPrompt {
        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            super.authenticate(crypto, cancel, executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                            BiometricPrompt.AuthenticationResult.class,
                            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
                }

                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    callback.onAuthenticationError(code, message);
                }
            });
        }
    }
}
