package com.dalviro.customerportalapp;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.TimeoutActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.service.TimeoutService;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Job 24: after the idle timeout the app asks whether to stay signed in; "yes" keeps the
     * session (and the keep-alive exchange restarts the timer), a countdown that runs out or
     * "no" signs out to the sign-in screen.
     */
    @Test
    public void idleSessionAsksToStaySignedIn() {
        Robolectric.buildService(TimeoutService.class).create();
        Screens.signIn(Screens.SINGLE);

        TimeoutActivity timeout = idleUntilAsked();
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

    /** Job 25: Logout in the drawer ends the session on the portal, clears the user and opens sign-in. */
    @Test
    public void signOutFromTheDrawer() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        assertTrue(CustomerPortalManager.getInstance().playCookieExists());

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
