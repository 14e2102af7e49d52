package com.dalviro.customerportalapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user does: opens them the way the app starts them, types,
 * clicks, and follows the screen each one starts.
 */
public final class Screens {

    /** The seed users of the replacement portal server (stubs/portal-server/seed.json). */
    public static final String SINGLE = "sam.taylor@example.com";
    public static final String MULTI = "morgan.lee@example.com";
    public static final String EXPIRED = "pat.expired@example.com";
    public static final String REVIEW = "jordan.review@example.com";
    public static final String PASSWORD = "Rivers2024!";

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return activity;
    }

    /** The screen the app started last, opened as Android would open it. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return open(type, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Like next(), and checks the screen's type. */
    public static <T extends Activity> T next(Class<T> type) {
        Activity activity = next();
        assertEquals(type, activity.getClass());
        return type.cast(activity);
    }

    /**
     * Starts the activity for a result, the way LoginActivity's launchers do, and hands the
     * result back once the test has finished it.
     */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Host.settle();
        return controller;
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    public static void answer(Activity caller, Activity finished) {
        assertTrue("the screen did not close", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.settle();
    }

    public static void type(Activity activity, @IdRes int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, @IdRes int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
        Host.settle();
    }

    public static String text(Activity activity, @IdRes int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static CharSequence error(Activity activity, @IdRes int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * Taps a drawer item as a user does: the drawer is open, the item is picked and the drawer
     * closes, which is when MainActivity swaps the screen (no animation runs here).
     */
    public static void openFromDrawer(MainActivity main, @IdRes int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        Host.settle();
    }

    /** Types the credentials on the sign-in screen and presses Sign in, declining the fingerprint offer. */
    public static LoginActivity signInWith(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_sign_in);
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.cancelCurrentSession();
            Host.settle();
        }
        return login;
    }

    /** Signs in a single-account user and goes on through SyncActivity to the dashboard. */
    public static MainActivity signIn(String email) {
        signInWith(email, PASSWORD);
        next(SyncActivity.class);
        return next(MainActivity.class);
    }
}
