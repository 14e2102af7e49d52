/*
 * Covers the sign-in paths that don't go straight to the dashboard: fingerprint sign-in with saved
 * credentials, a forced password change for an expired password, a phone review after sign-in, and
 * a password reset request. Screens started for a result are read from the sign-in screen's
 * shadow, built with Screens.build, and their result is handed back with Screens.answer. Other
 * screens are followed with Screens.next or checked with assertStarted. Each test ends when
 * SyncActivity is started, or, for the reset, when the reset screen closes.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.activity.ForgotPasswordActivity;
import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.ReviewActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3 (expired password at sign-in), 4 and 6: the ways sign-in goes on or around. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** Credentials saved after a password sign-in sign in again through the fingerprint. */
    @Test
    @Config(shadows = Host.BiometricSensor.class)
    public void fingerprintSignInUsesTheSavedCredentials() {
        // With no credentials saved yet, the fingerprint button starts hidden.
        LoginActivity login = Screens.open(LoginActivity.class);
        assertEquals(View.GONE, login.findViewById(R.id.btn_fingerprint).getVisibility());
        Screens.type(login, R.id.et_email, Screens.SINGLE);
        Screens.type(login, R.id.et_password, Screens.PASSWORD);
        Screens.click(login, R.id.btn_sign_in);
        assertNotNull("no offer to save", ShadowBiometricPrompt.getCurrentPrompt());
        // Passing the prompt offered after a password sign-in is what saves the credentials.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.settle();
        assertStarted(SyncActivity.class);
        // Clearing the user lets the next sign-in begin signed out.
        User.clear();

        // A later offer to save, declined, leaves the saved credentials usable.
        Screens.signInWith(Screens.SINGLE, Screens.PASSWORD);
        assertStarted(SyncActivity.class);
        User.clear();

        LoginActivity again = Screens.open(LoginActivity.class);
        // The saved credentials now make the fingerprint button visible, and passing its prompt
        // signs in without typing anything.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_fingerprint).getVisibility());
        Screens.click(again, R.id.btn_fingerprint);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Host.settle();
        assertStarted(SyncActivity.class);
        assertEquals(Screens.SINGLE, User.getInstance().getEmail());
    }

    /** An expired password is changed first; sign-in goes on once the change is done. */
    @Test
    public void expiredPasswordIsChangedBeforeSignInGoesOn() {
        LoginActivity login = Screens.signInWith(Screens.EXPIRED, "Winter2019!");
        // ChangePasswordActivity is started for a result, so it is taken from the sign-in screen's
        // shadow and not from the application queue that Screens.next reads.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(started);
        assertTrue(started.intent.getBooleanExtra("passwordExpired", false));
        ChangePasswordActivity change = Screens.build(ChangePasswordActivity.class, started.intent).get();
        // With passwordExpired set, the screen shows its expired-password message.
        assertEquals(View.VISIBLE, change.findViewById(R.id.tv_change_password_msg).getVisibility());

        Screens.type(change, R.id.et_current_password, "Winter2019!");
        Screens.type(change, R.id.et_new_password, "Spring2025!");
        Screens.type(change, R.id.et_confirm_password, "Spring2025!");
        Screens.click(change, R.id.confirm_password_change);
        assertTrue(change.isFinishing());
        // answer checks that the screen closed, hands its result code and intent back to the
        // sign-in screen and settles; after that, sign-in goes on to SyncActivity.
        Screens.answer(login, change);
        assertStarted(SyncActivity.class);
    }

    /** The cell phone is reviewed after sign-in, then sign-in goes on. */
    @Test
    public void cellPhoneIsReviewedAfterSignIn() {
        LoginActivity login = Screens.signInWith(Screens.REVIEW, Screens.PASSWORD);
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(started);
        ReviewActivity review = Screens.build(ReviewActivity.class, started.intent).get();
        assertEquals(review.getString(R.string.label_review_title), review.getSupportActionBar().getTitle());
        // RawPhoneFormatter reduces the field to digits, so the check holds however the field
        // formats the seed number.
        assertEquals("5035550104", new RawPhoneFormatter().format(Screens.text(review, R.id.et_phone)));

        // Seven digits with no area code are refused on the field, and the screen stays open.
        Screens.type(review, R.id.et_phone, "555-0188");
        Screens.click(review, R.id.btn_confirm);
        assertEquals(review.getString(R.string.error_no_area_code), String.valueOf(Screens.error(review, R.id.et_phone)));
        assertFalse(review.isFinishing());

        Screens.type(review, R.id.et_phone, "(503) 555-0188");
        Screens.click(review, R.id.btn_confirm);
        assertEquals(review.getString(R.string.toast_review_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isFinishing());
        Screens.answer(login, review);
        // The fingerprint offer comes last; declining it goes on.
        ShadowBiometricPrompt.cancelCurrentSession();
        Host.settle();
        assertStarted(SyncActivity.class);
    }

    /** The reset request refuses an invalid email on the field, then is sent. */
    @Test
    public void passwordResetIsRequested() {
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.click(login, R.id.btn_forgot_password);
        ForgotPasswordActivity forgot = Screens.next(ForgotPasswordActivity.class);

        // tv_twitter is the email field on this screen. An address with nothing after the @ sets
        // an error on it, and the screen stays open.
        Screens.type(forgot, R.id.tv_twitter, "morgan.lee@");
        Screens.click(forgot, R.id.btn_reset_password);
        assertEquals(forgot.getString(R.string.error_invalid_email), String.valueOf(Screens.error(forgot, R.id.tv_twitter)));
        assertFalse(forgot.isFinishing());

        Screens.type(forgot, R.id.tv_twitter, Screens.MULTI);
        Screens.click(forgot, R.id.btn_reset_password);
        assertEquals(forgot.getString(R.string.toast_password_reset_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    /**
     * Takes the next started intent off the application's queue and compares only its class name,
     * so the screen itself is never built.
     */
    private static void assertStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }
}
