/*
 * Checks that the profile, password and paperless-billing screens store their changes on the
 * server, signing in with a different address in each test. Each test changes values through the
 * screens, then leaves and reopens them or signs in again, and asserts that the new values are
 * shown. Private helpers open billing preferences from Profile, press a save button and check its
 * success toast, and strip formatting from phone numbers.
 */
package com.dalviro.customerportalapp;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.dalviro.customerportalapp.activity.BillingPreferencesActivity;
import com.dalviro.customerportalapp.activity.ChangePasswordActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 15, 3 (from Profile) and 16, each with its own seed user on account 160-6001. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** Name, email (confirmed), cell phone and a notification switch are saved and kept. */
    @Test
    public void profileChangesAreSavedAndKept() {
        // The field with id tv_twitter shows the email address, as the assertions show.
        MainActivity main = Screens.signIn("alex.profile@example.com");
        Screens.openFromDrawer(main, R.id.nav_profile);
        assertEquals("ALEX RIVERS", Screens.text(main, R.id.tv_name));
        assertEquals("alex.profile@example.com", Screens.text(main, R.id.tv_twitter));
        // digits() removes formatting, so the check holds whatever phone layout the screen uses.
        assertEquals("5035550161", digits(Screens.text(main, R.id.tv_cell_phone)));
        CompoundButton sms = main.findViewById(R.id.switch_sms);
        assertFalse(sms.isChecked());
        assertTrue(((CompoundButton) main.findViewById(R.id.switch_email)).isChecked());

        Screens.type(main, R.id.tv_name, "Alex Rivers-Lane");
        save(main, R.id.btn_save_name);
        Screens.type(main, R.id.tv_twitter, "alex.lane@example.com");
        save(main, R.id.btn_save_email);
        Screens.type(main, R.id.tv_cell_phone, "(503) 555-0199");
        save(main, R.id.btn_save_phone);
        // The click turns the SMS switch from off to on; the save after it sends the change.
        sms.performClick();
        save(main, R.id.btn_save_notifications);

        // Leaving Profile for another drawer entry and coming back is how the test shows the
        // values were kept, not just left in the fields.
        Screens.openFromDrawer(main, R.id.nav_current_statement);
        Screens.openFromDrawer(main, R.id.nav_profile);
        assertEquals("Alex Rivers-Lane", Screens.text(main, R.id.tv_name));
        assertEquals("alex.lane@example.com", Screens.text(main, R.id.tv_twitter));
        assertEquals("5035550199", digits(Screens.text(main, R.id.tv_cell_phone)));
        assertTrue(((CompoundButton) main.findViewById(R.id.switch_sms)).isChecked());
    }

    /** The password is changed from Profile; mismatch and blank fields are refused first. */
    @Test
    public void passwordChangedFromProfile() {
        MainActivity main = Screens.signIn("drew.password@example.com");
        Screens.openFromDrawer(main, R.id.nav_profile);
        Screens.click(main, R.id.btn_password);
        ChangePasswordActivity change = Screens.next(ChangePasswordActivity.class);
        Button submit = change.findViewById(R.id.confirm_password_change);

        Screens.type(change, R.id.et_current_password, Screens.PASSWORD);
        Screens.type(change, R.id.et_new_password, "Meadow2025!");
        // The new and confirm passwords differ in one digit, so both fields must show the mismatch
        // error while the button stays usable.
        Screens.type(change, R.id.et_confirm_password, "Meadow2026!");
        Screens.click(change, R.id.confirm_password_change);
        String noMatch = change.getString(R.string.error_password_no_match);
        assertEquals(noMatch, String.valueOf(Screens.error(change, R.id.et_new_password)));
        assertEquals(noMatch, String.valueOf(Screens.error(change, R.id.et_confirm_password)));
        assertTrue(submit.isEnabled());

        // The current password is blanked and the confirmation made to match, so only the
        // missing-field check can fail.
        Screens.type(change, R.id.et_current_password, "");
        Screens.type(change, R.id.et_confirm_password, "Meadow2025!");
        Screens.click(change, R.id.confirm_password_change);
        assertEquals(change.getString(R.string.error_missing_required_field),
                String.valueOf(Screens.error(change, R.id.et_current_password)));
        assertTrue(submit.isEnabled());
        // A refused submit must leave the screen open.
        assertFalse(change.isFinishing());

        Screens.type(change, R.id.et_current_password, Screens.PASSWORD);
        Screens.click(change, R.id.confirm_password_change);
        assertEquals(change.getString(R.string.toast_password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // Signing in with the new password and reaching the sync screen shows that the server took
        // it.
        Screens.signInWith("drew.password@example.com", "Meadow2025!");
        Screens.next(SyncActivity.class);
    }

    /** Paperless billing changed from Profile is kept on the server and shown again. */
    @Test
    public void paperlessBillingIsKept() {
        RadioGroup group = paperless(Screens.signIn("lee.paperless@example.com"));
        // This user starts on paper billing.
        assertEquals(R.id.rb_paper, group.getCheckedRadioButtonId());
        group.check(R.id.rb_email);
        // The radio group's context is the billing activity, so the test gets the screen without
        // another lookup.
        BillingPreferencesActivity billing = (BillingPreferencesActivity) group.getContext();
        Screens.click(billing, R.id.btn_confirm);
        assertEquals(billing.getString(R.string.toast_prefs_updated), ShadowToast.getTextOfLatestToast());
        assertTrue(billing.isFinishing());

        // A fresh sign-in loads the accounts from the server again.
        assertEquals(R.id.rb_email, paperless(Screens.signIn("lee.paperless@example.com")).getCheckedRadioButtonId());
    }

    private static RadioGroup paperless(MainActivity main) {
        Screens.openFromDrawer(main, R.id.nav_profile);
        Screens.click(main, R.id.btn_manage_paperless);
        return Screens.next(BillingPreferencesActivity.class).findViewById(R.id.radioGroup);
    }

    /** Presses a save button (and confirms the email dialog) and checks the success toast. */
    private static void save(MainActivity main, int button) {
        // Clearing earlier toasts means the assertion below can only pass on this save's own
        // toast.
        ShadowToast.reset();
        Screens.click(main, button);
        // Only the email save asks for confirmation in a dialog; its positive button is pressed,
        // then Host.settle runs before the toast is read.
        if (button == R.id.btn_save_email) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
        }
        assertEquals(main.getString(R.string.toast_update_success), ShadowToast.getTextOfLatestToast());
    }

    private static String digits(String text) {
        // \D matches any non-digit, e.g. "(503) 555-0199" becomes "5035550199".
        return text.replaceAll("\\D", "");
    }
}
