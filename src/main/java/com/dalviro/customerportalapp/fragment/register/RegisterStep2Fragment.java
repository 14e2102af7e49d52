/*
 * Second registration step: reads name, email, phone and password fields, checks them locally,
 * then posts them as a URL-encoded form to the sign-up route and reacts to the server's answer.
 * Location and customer come from the RegisterViewModel shared with the host activity, and the
 * email and cleaned phone are written back there for the next step. The Continue button is
 * disabled while a request is in flight and re-enabled on each early return and when the response
 * arrives. onTaskComplete receives the result because createAccount registers this fragment as the
 * task listener under TASK_SIGN_UP.
 */
package com.dalviro.customerportalapp.fragment.register;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.fragment.TermsCheckFragment;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.dalviro.customerportalapp.text.validator.PhoneValidator;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep2Fragment extends DefaultFragment {

    private static final String TAG = "RegisterStep2";

    /**
     * Id passed to SubmitFormTask.listener; onTaskComplete does not branch on it, as this fragment
     * starts only this one task.
     */
    private static final int TASK_SIGN_UP = 1;

    /**
     * Obtained from the activity scope, so it is the same instance RegisterStep3Fragment reads the
     * email from.
     */
    private RegisterViewModel registerViewModel;
    private RequiredTextField etName;
    private RequiredTextField etEmail;
    private RequiredTextField etPassword;
    private RequiredTextField etConfirmPassword;
    private RequiredTextField etPhone;
    private Button btnContinue;

    public RegisterStep2Fragment() {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step2, container, false);
        // With no activity the view is returned unwired: the fields stay null and the button has
        // no listener.
        if (getActivity() != null) {
            registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);

            etEmail = RequiredTextField.from(view, R.id.et_email);
            etPassword = RequiredTextField.from(view, R.id.et_password);
            etConfirmPassword = RequiredTextField.from(view, R.id.et_confirm_password);
            etPhone = RequiredTextField.from(view, R.id.et_cell_phone);
            etName = RequiredTextField.from(view, R.id.et_name);

            btnContinue = view.findViewById(R.id.btn_continue);

            btnContinue.setOnClickListener(btn -> createAccount());

            // Formats the number as it is typed; RawPhoneFormatter strips that punctuation again
            // before sending.
            etPhone.getView().addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        return view;
    }

    /**
     * Runs on Continue. Checks run in the order terms, phone, email, password match, so only the
     * first failing field gets an error and focus. Each failure re-enables the button before
     * returning; on success it stays disabled until onTaskComplete.
     */
    private void createAccount() {
        try {
            TermsCheckFragment termsFrag = (TermsCheckFragment) getChildFragmentManager().findFragmentById(R.id.terms_check_fragment);
            // A missing terms fragment throws here and is handled by the catch below.
            Objects.requireNonNull(termsFrag);

            // Returns before the button is disabled, so nothing needs restoring.
            if (!termsFrag.requireChecked()) {
                return;
            }

            // Disabled before validation to block repeat submits, so every return path below must
            // re-enable it.
            btnContinue.setEnabled(false);

            String name         = etName.getText();
            String location     = registerViewModel.getLocation();
            String customer     = registerViewModel.getCustomer();
            String email        = etEmail.getText();
            String phone        = etPhone.getText();
            String password     = etPassword.getText();
            String passConfirm  = etConfirmPassword.getText();

            PhoneValidator fullPhoneValidator = new PhoneValidator(1);
            PhoneValidator partialPhoneValidator = new PhoneValidator(0);

            // The validator built with 1 is tried first; if it rejects the number but the one
            // built with 0 accepts it, the missing-area-code error is shown, otherwise the
            // invalid-number error.
            if (!fullPhoneValidator.isValid(phone)) {
                if (partialPhoneValidator.isValid(phone)) {
                    etPhone.getView().setError(getString(R.string.error_no_area_code));
                }
                else etPhone.getView().setError(getString(R.string.error_invalid_phone_number));

                etPhone.getView().requestFocus();
                btnContinue.setEnabled(true);
                return;
            }

            if (!new EmailValidator().isValid(email)) {
                etEmail.getView().setError(getString(R.string.error_invalid_email));
                etEmail.getView().requestFocus();
                btnContinue.setEnabled(true);
                return;
            }

            // Exact string comparison; both fields get the error but focus goes to the first
            // password field.
            if (!password.equals(passConfirm)) {
                etPassword.getView().setError(getString(R.string.error_password_no_match));
                etConfirmPassword.getView().setError(getString(R.string.error_password_no_match));
                etPassword.getView().requestFocus();
                btnContinue.setEnabled(true);
                return;
            }

            // Remove punctuation from the phone number
            String rawPhone = new RawPhoneFormatter().format(phone);

            Map<String, String> formData;
            // Sized for the seven fields below. Both passwords are sent, and the server may return
            // errors for either under source password1 or password2, which onTaskComplete maps
            // back to the matching field.
            formData = new HashMap<>(7);
            formData.put("name", name);
            formData.put("location", location);
            formData.put("customer", customer);
            formData.put("email", email);
            formData.put("phone", rawPhone);
            formData.put("password1", password);
            formData.put("password2", passConfirm);

            // Stored before the request is sent, so these values are kept even if sign-up later
            // fails.
            registerViewModel.setEmail(email);
            registerViewModel.setPhone(rawPhone);

            // Stays up until onTaskComplete hides it.
            showLoaderDialog(R.string.info_creating_account);

            new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_sign_up_new))
                    .asType(FormType.URL_ENCODED)
                    .formData(formData)
                    .listener(TASK_SIGN_UP, this)
                    .execute();
        }
        catch (NullPointerException e) {
            // Reached when the terms fragment is missing or another null is dereferenced in the
            // block; re-enabling the button lets the user try again.
            Log.d(TAG, "Required text was missing");
            btnContinue.setEnabled(true);
        }
    }

    /**
     * Handles the on task complete event for the TASK_SIGN_UP case
     *
     * @param httpResponse the response from the application server
     */
    @Override
    public final void onTaskComplete(int taskId, HttpResponse httpResponse) {
        // Check if the fragment was removed
        if (!isAdded()) {
            // Skips all view work once the fragment is detached, leaving the loader and button as
            // they are.
            return;
        }

        hideLoaderDialog();
        // Re-enabled for every outcome, including success.
        btnContinue.setEnabled(true);

        if (getContext() == null) {
            return;
        }

        // One builder serves every error path; only its message changes before each show.
        MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(getContext());
        alertBuilder.setTitle(getString(R.string.error_verifying_account));
        alertBuilder.setPositiveButton(getString(R.string.action_ok), null);

        // 200 advances the wizard, 400 is parsed into per-field errors, and any other status shows
        // its text in a dialog.
        switch (httpResponse.getResponseStatus().getCode()) {
            // OK
            case HttpURLConnection.HTTP_OK:
                MultistepActivity multistepActivity = (MultistepActivity) getActivity();
                if (multistepActivity != null) {
                    multistepActivity.goToNextStep();
                }
                break;

            // Bad Request
            case HttpURLConnection.HTTP_BAD_REQUEST:
                btnContinue.setEnabled(true);
                try {
                    // Expects an array of objects, each with "source" and "message". A missing key
                    // or a non-object entry throws JSONException, which stops the loop and shows
                    // the raw error text, while errors already applied stay on screen.
                    JSONArray errors = httpResponse.getErrorsAsJsonArray();
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject currentError = errors.getJSONObject(i);

                        int errorCase = -1;

                        // Maps server field names to local fields; any other source, such as
                        // "name", leaves errorCase at -1 and goes to the dialog.
                        switch (currentError.getString("source")) {
                            case "email":
                                errorCase = 0;
                                break;
                            case "phone":
                                errorCase = 1;
                                break;
                            case "password1":
                                errorCase = 2;
                                break;
                            case "password2":
                                errorCase = 3;
                                break;
                        }

                        // With several field errors each requestFocus moves focus, so the last
                        // listed field ends up focused; errors for email then phone leave focus on
                        // phone.
                        switch (errorCase) {
                            case 0:
                                etEmail.getView().setError(currentError.getString("message"));
                                etEmail.getView().requestFocus();
                                break;
                            case 1:
                                etPhone.getView().setError(currentError.getString("message"));
                                etPhone.getView().requestFocus();
                                break;
                            case 2:
                                etPassword.getView().setError(currentError.getString("message"));
                                etPassword.getView().requestFocus();
                                break;
                            case 3:
                                etConfirmPassword.getView().setError(currentError.getString("message"));
                                etConfirmPassword.getView().requestFocus();
                                break;
                            // Each unmatched error shows its own dialog, so two such errors open
                            // two dialogs.
                            default:
                                alertBuilder.setMessage(currentError.getString("message"));
                                alertBuilder.create().show();
                                break;
                        }
                    }
                }
                catch (JSONException e) {
                    alertBuilder.setMessage(httpResponse.getErrorText());
                    alertBuilder.create().show();
                }
                break;
            // Something went wrong
            default:
                // Shows the status object's string form, since no error body is read for these
                // codes.
                alertBuilder.setMessage(httpResponse.getResponseStatus().toString());
                alertBuilder.create().show();
                break;
        }
    }
}
