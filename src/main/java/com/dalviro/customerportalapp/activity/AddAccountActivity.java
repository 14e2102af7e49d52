package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;
import com.dalviro.customerportalapp.text.NullableTextField;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for attaching another account to the signed-in user. It POSTs location, customer, SSN and
 * amount, then maps any per-field errors from the reply back onto the matching input.
 */
public class AddAccountActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    // Task ID identifies the request when its response arrives in onTaskComplete
    private static final int TASK_ADD_ACCOUNT = 1;

    /**
     * Assigned at the end of onCreate. The click listener reads them only when tapped, which is
     * after onCreate has returned, so the assignment can follow the listener setup.
     */
    private EditText etLocation, etCustomer, etSSN, etPrevStatement;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.et_location_number).requestFocus();

        // Add button click listener for the "Cancel" button
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());

        // Set button click listener for the "Add Account" button
        findViewById(R.id.btn_add_account).setOnClickListener(v -> {
            // Disabled until the answer, which enables it again, so no duplicate request is sent
            v.setEnabled(false);

            // Construct a parameters list for the Add Account request
            Map<String, String> params = new HashMap<>(4);
            // The four keys match the "source" values that onTaskComplete maps back to fields.
            // Renaming one here means renaming the matching case there.
            params.put("location", new NullableTextField(etLocation).getText());
            params.put("customer", new NullableTextField(etCustomer).getText());
            params.put("ssn", new NullableTextField(etSSN).getText());
            params.put("amount", new NullableTextField(etPrevStatement).getText());

            // Send the Add Account request
            new SubmitFormTask(HttpRequestMethod.POST,
                    getString(R.string.route_add_account, User.getInstance().getId()))
                    .asType(FormType.URL_ENCODED)
                    .formData(params)
                    .listener(TASK_ADD_ACCOUNT, this)
                    .execute();
        });

        // Set instance fields to the EditText views
        etLocation = findViewById(R.id.et_location_number);
        etCustomer = findViewById(R.id.et_customer_number);
        etSSN = findViewById(R.id.et_ssn);
        etPrevStatement = findViewById(R.id.et_prev_statement);
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse result) {
        // Runs on every response, whatever the task or status.
        findViewById(R.id.btn_add_account).setEnabled(true);
        switch (taskId) {
            case TASK_ADD_ACCOUNT:
                // Only the status code picks the branch. The body is read only for 400.
                switch (result.getResponseStatus().getCode()) {
                    // If an account was successfully added...
                    case HttpURLConnection.HTTP_OK:
                        // Display a confirmation toast and close this Activity
                        Toast.makeText(this, getString(R.string.toast_account_added), Toast.LENGTH_SHORT).show();
                        finish();
                        break;

                    // 400 carries an array of {source, message} errors. Errors for known fields go
                    // under that field, and all others go to a dialog.
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        // Create an error dialog builder
                        MaterialAlertDialogBuilder errorDialogBuilder = new MaterialAlertDialogBuilder(this);
                        errorDialogBuilder.setTitle(R.string.error_attaching_profile);
                        errorDialogBuilder.setPositiveButton(R.string.action_ok, null);

                        try {
                            // Get a list of errors from the response
                            JSONArray errors = result.getErrorsAsJsonArray();

                            // For each error...
                            JSONObject jsonError;
                            // Each field error calls requestFocus, so the last field error in the
                            // array ends up holding focus. Each error with an unknown source shows
                            // its own dialog, so several dialogs can stack.
                            for (int i = 0; i < errors.length(); i++) {
                                // Get the field the error applies to
                                jsonError = errors.getJSONObject(i);
                                String target = jsonError.getString("source");

                                // Determine the appropriate alert contents for the received error
                                int fieldIndex;
                                // The source name is first turned into an index, then the index
                                // into a view. Any source not listed gives -1 and lands in the
                                // dialog branch.
                                switch (target) {
                                    case "location":
                                        // If the error applies to the location field,
                                        // get the Location field view
                                        fieldIndex = 0;
                                        break;
                                    case "customer":
                                        // If the error applies to the customer field,
                                        // get the Customer field view
                                        fieldIndex = 1;
                                        break;
                                    case "ssn":
                                        // If the error applies to the socials field,
                                        // get the SSN(s) field view
                                        fieldIndex = 2;
                                        break;
                                    case "amount":
                                        // If the error applies to the amount field,
                                        // get the Previous Statement Amount field view
                                        fieldIndex = 3;
                                        break;
                                    default:
                                        fieldIndex = -1;
                                }

                                switch (fieldIndex) {
                                    case 0:
                                        // Get the Location field and show the error below it...
                                        TextInputEditText etLocation = findViewById(R.id.et_location_number);
                                        etLocation.setError(jsonError.getString("message"));
                                        etLocation.requestFocus();
                                        break;
                                    case 1:
                                        // Get the Customer field and show the error below it...
                                        TextInputEditText etCustomer = findViewById(R.id.et_customer_number);
                                        etCustomer.setError(jsonError.getString("message"));
                                        etCustomer.requestFocus();
                                        break;
                                    case 2:
                                        // Get the SSN field and show the error below it...
                                        TextInputEditText etSSN = findViewById(R.id.et_ssn);
                                        etSSN.setError(jsonError.getString("message"));
                                        etSSN.requestFocus();
                                        break;
                                    case 3:
                                        // Get the Previous Statement Amount field and show the error below it...
                                        TextInputEditText etPrevStatement = findViewById(R.id.et_prev_statement);
                                        etPrevStatement.setError(jsonError.getString("message"));
                                        etPrevStatement.requestFocus();

                                        break;
                                    default:
                                        // If the error does not apply to a specific field...
                                        errorDialogBuilder.setMessage(jsonError.getString("message"));
                                        AlertDialog errorDialog = errorDialogBuilder.create();
                                        errorDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            // If the received errors does not match the expected format...
                            // Notify the user of the error via alert dialog
                            errorDialogBuilder.setMessage(result.getErrorText());
                            // Errors handled before a malformed entry stay shown on their fields.
                            // This dialog then adds the raw error text.
                            AlertDialog errorDialog = errorDialogBuilder.create();
                            errorDialog.show();
                        }
                        break;

                    // Both 401 and 303 are treated as a lost session and reopen the login prompt.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        // Prompt the user to log in again
                        openLoginDialog();
                        break;

                    default:
                        // Any other status, including 5xx, is only shown as a toast.
                        result.displayErrorAsToast(this);
                }
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Leaves without setting a result.
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so all menu items count as handled, not just Up.
        return true;
    }
}
