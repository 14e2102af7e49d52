package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user change their password. The caller sets "passwordExpired" to show the forced-change
 * title and message. The result is RESULT_OK on success and RESULT_CANCELED on cancel or back.
 */
public class ChangePasswordActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    private static final String TAG = "ChangePasswordActivity";

    // Task ID is arbitrary and used to determine which action
    // to take for a given SubmitFormTask response
    private static final int TASK_CHANGE_PASSWORD = 1;

    private Button btnSubmit;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Set the Activity title if the password has expired
        if (getIntent().getBooleanExtra("passwordExpired", false)) {
            setTitle(R.string.title_password_expired);
        }

        super.onCreate(savedInstanceState);

        // Set the content view layout
        setContentView(R.layout.activity_change_password);

        // Display the "You must change your password" message if the password has expired
        boolean passwordExpired = getIntent().getBooleanExtra("passwordExpired", false);
        findViewById(R.id.tv_change_password_msg).setVisibility(passwordExpired ? View.VISIBLE : View.GONE);

        // Define the OnClickListener for the "Cancel" button
        findViewById(R.id.btn_cancel_password_change).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // Define the OnClickListener for the "Change Password" button
        btnSubmit = findViewById(R.id.confirm_password_change);
        btnSubmit.setOnClickListener(view -> {
            changePassword();
        });
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The button is disabled first and re-enabled on a blank field, on a mismatch and on every
     * non-success response.
     */
    private void changePassword() {
        try {
            // Disable the button to prevent multiple submissions
            btnSubmit.setEnabled(false);

            // Get the text from the input fields
            RequiredTextField etCurrentPassword = RequiredTextField.from(this, R.id.et_current_password);
            RequiredTextField etNewPassword = RequiredTextField.from(this, R.id.et_new_password);
            RequiredTextField etNewPasswordConfirm = RequiredTextField.from(this, R.id.et_confirm_password);

            String oldPassword = etCurrentPassword.getText();
            String newPassword = etNewPassword.getText();
            String newPasswordConfirm = etNewPasswordConfirm.getText();

            // Ensure that the new password and new password confirmation are identical
            if (newPassword.equals(newPasswordConfirm)) {
                // Create a map to store the body parameters of the request
                Map<String, String> params = new HashMap<>(4);
                // The account email is sent along with all three password values.
                params.put("email", User.getInstance().getEmail());
                params.put("currentPassword", oldPassword);
                params.put("newPassword", newPassword);
                params.put("newPasswordConfirmation", newPasswordConfirm);

                // Submit the form to change the user's password
                new SubmitFormTask(HttpRequestMethod.PATCH,
                        getString(R.string.route_change_password, User.getInstance().getId()))
                        .asType(FormType.URL_ENCODED)
                        .formData(params)
                        .listener(TASK_CHANGE_PASSWORD, this)
                        .execute();
            } else {
                // If the two passwords do not match, notify the user of the error
                btnSubmit.setEnabled(true);
                etNewPassword.getView().setError(getString(R.string.error_password_no_match));
                etNewPasswordConfirm.getView().setError(getString(R.string.error_password_no_match));
                etNewPassword.getView().requestFocus();
            }
        } catch (NullPointerException e) {
            btnSubmit.setEnabled(true);
            Log.d(TAG, "Required text was missing");
        }
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse result) {
        // Only the status code picks the branch, because taskId is not checked. Both 200 and 204
        // count as success.
        switch (result.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_NO_CONTENT:
                // If password change is successful, inform the user and close the Change Password Activity
                Toast.makeText(this, getString(R.string.toast_password_changed), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;

            case HttpURLConnection.HTTP_BAD_REQUEST:
                // If the request was rejected, show each error on the field it applies to
                btnSubmit.setEnabled(true);

                // For each error...
                try {
                    // Try to get the error source from the error
                    JSONArray errors = result.getErrorsAsJsonArray();
                    JSONObject jsonError;
                    for (int i = 0; i < errors.length(); i++) {
                        jsonError = errors.getJSONObject(i);
                        String errSource = jsonError.getString("source");

                        // Determine which field the error applies to
                        EditText etField;
                        int fieldIndex;
                        // The source name is first turned into an index. Index 1 ("validation")
                        // and index 2 ("newPassword") both land on the new password field.
                        switch (errSource) {
                            case "currentPassword":
                                fieldIndex = 0;
                                break;

                            case "newPassword":
                                fieldIndex = 2;
                                break;

                            case "newPasswordConfirmation":
                                fieldIndex = 3;
                                break;

                            case "validation":
                                fieldIndex = 1;
                                break;

                            default:
                                fieldIndex = -1;
                                break;
                        }

                        switch (fieldIndex) {
                            case 0:
                                // If the error applies to the "Current Password" field,
                                // notify the user of the error via that field's error
                                etField = findViewById(R.id.et_current_password);
                                etField.setError(jsonError.getString("message"));
                                // As errors are processed in order, the last field error in the
                                // array keeps focus.
                                etField.requestFocus();
                                break;

                            case 1:
                            case 2:
                                // If the errors apply to any "New Password" field,
                                // notify the user of the error via the "New Password" field error
                                etField = findViewById(R.id.et_new_password);
                                etField.setError(jsonError.getString("message"));
                                etField.requestFocus();
                                break;

                            case 3:
                                // If the errors apply to any "Confirm New Password" field,
                                // notify the user of the error via the "Confirm New Password" field error
                                etField = findViewById(R.id.et_confirm_password);
                                etField.setError(jsonError.getString("message"));
                                etField.requestFocus();
                                break;

                            // Handle unexpected errors
                            default:
                                // Every entry with an unknown source shows the response's error as
                                // a toast, so a toast can appear several times.
                                result.displayErrorAsToast(this);
                        }
                    }
                } catch (JSONException e) {
                    // If the received errors does not match the expected format...
                    // Notify the user of the error via toast
                    result.displayErrorAsToast(this);
                }
                break;

            // Only 401 prompts a new login here. A 303 takes the default toast branch.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // Inform the user of the error and prompt them to log in again
                btnSubmit.setEnabled(true);
                Toast.makeText(this, getString(R.string.error_log_in), Toast.LENGTH_LONG).show();
                openLoginDialog();
                break;

            default:
                // Otherwise, display a toast containing the error message
                btnSubmit.setEnabled(true);
                result.displayErrorAsToast(this);
        }
    }
}
