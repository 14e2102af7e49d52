/*
 * Asks for the current password twice and posts both values to the deactivate route for the
 * signed-in user; Cancel just closes the screen. The button handler reads the fields through
 * RequiredTextField, which stops the submit by throwing NullPointerException when a field is
 * empty, and sends them as a URL-encoded form through SubmitFormTask. onTaskComplete branches on
 * the status code. Success logs out, clears User and the session preferences and restarts at
 * LoginActivity. A 400 places per-field errors from the response, 401 or 303 opens the login
 * dialog, and any other status shows a toast.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.RequiredTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to display the dialog for deactivating a user's profile
 */
public class DeactivateProfileActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    /**
     * Cut to 23 characters, the longest Log tag that older Android versions accept.
     */
    private static final String TAG = "DeactivateProfileActivi";
    private static final int TASK_DEACTIVATE_PROFILE = 1;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deactivate_profile);
        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; when it is present the up arrow is enabled, and a
        // missing action bar throws.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> finish()); // Cancel button should just close the activity

        Button btnDeactivateProfile = findViewById(R.id.btn_deactivate_profile);
        btnDeactivateProfile.setOnClickListener(view -> {
            // Disabled until the answer, so a second tap sends no second request. A blank field
            // and every failure enable it again.
            view.setEnabled(false);
            try {
                // Fail fast; both fields must have values
                RequiredTextField currentPassword = RequiredTextField.from(this, R.id.et_current_password);
                RequiredTextField confirmPassword = RequiredTextField.from(this, R.id.et_confirm_password);

                // These keys are the field names the server expects, and the same names come back
                // as error sources handled in onTaskComplete.
                Map<String, String> formData = new HashMap<>(2);
                formData.put("deactivationPassword", currentPassword.getText());
                formData.put("deactivationPasswordConfirmation", confirmPassword.getText());

                // The user's id is filled into the route string, and the reply arrives in
                // onTaskComplete.
                new SubmitFormTask(HttpRequestMethod.POST,
                        getString(R.string.route_deactivate, User.getInstance().getId()))
                        .asType(FormType.URL_ENCODED)
                        .formData(formData)
                        .listener(TASK_DEACTIVATE_PROFILE, this)
                        .execute();
            } catch (NullPointerException e) {
                // Required text fields will throw this exception to cancel early
                Button deactivateBtn = this.findViewById(R.id.btn_deactivate_profile);
                deactivateBtn.setEnabled(true);
                Log.d(TAG, "Missing Required Text");
            }

        });
    }

    @Override
    public final void onTaskComplete(int taskCode, HttpResponse httpResponse) {
        // Handle response
        switch (httpResponse.getResponseStatus().getCode()) {
            // Logout is sent with no listener, so its reply is never read; the local User and the
            // "session" preferences are cleared whatever it returns.
            case HttpURLConnection.HTTP_OK: {
                // Successfully deactivated profile
                HttpTask logoutTask = new HttpTask(HttpRequestMethod.GET, getString(R.string.route_logout));
                logoutTask.execute();
                User.clear();

                SharedPreferences sharedPref =
                        this.getSharedPreferences("session", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.clear();
                editor.apply();

                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK starts LoginActivity in a fresh task, and
                // finishAffinity closes this activity and the ones below it in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                finishAffinity();

                Toast.makeText(this, R.string.toast_profile_deactivated, Toast.LENGTH_LONG).show();
                break;
            }
            // Re-enables the button so the user can correct the fields and submit again.
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                // Deactivation request was invalid
                Button deactivateBtn = this.findViewById(R.id.btn_deactivate_profile);
                deactivateBtn.setEnabled(true);

                TextInputEditText etCurrPassword = findViewById(R.id.et_current_password);
                TextInputEditText etPasswordConfirmation = findViewById(R.id.et_confirm_password);
                MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
                alert.setTitle(R.string.error_deactivating_profile);
                alert.setPositiveButton(R.string.action_ok, null);

                // Each error's source picks a target. The two password sources get an inline error
                // and focus, so the last such entry ends up focused. Any other source sets the
                // dialog message and shows it once for each such entry.
                try {
                    JSONArray jsonArray = httpResponse.getErrorsAsJsonArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject errorObj = jsonArray.getJSONObject(i);
                        switch (errorObj.getString("source")) {
                            case "deactivationPassword":
                                etCurrPassword.setError(errorObj.getString("message"));
                                etCurrPassword.requestFocus();
                                break;
                            case "deactivationPasswordConfirmation":
                                etPasswordConfirmation.setError(errorObj.getString("message"));
                                etPasswordConfirmation.requestFocus();
                                break;
                            default:
                                alert.setMessage(errorObj.getString("message"));
                                alert.create().show();
                        }
                    }
                } catch (JSONException e) {
                    alert.setMessage(httpResponse.getErrorText());
                    alert.create().show();
                }
                break;
            }
            // A 401 and a 303 are both handled by opening the login dialog through
            // openLoginDialog.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_SEE_OTHER:
                openLoginDialog();
                break;
            default:
                // Other error
                Button deactivateBtn = this.findViewById(R.id.btn_deactivate_profile);
                deactivateBtn.setEnabled(true);
                httpResponse.displayErrorAsToast(this);
        }
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so the selection is always reported as handled; only home
        // closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
