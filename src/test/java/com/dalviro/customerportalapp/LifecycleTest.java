package com.dalviro.customerportalapp;

import android.content.Intent;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.TimeoutActivity;
import com.dalviro.customerportalapp.fragment.DashboardFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.service.TimeoutService;
import com.google.android.material.navigation.NavigationView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * After the idle timeout the app asks whether to stay signed in; "yes" keeps the
     * session (and the keep-alive exchange restarts the timer), a countdown that runs out or
     * "no" signs out to the sign-in screen.
     */
    @Test
    public void idleSessionAsksToStaySignedIn() {
        Robolectric.buildService(TimeoutService.class).create();
        Screens.signIn(Screens.SINGLE);

        // The question turns with the device before it is answered.
        ShadowLooper.idleMainLooper(801, TimeUnit.SECONDS);
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TimeoutActivity timeout = Robolectric.buildActivity(TimeoutActivity.class, asked).setup().recreate().get();
        Screens.click(timeout, R.id.btn_yes);
        assertEquals(timeout.getString(R.string.toast_session_extended), ShadowToast.getTextOfLatestToast());
        assertTrue(timeout.isFinishing());
        assertTrue(User.exists());

        idleUntilAsked();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertFalse(User.exists());
        Screens.next(LoginActivity.class);

        Screens.signIn(Screens.SINGLE);
        Screens.click(idleUntilAsked(), R.id.btn_no);
        assertFalse(User.exists());
        Screens.next(LoginActivity.class);
    }

    /**
     * Logout in the drawer ends the session on the portal, clears the user and opens
     * sign-in; the drawer still works after the screen turned with the device.
     */
    @Test
    public void signOutFromTheDrawer() {
        MainActivity signedIn = Screens.signIn(Screens.SINGLE);
        assertTrue(CustomerPortalManager.getInstance().playCookieExists());

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, signedIn.getIntent()).setup();
        Screens.openFromDrawer(screen.get(), R.id.nav_about);
        MainActivity main = screen.recreate().get();
        Host.settle();
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_request_service).isVisible());
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashboardFragment);

        Screens.openFromDrawer(main, R.id.nav_logout);
        assertFalse(User.exists());
        assertFalse(CustomerPortalManager.getInstance().playCookieExists());
        Screens.next(LoginActivity.class);
    }

    /** Lets the inactivity timeout (800 s) pass and opens the screen it starts. */
    private static TimeoutActivity idleUntilAsked() {
        ShadowLooper.idleMainLooper(801, TimeUnit.SECONDS);
        return Screens.next(TimeoutActivity.class);
    }
}
