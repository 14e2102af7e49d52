/*
 * First step of registration: it proves the user owns an account before the flow continues. On
 * view creation it requests the registration settings, and onGetSettings fills the verification
 * spinner with only the allowed methods and enables Continue. verifyAccount posts location,
 * customer and the selected proof to the sign-up route, and stores customer and location in the
 * activity-scoped RegisterViewModel. onVerifyAccount advances the MultistepActivity on 200, places
 * 400 field errors on the matching inputs, and shows other failures in a dialog. onTaskComplete
 * routes each response by its task id.
 */
package com.dalviro.customerportalapp.fragment.register;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.lifecycle.ViewModelProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.MultistepActivity;
import com.dalviro.customerportalapp.fragment.DefaultFragment;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.customerportal.AccountVerificationSettings;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.format.RawPhoneFormatter;
import com.dalviro.customerportalapp.viewmodel.RegisterViewModel;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep1Fragment extends DefaultFragment {

    private static final String TAG = "RegisterStep1";

    /**
     * Distinct ids let onTaskComplete tell the verification response from the settings response.
     */
    private static final int TASK_VERIFY_ACCOUNT = 2;
    private static final int TASK_GET_SETTINGS = 3;

    /**
     * Activity-scoped, so later registration steps can read the customer and location saved here.
     */
    private RegisterViewModel registerViewModel;

    private Button btnContinue;
    private RequiredTextField etCustomerNumber;
    private RequiredTextField etLocationNumber;
    private RequiredTextField etPrevStatement;
    private RequiredTextField etSSN;
    private RequiredTextField etPhoneNumber;

    private Spinner spVerificationMethod;

    private View layoutSSN;
    private View layoutPrevStatement;
    private View layoutPhoneNumber;

    /**
     * Container of the method spinner; hidden when the settings allow no method.
     */
    private View verificationSelect;

    public RegisterStep1Fragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_step1, container, false);

        if (getActivity() != null) {
            // The menu loader stays up until onGetSettings hides it.
            showMenuLoader();

            etSSN = RequiredTextField.from(view, R.id.et_ssn);
            etLocationNumber = RequiredTextField.from(view, R.id.et_location_number);
            etCustomerNumber = RequiredTextField.from(view, R.id.et_customer_number);
            btnContinue = view.findViewById(R.id.btn_continue);

            spVerificationMethod = view.findViewById(R.id.sp_verification_method);
            etPrevStatement = RequiredTextField.from(view, R.id.et_prev_statement);
            etPhoneNumber = RequiredTextField.from(view, R.id.et_phone_number);

            layoutSSN = view.findViewById(R.id.layout_ssn);
            layoutPrevStatement = view.findViewById(R.id.layout_prev_statement);
            layoutPhoneNumber = view.findViewById(R.id.layout_phone_number);
            verificationSelect = view.findViewById(R.id.verification_select);

            registerViewModel = new ViewModelProvider(getActivity()).get(RegisterViewModel.class);

            btnContinue.setOnClickListener(v -> verifyAccount());
            // Continue stays disabled until the settings arrive and the spinner is filled.
            btnContinue.setEnabled(false);
        }

        // Called outside the activity check, so the settings request starts whenever a view is
        // created.
        getData();

        return view;
    }

    @Override
    protected void getData() {
        // The response comes back through onTaskComplete as TASK_GET_SETTINGS.
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_registration_settings))
                .listener(TASK_GET_SETTINGS, this)
                .execute();
    }

    private void verifyAccount() {
        try {
            String location = etLocationNumber.getText();
            String customer = etCustomerNumber.getText();

            // Holds five keys: location, customer, and the three proof fields.
            Map<String, String> formData = new HashMap<>(6);

            formData.put("location", location);
            formData.put("customer", customer);

            // The selected item is the label string itself, so the method is found by comparing it
            // with the same string resources onGetSettings used to fill the spinner.
            CharSequence verificationType = (CharSequence)spVerificationMethod.getSelectedItem();

            // Every proof key is always sent, empty unless its label matches the selection; a null
            // selection (no methods allowed) sends all three empty.
            formData.put("amount", "");
            formData.put("ssn", "");
            formData.put("phoneNumber", "");

            if(verificationType != null) {
                if(getString(R.string.select_prev_statement).contentEquals(verificationType))
                    formData.put("amount", etPrevStatement.getText());
                if(getString(R.string.select_ssn_last_four).contentEquals(verificationType))
                    formData.put("ssn", etSSN.getText());
                if(getString(R.string.select_phone_number).contentEquals(verificationType))
                    formData.put("phoneNumber", new RawPhoneFormatter().format(etPhoneNumber.getText()));
            }

            // Saved before the server answers, so these values are set even when verification
            // fails.
            registerViewModel.setCustomer(customer);
            registerViewModel.setLocation(location);

            // The loader is hidden at the start of onVerifyAccount.
            showLoaderDialog(R.string.info_verifying_account);

            new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_sign_up))
                    .asType(FormType.URL_ENCODED)
                    .formData(formData)
                    .listener(TASK_VERIFY_ACCOUNT, this)
                    .execute();

        } catch (NullPointerException nullPointerException) {
            // A NullPointerException while building the form cancels the request; it is only
            // logged and Continue is re-enabled.
            Log.d(TAG, "Required text was missing");
            btnContinue.setEnabled(true);
        }
    }

    private void onVerifyAccount(HttpResponse response) {
        hideLoaderDialog();
        MaterialAlertDialogBuilder builder;

        // Without a context no dialog can be built, so the response is dropped.
        if (getContext() == null) {
            return;
        }

        builder = new MaterialAlertDialogBuilder(getContext());

        // The builder is prepared up front but shown only in the error branches.
        builder.setTitle(getString(R.string.error_verifying_account));
        builder.setPositiveButton(getString(R.string.action_ok), null);
        int statusCode = response.getResponseStatus().getCode();

        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                MultistepActivity activity = (MultistepActivity) getActivity();

                if(activity != null) {
                    activity.goToNextStep();
                }
                break;
            // Expects an errors array whose items have "source" and "message". Location and
            // customer errors go onto those fields. Any other source shows its own dialog, so
            // several such errors open several dialogs.
            case HttpURLConnection.HTTP_BAD_REQUEST:
                btnContinue.setEnabled(true);
                try {
                    JSONArray errors = response.getErrorsAsJsonArray();

                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.getJSONObject(i);

                        switch (error.getString("source")) {
                            case "location":
                                etLocationNumber.getView().requestFocus();
                                etLocationNumber.getView().setError(error.getString("message"));
                                break;
                            case "customer":
                                etCustomerNumber.getView().setError(error.getString("message"));
                                etCustomerNumber.getView().requestFocus();
                                break;
                            default:
                                builder.setMessage(error.getString("message"));
                                builder.create().show();
                                break;
                        }
                    }
                } catch (JSONException jsonException) {
                    builder.setMessage(response.getErrorText());
                    builder.create().show();
                }
                break;
            default:
                btnContinue.setEnabled(true);
                // Uses the error text when present, otherwise the status itself.
                builder.setMessage((response.getErrorText() != null) ? response.getErrorText() : response.getResponseStatus().toString());
                builder.create().show();
                Log.e(TAG, "Got response: " + response.getResponseStatus());
                break;
        }
    }

    private void onGetSettings(HttpResponse response) {
        hideMenuLoader();
        // On a failed settings request only a toast is shown; the spinner is not filled and
        // Continue stays disabled.
        if(response.getResponseStatus().isOK()) {
            AccountVerificationSettings settings = JSONUtil.toModel(
                    AccountVerificationSettings.class,
                    response.optBodyAsJsonObject()
            );
            Activity activity = getActivity();
            if(activity != null) {
                ArrayAdapter<String> spAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Labels are added in a fixed order: statement amount, then SSN last four, then
                // phone number.
                if(settings.isAllowStatementAmount()) {
                    spAdapter.add(getString(R.string.select_prev_statement));
                }
                if(settings.isAllowSocialSecurityNumber()) {
                    spAdapter.add(getString(R.string.select_ssn_last_four));
                }
                if(settings.isAllowPhoneNumber()) {
                    spAdapter.add(getString(R.string.select_phone_number));
                }

                boolean showSelect = settings.isAllowStatementAmount()
                                || settings.isAllowSocialSecurityNumber()
                                || settings.isAllowPhoneNumber();

                // The selector is shown only if at least one method is allowed.
                verificationSelect.setVisibility((showSelect) ? View.VISIBLE : View.GONE);

                spVerificationMethod.setAdapter(spAdapter);
                spVerificationMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Shows only the input layout whose label equals the selected item and hides
                    // the other two.
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        CharSequence selected = (CharSequence)parent.getItemAtPosition(position);
                        layoutPrevStatement.setVisibility((getString(R.string.select_prev_statement)
                                .contentEquals(selected))
                                ? View.VISIBLE
                                : View.GONE
                        );
                        layoutSSN.setVisibility((getString(R.string.select_ssn_last_four)
                                .contentEquals(selected))
                                ? View.VISIBLE
                                : View.GONE
                        );
                        layoutPhoneNumber.setVisibility((getString(R.string.select_phone_number)
                                .contentEquals(selected))
                                ? View.VISIBLE
                                : View.GONE
                        );

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                spVerificationMethod.setEnabled(true);

                // Formats phone input as the user types; verifyAccount turns it back into a plain
                // number before sending.
                etPhoneNumber.getView().addTextChangedListener(new PhoneNumberFormattingTextWatcher());

                // Continue is enabled only here, after a successful settings response with the
                // view still attached.
                btnContinue.setEnabled(true);

            }
        } else {
            response.displayErrorAsToast(getContext());
        }
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Responses that arrive after the fragment is detached are dropped; unknown task ids fall
        // through the switch and are ignored.
        if (!isAdded()) return;
        switch (taskId) {
            case TASK_VERIFY_ACCOUNT:
                onVerifyAccount(response);
                break;
            case TASK_GET_SETTINGS:
                onGetSettings(response);
                break;
        }
    }
}
