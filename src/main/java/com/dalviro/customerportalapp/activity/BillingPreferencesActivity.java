package com.dalviro.customerportalapp.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.model.type.BillingPreference;
import com.dalviro.customerportalapp.net.http.FormType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.SubmitFormTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lists each non-prepay account with a paper/email/both choice. All choices are sent in one PATCH,
 * and the local AccountDetail records are updated as they are read.
 */
public class BillingPreferencesActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {
    // Task ID is arbitrary and used to determine which action to take for a
    // given SubmitFormTask response
    private static final int TASK_UPDATE_PREFERENCES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the appropriate content view layout
        int layout = getIntent().getIntExtra("layout", R.layout.activity_billing_preference_review);
        setContentView(layout);

        // Configure toolbar if present
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            //noinspection ConstantConditions
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set the cancel button listener, if applicable
        View cancelButton = findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(view -> finish());
        }

        // Get the container for the location entries
        ViewGroup layout_locations = findViewById(R.id.layout_locations);

        // Get the list of user accounts and iterate through each...
        LayoutInflater inflater = LayoutInflater.from(this);
        List<AccountDetail> accounts = User.getInstance().getAuthorizedUserAccountList();

        // Define a map of all locations whose billing preferences are to be modified
        // Each location is mapped to its RadioGroup view for later aggregation
        final Map<AccountDetail, RadioGroup> accountRadioGroups = new HashMap<>();
        for (AccountDetail account : accounts) {
            // Ignore prepay accounts
            if (!(account.isPrepay() || account.isExternalPrepay())) {
                // Add this location's entry to the layout
                View location = inflater.inflate(R.layout.billing_preference_location, layout_locations, false);
                ((TextView) location.findViewById(R.id.tv_address)).setText(account.getAddress1());
                ((TextView) location.findViewById(R.id.tv_account)).setText(
                        getString(R.string.format_account_short,
                                account.getLocation(), account.getCustomer()));

                // Select this location's current billing preference in its RadioGroup,
                // and add this account-RadioGroup pair to the list
                RadioGroup radioGroup = location.findViewById(R.id.radioGroup);
                // "billDeliveryPreferencesAllowBoth" defaults to true. When it is false, the
                // "both" option is hidden.
                SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
                radioGroup
                        .findViewById(R.id.rb_both)
                        .setVisibility(preferences.getBoolean("billDeliveryPreferencesAllowBoth", true) ?
                                View.VISIBLE : View.GONE);
                // A code with no matching case leaves the group unchecked. Confirm then stops on
                // that group until the user picks one.
                switch (BillingPreference.fromCode(account.getBillDeliveryPreference())) {
                    case PAPER_ONLY:
                        radioGroup.check(R.id.rb_paper);
                        break;
                    case EMAIL_ONLY:
                        radioGroup.check(R.id.rb_email);
                        break;
                    case PAPER_AND_EMAIL:
                        radioGroup.check(R.id.rb_both);
                        break;
                }
                accountRadioGroups.put(account, radioGroup);

                // Attach the location entry to the layout
                layout_locations.addView(location);
            }
        }

        // In the event that no accounts were eligible for modification...
        // Notify the user of the error and finish the Activity with the result of -1
        if (accountRadioGroups.isEmpty()) {
            Toast.makeText(this, R.string.error_no_accounts, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }

        // Configure the onClick method for the confirm button
        View confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(view -> {
            // The loader is shown before validation. Every early return in the loop has to hide it
            // again.
            showLoaderDialog(R.string.info_updating_prefs);

            // For each "location preference" of billing preference, append to a {@link StringBuilder}
            StringBuilder params = new StringBuilder();
            // Builds "location_customer_code" entries joined by ';'. For example, location 100 and
            // customer 2001 give "100_2001_<code>;". Entry order follows HashMap iteration, not
            // screen order.
            for (AccountDetail key : accountRadioGroups.keySet()) {
                RadioGroup radioGroup = Objects.requireNonNull(accountRadioGroups.get(key));

                // Append the location and customer number, each followed by an underscore
                params
                        .append(String.format("%s_%s_",
                                key.getLocation(),
                                key.getCustomer()));

                // Determine this location's selected preference and add it to the entry
                BillingPreference newPreference;
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.rb_paper) {
                    newPreference = BillingPreference.PAPER_ONLY;
                } else if (checkedId == R.id.rb_email) {
                    newPreference = BillingPreference.EMAIL_ONLY;
                } else if (checkedId == R.id.rb_both) {
                    newPreference = BillingPreference.PAPER_AND_EMAIL;
                } else {
                    // If no billing preference was selected, cancel the operation
                    hideLoaderDialog();
                    radioGroup.requestFocus();
                    Toast.makeText(this, R.string.error_select_billing_preference, Toast.LENGTH_LONG).show();
                    return;
                }

                // Update the billing preference for the local {@link AccountDetail} record
                key.setBillDeliveryPreference(newPreference.getCode());

                // Add the new preference to the parameters string
                params
                        .append(newPreference.getCode())
                        .append(";");
            }

            // Delete the trailing semicolon
            params.deleteCharAt(params.length() - 1);

            Map<String, String> data = new HashMap<>();
            data.put("accountBillPrefs", params.toString());

            new SubmitFormTask(HttpRequestMethod.PATCH,
                    getString(R.string.route_set_bill_delivery_preference,
                            User.getInstance().getId()))
                    .formData(data)
                    .asType(FormType.URL_ENCODED)
                    .listener(TASK_UPDATE_PREFERENCES, this)
                    .execute();
        });
    }

    @Override
    public void onTaskComplete(int taskId, HttpResponse result) {
        hideLoaderDialog();

        switch (taskId) {
            case TASK_UPDATE_PREFERENCES:
                // On success the result is RESULT_OK. Any failure falls through to the error
                // dialog below.
                if (result.getResponseStatus().isOK()) {
                    Toast.makeText(this, R.string.toast_prefs_updated, Toast.LENGTH_SHORT).show();

                    setResult(RESULT_OK);
                    finish();
                    break;
                }
                // Falls through to show the error when the update failed

            default:
                // R.string.error_generic is used by the dialog when the response has no usable
                // error text.
                result.displayErrorsAsDialog(this, R.string.error_generic);
        }
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Returning false leaves other menu items to default handling.
        return false;
    }
}
