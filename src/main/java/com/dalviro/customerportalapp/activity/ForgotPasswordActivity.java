/*
 * Sends a password-reset request for the email the user types and closes once the server accepts
 * it. The reset button needs the field filled and accepted by EmailValidator. It then swaps itself
 * for a progress bar and posts the email as JSON through HttpTask. onTaskComplete either shows a
 * success toast and finishes, or restores the button and puts the server's message on the email
 * field as an error.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.dalviro.customerportalapp.text.validator.EmailValidator;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to display the dialog for a "forgot password" request.
 */
public class ForgotPasswordActivity extends AppCompatActivity
        implements AsyncTaskListener<HttpResponse> {
    private static final String TAG = "ForgotPasswordActivity";
    private static final int TASK_RESET_PASSWORD = 1;
    private Button btnResetPassword;
    private TextInputEditText etEmail;
    private ProgressBar progressBar;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        btnResetPassword = findViewById(R.id.btn_reset_password);
        etEmail = findViewById(R.id.tv_twitter);
        progressBar = findViewById(R.id.progress_bar);
        Button btnCancel = findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(v -> finish()); // Cancel button should just close the activity

        // A blank field makes RequiredTextField throw NullPointerException, caught below, so
        // nothing is sent in that case.
        btnResetPassword.setOnClickListener(v -> {
            try {
                JSONObject data = new JSONObject();
                String email = new RequiredTextField(etEmail).getText();
                if (new EmailValidator().isValid(email)) {
                    // Hiding and disabling the button keeps a second request from starting while
                    // the first is pending; onTaskComplete restores it on failure.
                    btnResetPassword.setEnabled(false);
                    btnResetPassword.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    data.put("email", email);
                    // org.json removes a key when put is given null, so the body carries only the
                    // email.
                    data.put("password", null);

                    new HttpTask(HttpRequestMethod.POST, getString(R.string.route_forgot_password))
                            .jsonData(data)
                            .listener(TASK_RESET_PASSWORD, this)
                            .execute();
                } else {
                    // Invalid email
                    etEmail.setError(getString(R.string.error_invalid_email));
                    etEmail.requestFocus();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating password reset data", e);
            } catch (NullPointerException e) {
                Log.d(TAG, "Email was null");
            }
        });
    }

    @Override
    public final void onTaskComplete(int taskCode, HttpResponse httpResponse) {
        // Only the reply to the reset task is handled.
        if (taskCode == TASK_RESET_PASSWORD) {
            // Handle response from reset request
            if (httpResponse.getResponseStatus().isOK()) {
                Toast.makeText(this,
                        getString(R.string.toast_password_reset_sent),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Brings the button back and hides the progress bar so the user can correct the
                // email and retry.
                btnResetPassword.setVisibility(View.VISIBLE);
                btnResetPassword.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                etEmail.requestFocus();
                try {
                    // The error text is first parsed as a JSON object and its message is shown; if
                    // parsing fails, the whole error text goes on the field instead.
                    JSONObject jsonError = new JSONObject(httpResponse.getErrorText());
                    etEmail.setError(jsonError.getString("message"));
                } catch (JSONException e) {
                    etEmail.setError(httpResponse.getErrorText());
                }
            }
        }
    }
}
