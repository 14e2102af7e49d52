package com.dalviro.customerportalapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalviro.customerportalapp.BiometricCredentialsManager;
import com.dalviro.customerportalapp.BuildConfig;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.customerportal.UtilityDetails;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.google.android.material.textfield.TextInputEditText;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen. It loads this utility's details (feature flags and portal host), then signs
 * the user in with email and password or with credentials saved behind the fingerprint prompt.
 * After sign-in it loads the user, has an expired password changed and a flagged profile
 * reviewed, offers to save typed credentials, and opens the account picker or the sync screen.
 */
public class LoginActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "LoginActivity";

    private static final int TASK_GET_UTILITY_DETAILS = 1;
    private static final int TASK_SIGN_IN = 2;
    private static final int TASK_GET_USER = 3;

    private TextInputEditText etEmail;
    private TextInputEditText etPassword;
    private Button btnSignIn;
    private Button btnFingerprint;
    private Button btnForgotPassword;
    private Button btnRegister;

    private BiometricCredentialsManager credentialsManager;
    private ActivityResultLauncher<Intent> changePasswordLauncher;
    private ActivityResultLauncher<Intent> reviewLauncher;

    /**
     * The utility's portal host. It is set again when a sign-in is abandoned, because User.clear
     * resets the host.
     */
    private String utilityHost;

    // State of the sign-in in progress, read by continueSignIn.
    private String email;
    /**
     * The typed password, offered for fingerprint sign-in once signed in. It stays null for a
     * fingerprint sign-in and is dropped when the password has expired.
     */
    private String passwordToSave;
    private boolean passwordExpired;
    private boolean reviewRequired;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        btnSignIn = findViewById(R.id.btn_sign_in);
        btnFingerprint = findViewById(R.id.btn_fingerprint);
        btnForgotPassword = findViewById(R.id.btn_forgot_password);
        btnRegister = findViewById(R.id.btn_register);

        credentialsManager = new BiometricCredentialsManager(this);
        if (credentialsManager.credentialsExist()) {
            btnFingerprint.setVisibility(View.VISIBLE);
        }

        btnSignIn.setOnClickListener(v -> signInWithPassword());
        btnFingerprint.setOnClickListener(v -> signInWithFingerprint());
        btnForgotPassword.setOnClickListener(
                v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));
        btnRegister.setOnClickListener(
                v -> startActivity(new Intent(this, RegisterActivity.class)));

        // Registered here because launchers must exist before the activity is started.
        changePasswordLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        continueSignIn();
                    } else {
                        abandonSignIn();
                    }
                });
        // Both "later" and back go on: the review is only a reminder.
        reviewLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> continueSignIn());

        getData();
    }

    /**
     * Loads this utility's details. Every button waits for them, since the requests go to the
     * utility's host.
     */
    @Override
    protected final void getData() {
        showLoaderDialog();
        new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_utility_details, BuildConfig.UTILITY_NUMBER))
                .listener(TASK_GET_UTILITY_DETAILS, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        switch (taskId) {
            case TASK_GET_UTILITY_DETAILS:
                onGetUtilityDetails(response);
                break;
            case TASK_SIGN_IN:
                onSignIn(response);
                break;
            case TASK_GET_USER:
                onGetUser(response);
                break;
            default:
                break;
        }
    }

    private void onGetUtilityDetails(HttpResponse response) {
        hideLoaderDialog();
        if (response.getResponseStatus().isOK()) {
            UtilityDetails details = JSONUtil.toModel(UtilityDetails.class,
                    response.optBodyAsJsonObject());

            // The screens read these flags under these names.
            getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putBoolean("sitePaymentsEnabled", details.isSitePaymentsEnabled())
                    .putBoolean("serviceRequestsEnabled", details.isServiceRequestsEnabled())
                    .putBoolean("documentSharingEnabled", details.isDocumentSharingEnabled())
                    .putBoolean("paperlessBillingEnabled", details.isPaperlessBillingEnabled())
                    .putBoolean("prepayCreditAsNegative", details.isPrepayCreditAsNegative())
                    .putBoolean("billDeliveryPreferencesAllowBoth",
                            details.isBillDeliveryPreferencesAllowBoth())
                    .putString("utilityName", details.getName())
                    .apply();

            utilityHost = details.getHostName();
            CustomerPortalManager.getInstance().setOverrideHost(utilityHost);
            setButtonsEnabled(true);
        } else {
            response.displayErrorAsToast(this);
            showRetry();
        }
    }

    private void signInWithPassword() {
        try {
            // A blank field throws here, after it is marked.
            String email = RequiredTextField.from(this, R.id.et_email).getText();
            String password = RequiredTextField.from(this, R.id.et_password).getText();
            if (!new EmailValidator().isValid(email)) {
                etEmail.setError(getString(R.string.error_invalid_email));
                etEmail.requestFocus();
                return;
            }
            signIn(email, password, true);
        } catch (NullPointerException e) {
            Log.d(TAG, "Missing Required Text");
        }
    }

    private void signInWithFingerprint() {
        // The manager saves the email under "username".
        credentialsManager.promptToLoad((success, message, credentials) -> {
            if (success) {
                String email = credentials.optString("username");
                etEmail.setText(email);
                signIn(email, credentials.optString("password"), false);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void signIn(String email, String password, boolean offerToSave) {
        hideKeyboard();
        setButtonsEnabled(false);
        showLoaderDialog(R.string.info_signing_in);

        this.email = email;
        this.passwordToSave = offerToSave ? password : null;

        // Success is told by the session cookie, so one left from an earlier session must go.
        CustomerPortalManager.getInstance().clearCookies();

        Map<String, String> formData = new HashMap<>(2);
        formData.put("email", email);
        formData.put("password", password);
        new SubmitFormTask(HttpRequestMethod.POST, getString(R.string.route_login))
                .asType(FormType.URL_ENCODED)
                .formData(formData)
                .listener(TASK_SIGN_IN, this)
                .execute();
    }

    /**
     * Signed in when the answer is OK and set the PLAY_SESSION cookie. Its JSON body says
     * whether the password has expired and whether the profile needs review.
     */
    private void onSignIn(HttpResponse response) {
        int code = response.getResponseStatus().getCode();
        if (response.getResponseStatus().isOK()
                && CustomerPortalManager.getInstance().playCookieExists()) {
            JSONObject body = response.optBodyAsJsonObject();
            passwordExpired = body.optBoolean("passwordExpired");
            reviewRequired = body.optBoolean("reviewRequired");
            new HttpTask(HttpRequestMethod.GET, getString(R.string.route_user_info))
                    .listener(TASK_GET_USER, this)
                    .execute();
            return;
        }

        hideLoaderDialog();
        setButtonsEnabled(true);
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                // Each error goes to its field by source; others are shown as a toast.
                JSONArray errors = response.getErrorsAsJsonArray();
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);
                    switch (error.getString("source")) {
                        case "email":
                            etEmail.setError(error.getString("message"));
                            etEmail.requestFocus();
                            break;
                        case "password":
                            etPassword.setError(error.getString("message"));
                            etPassword.requestFocus();
                            break;
                        default:
                            Toast.makeText(this, error.getString("message"), Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            } catch (JSONException e) {
                response.displayErrorAsToast(this);
            }
        } else if (response.getResponseStatus().isOK()) {
            Toast.makeText(this, R.string.error_sign_in_failed, Toast.LENGTH_LONG).show();
        } else {
            response.displayErrorAsToast(this);
        }
    }

    /**
     * Reads the user as LocationActivity does: id, name, email, multiLocation and the "accounts"
     * list.
     */
    private void onGetUser(HttpResponse response) {
        if (response.getResponseStatus().isOK()) {
            try {
                JSONObject body = response.getBodyAsJsonObject();
                List<AccountDetail> accounts = JSONUtil.toList(
                        AccountDetail.class, body.getJSONArray("accounts"));
                User.initialize(
                        body.getLong("id"),
                        body.getString("name"),
                        body.getString("email"),
                        body.optBoolean("multiLocation"),
                        accounts
                );
                continueSignIn();
                return;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException reading the user", e);
                Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
            }
        } else {
            response.displayErrorAsToast(this);
        }
        hideLoaderDialog();
        setButtonsEnabled(true);
    }

    /**
     * Runs the next step after sign-in. It is called again when a started screen returns, and
     * each step clears its own flag first.
     */
    private void continueSignIn() {
        hideLoaderDialog();
        if (passwordExpired) {
            passwordExpired = false;
            // The typed password is no longer valid, so it is not offered for saving.
            passwordToSave = null;
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.putExtra("passwordExpired", true);
            changePasswordLauncher.launch(intent);
        } else if (reviewRequired) {
            reviewRequired = false;
            reviewLauncher.launch(new Intent(this, ReviewActivity.class));
        } else if (passwordToSave != null) {
            String password = passwordToSave;
            passwordToSave = null;
            // Whether the user saves, cancels or has no fingerprint hardware, sign-in goes on.
            credentialsManager.promptToSave(email, password, (success, message) -> openAccount());
        } else {
            openAccount();
        }
    }

    private void openAccount() {
        Class<?> next = User.getInstance().isMultiLocation()
                ? LocationActivity.class
                : SyncActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }

    /**
     * The expired password was not changed: ends the server session and the local user, and
     * leaves the form usable.
     */
    private void abandonSignIn() {
        new HttpTask(HttpRequestMethod.GET, getString(R.string.route_logout)).execute();
        User.clear();
        CustomerPortalManager.getInstance().setOverrideHost(utilityHost);
        setButtonsEnabled(true);
    }

    private void setButtonsEnabled(boolean enabled) {
        btnSignIn.setEnabled(enabled);
        btnFingerprint.setEnabled(enabled);
        btnForgotPassword.setEnabled(enabled);
        btnRegister.setEnabled(enabled);
    }
}
