/*
 * Checks how a lost portal session is handled. In the first test, a signed-in user whose cookies
 * are cleared gets the session-ended dialog, whose OK signs out and restarts the sign-in screen on
 * a cleared task. The second test calls the fragment base's onTaskComplete directly with built
 * responses to show which status codes, and which fragments, bring up that dialog. It also shows
 * that an activity screen opening with no session does the same. loginDialog is the shared check
 * on the latest dialog.
 */
package com.dalviro.customerportalapp;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAccountsActivity;
import com.dalviro.customerportalapp.fragment.AboutFragment;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.HttpStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen that finds the session gone asks to sign in again. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** A drawer screen gets 401; the dialog's OK signs out and opens the sign-in screen. */
    @Test
    public void lostSessionAsksToSignInAgain() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        // Clearing the manager's cookies drops the session, so the request the statement history
        // screen makes next comes back 401.
        CustomerPortalManager.getInstance().clearCookies();
        Screens.openFromDrawer(main, R.id.nav_statement_history);

        AlertDialog dialog = loginDialog(main);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the sign-in screen start a fresh task instead of sitting
        // on top of the dashboard, which is finishing as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(User.exists());
        assertTrue(main.isFinishing());
    }

    /**
     * The rules behind it: an activity screen opens the dialog from its own 401 branch; the fragment
     * base answers 401 and 303 only, and only while the fragment is attached.
     */
    @Test
    public void screensAndTheFragmentBaseAskOnlyForALostSession() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_about);
        DefaultFragment about = (DefaultFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(about instanceof AboutFragment);

        // This is the dialog showing before the calls below. It is still the latest after a 500
        // and after a 401 sent to a fragment that was never attached, so neither of those opened a
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        about.onTaskComplete(0, response(500));
        new AboutFragment().onTaskComplete(0, response(401));
        assertSame(before, ShadowDialog.getLatestDialog());
        // 303 counts as a lost session too, and this fragment is attached, so the dialog now
        // appears.
        about.onTaskComplete(0, response(303));
        loginDialog(main);

        CustomerPortalManager.getInstance().clearCookies();
        ManageAccountsActivity accounts = Screens.open(ManageAccountsActivity.class);
        loginDialog(accounts);
    }

    private static HttpResponse response(int code) {
        // The code is all these tests vary; the body and the last argument are left empty.
        return new HttpResponse(new HttpStatus(code, "status " + code), new byte[0], "");
    }

    /** The latest dialog, checked to be the showing lost-session dialog. */
    private static AlertDialog loginDialog(android.content.Context context) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog instanceof AlertDialog && dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Matching the message text tells this dialog apart from any other AlertDialog the screen
        // may show.
        assertEquals(context.getString(R.string.info_session_ended), message.getText().toString());
        return (AlertDialog) dialog;
    }
}
