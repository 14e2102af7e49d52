/*
 * Checks password sign-in for a single-account seed user, which lands on the dashboard with the
 * user stored. Also checks two refusals, each shown as an error on the password field.
 */
package com.dalviro.customerportalapp;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** Sign in with email and password and land on the dashboard. */
    @Test
    public void signInOpensTheDashboard() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        assertTrue(User.exists());
        assertEquals(Screens.SINGLE, User.getInstance().getEmail());
        assertNotNull(main.findViewById(R.id.nav_view));
    }

    /** A wrong password and an empty field are refused on their fields. */
    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() {
        // A wrong password comes back as an error on the password field, and no user is stored.
        LoginActivity login = Screens.signInWith(Screens.SINGLE, "wrong");
        assertNotNull(Screens.error(login, R.id.et_password));
        assertFalse(User.exists());

        Screens.type(login, R.id.et_password, "");
        Screens.click(login, R.id.btn_sign_in);
        assertNotNull(Screens.error(login, R.id.et_password));
        // An empty password is refused before any screen is started, so the sign-in screen's own
        // queue stays empty.
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }
}
