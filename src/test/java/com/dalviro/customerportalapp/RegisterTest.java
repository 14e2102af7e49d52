/*
 * Walks registration end to end: the sign-in screen's register button opens RegisterActivity, step
 * 1 verifies an existing account, step 2 signs up once the terms are ticked, and step 3 resends
 * the activation mail. Each step is checked through getCurrentStep and the latest toast or dialog.
 */
package com.dalviro.customerportalapp;

import android.app.Dialog;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.dalviro.customerportalapp.activity.LoginActivity;
import com.dalviro.customerportalapp.activity.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * "Create a profile" on the sign-in screen; step 1 verifies an account on no profile by
     * its SSN digits, step 2 refuses unticked terms and then signs up, step 3 names the address of
     * the activation mail and resends it.
     */
    @Test
    public void registerInThreeStepsAndResendActivation() {
        LoginActivity login = Screens.open(LoginActivity.class);
        Screens.click(login, R.id.btn_register);
        RegisterActivity register = Screens.next(RegisterActivity.class);

        Screens.type(register, R.id.et_location_number, "200");
        Screens.type(register, R.id.et_customer_number, "3001");
        // The verification method is picked by matching each entry's text against the SSN label,
        // so the test doesn't depend on where that entry sits in the spinner.
        Spinner methods = register.findViewById(R.id.sp_verification_method);
        String ssn = register.getString(R.string.select_ssn_last_four);
        for (int i = 0; i < methods.getCount(); i++) {
            if (ssn.equals(methods.getItemAtPosition(i))) {
                methods.setSelection(i);
            }
        }
        Screens.type(register, R.id.et_ssn, "4321");
        Screens.click(register, R.id.btn_continue);
        // Reaching step 2 shows the account was verified by its location number, customer number
        // and SSN digits.
        assertEquals(2, register.getCurrentStep());

        // nanoTime gives a different address on each run, so a rerun doesn't sign up with an
        // address an earlier run already used.
        String email = "new." + System.nanoTime() + "@example.com";
        Screens.type(register, R.id.et_name, "Alex Moreno");
        Screens.type(register, R.id.et_email, email);
        Screens.type(register, R.id.et_cell_phone, "5035550150");
        Screens.type(register, R.id.et_password, "Orchard2024!");
        Screens.type(register, R.id.et_confirm_password, "Orchard2024!");
        Screens.click(register, R.id.btn_continue);
        // The terms box is still unticked, so continue is refused with a toast and the screen
        // stays on step 2.
        assertEquals(register.getString(R.string.error_terms_required), ShadowToast.getTextOfLatestToast());
        assertEquals(2, register.getCurrentStep());

        Screens.click(register, R.id.cb_terms);
        Screens.click(register, R.id.btn_continue);
        assertEquals(3, register.getCurrentStep());
        assertTrue(Screens.text(register, R.id.tv_activation_email).contains(email));

        Screens.click(register, R.id.btn_resend_email);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is clicked directly rather than through Screens.click, so the
        // follow-up work has to be settled here before the toast is read.
        Host.settle();
        assertEquals(register.getString(R.string.toast_email_resent), ShadowToast.getTextOfLatestToast());
    }
}
