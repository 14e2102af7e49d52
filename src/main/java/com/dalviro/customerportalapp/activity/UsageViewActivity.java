/*
 * Edits a usage-view query that arrives as a JSON string in the "fields" extra, with the
 * selectable service types in the "serviceTypes" JSON array and the "mdm" and "residential" flags.
 * onCreate fills three spinners and two date fields from that JSON, then wires date pickers and
 * spinner listeners that update the views and three Calendars captured by the lambdas. On Close,
 * the same JSON object gets the five edited keys and is returned as "fields" with RESULT_OK. Any
 * other keys it held pass back unchanged. A JSON error while loading, or the Back button, ends
 * with RESULT_CANCELED.
 */
package com.dalviro.customerportalapp.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.google.android.material.textfield.TextInputEditText;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageViewActivity extends AppCompatActivity {
    private static final String TAG = "LoginSettingsActivity";

    /**
     * Positions in the period spinner; INTERVAL exists only in the full list, not in the short
     * list used for cost.
     */
    private static final int MONTHLY = 0;
    private static final int DAILY = 1;
    private static final int INTERVAL = 2;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        JSONObject jsonObject;

        setContentView(R.layout.activity_usage_view);

        Spinner spPeriod = findViewById(R.id.sp_period);
        Spinner spServiceType = findViewById(R.id.sp_service_type);
        Spinner spDataType = findViewById(R.id.sp_data_type);

        TextInputEditText etStartDate = findViewById(R.id.et_start_date);
        TextInputEditText etEndDate = findViewById(R.id.et_end_date);

        View tvPeriod = findViewById(R.id.tv_period);

        // Without the extras, mdm defaults to false and residential to true. The period spinner
        // and its label are made visible only for mdm; otherwise the period is set to the first
        // position.
        boolean mdm = getIntent().getBooleanExtra("mdm", false);
        boolean residential = getIntent().getBooleanExtra("residential", true);

        if (mdm) {
            spPeriod.setVisibility(Spinner.VISIBLE);
            tvPeriod.setVisibility(Spinner.VISIBLE);
        } else {
            spPeriod.setSelection(MONTHLY);
        }

        try {
            String serviceTypesJsonStr = getIntent().getStringExtra("serviceTypes");

            JSONArray serviceTypesJson = new JSONArray(serviceTypesJsonStr);

            if (serviceTypesJson.length() == 0) {
                setResult(RESULT_CANCELED);
                finish();
            }

            // Build service types spinner list
            List<String> serviceTypes = new ArrayList<>();
            for (int i = 0; i < serviceTypesJson.length(); i++) {
                String serviceType = serviceTypesJson.getString(i);
                // Only the first character keeps its case, so "ELECTRIC" is shown as "Electric".
                serviceTypes.add(serviceType.charAt(0) + serviceType.substring(1).toLowerCase());
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, serviceTypes);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spServiceType.setAdapter(dataAdapter);

            String fields = getIntent().getStringExtra("fields");

            Objects.requireNonNull(fields);

            jsonObject = new JSONObject(fields);

            // setByValue compares case-insensitively, so the stored "ELECTRIC" selects the shown
            // "Electric"; a value with no match selects position 0.
            setByValue(spServiceType, jsonObject.getString("serviceType"));
            setByValue(spDataType, jsonObject.getString("action"));

            if (mdm) {
                // substring(3) drops the "get" prefix, so "getDaily" becomes "Daily"; the Close
                // handler adds the prefix back.
                setByValue(spPeriod, jsonObject.getString("interval").substring(3));
            }

            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault());

            // java.sql.Date.valueOf reads the stored ISO yyyy-mm-dd form; the fields show it in
            // the friendly display format.
            etStartDate.setText(sdf.format(Date.valueOf(jsonObject.getString("startDate"))));
            etEndDate.setText(sdf.format(Date.valueOf(jsonObject.getString("endDate"))));
        } catch (JSONException e) {
            Log.w(TAG, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // These Calendars hold the current selection for the dialogs and the Close handler.
        // maxEndDate is the moment the screen was created, which is the latest end date the picker
        // offers.
        final Calendar maxEndDate, startDate, endDate;

        maxEndDate = Calendar.getInstance();
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        // optString is enough here because getString already read both keys inside the try.
        startDate.setTime(Date.valueOf(jsonObject.optString("startDate")));
        endDate.setTime(Date.valueOf(jsonObject.optString("endDate")));

        etStartDate.setOnClickListener((v) -> {
            final DatePickerDialog startDp = new DatePickerDialog(this, R.style.AppTheme_Dialog_Alert, (view, year, month, dayOfMonth) -> {
                startDate.set(year, month, dayOfMonth);
                etStartDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(startDate.getTimeInMillis()));
            }, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

            startDp.setTitle(R.string.title_select_start_date);
            // The start picker stops at the chosen end date, and the end picker spans from the
            // chosen start to maxEndDate. Dates picked through the dialogs therefore keep start ≤
            // end ≤ maxEndDate.
            startDp.getDatePicker().setMaxDate(endDate.getTimeInMillis());
            startDp.show();
        });

        etEndDate.setOnClickListener((v) -> {
            final DatePickerDialog endDp = new DatePickerDialog(this, R.style.AppTheme_Dialog_Alert, (view, year, month, dayOfMonth) -> {
                endDate.set(year, month, dayOfMonth);
                etEndDate.setText(new SimpleDateFormat(getString(R.string.format_date_friendly), Locale.getDefault()).format(endDate.getTimeInMillis()));
            }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));

            endDp.setTitle(R.string.title_select_end_date);
            DatePicker dp = endDp.getDatePicker();
            dp.setMinDate(startDate.getTimeInMillis());
            dp.setMaxDate(maxEndDate.getTimeInMillis());
            endDp.show();
        });

        // Changing the data type rebuilds the period list; the position is read before setAdapter
        // replaces the list and is then reapplied.
        spDataType.setOnItemSelectedListener(getOnActionChangedListener(spPeriod, spDataType));

        // Only non-residential mdm accounts get a per-service-type action list.
        if (!residential && mdm) {
            spServiceType.setOnItemSelectedListener(getOnServiceTypeChangeListener(spServiceType, spDataType, jsonObject.optString("action")));
        }

        Button closeBtn = findViewById(R.id.btn_close);
        closeBtn.setOnClickListener((v) -> {
            Intent returnIntent = new Intent();

            try {
                // Each value is written in the same form it was read in: "get" prefix, uppercased
                // service type, ISO dates, in any device locale. Any failure returns
                // RESULT_CANCELED, and finish() always runs.
                jsonObject.put("interval", "get" + spPeriod.getSelectedItem().toString());
                jsonObject.put("serviceType", spServiceType.getSelectedItem().toString().toUpperCase(Locale.ROOT));
                jsonObject.put("action", spDataType.getSelectedItem().toString());
                jsonObject.put("startDate", new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(startDate.getTimeInMillis()));
                jsonObject.put("endDate", new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(endDate.getTimeInMillis()));

                returnIntent.putExtra("fields", jsonObject.toString());
                setResult(RESULT_OK, returnIntent);
            } catch (Exception e) {
                setResult(RESULT_CANCELED, returnIntent);
            } finally {
                finish();
            }
        });
    }

    private AdapterView.OnItemSelectedListener getOnActionChangedListener(Spinner spPeriod, Spinner spDataType) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pos = spPeriod.getSelectedItemPosition();
                String type = spDataType.getSelectedItem().toString();
                // Cost uses the short period list without Interval; a selected Interval (position
                // 2) moves to Daily (position 1).
                if (type.equalsIgnoreCase("COST")) {
                    if (pos == UsageViewActivity.INTERVAL) {
                        pos = UsageViewActivity.DAILY;
                    }

                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(UsageViewActivity.this, R.array.usage_interval_short, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spPeriod.setAdapter(adapter);
                } else {
                    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(UsageViewActivity.this, R.array.usage_interval, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spPeriod.setAdapter(adapter);
                }
                spPeriod.setSelection(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spDataType.setSelection(MONTHLY);
            }
        };
    }

    private AdapterView.OnItemSelectedListener getOnServiceTypeChangeListener(Spinner spServiceType, Spinner spDataType, String startingAction) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String type = spDataType.getSelectedItem().toString().toUpperCase(Locale.ROOT);
                List<String> serviceTypeActions = new ArrayList<>(2);

                // Cost and Consumption are always offered; GAS adds ROC, ELECTRIC adds Demand, and
                // any other type gets only the two.
                serviceTypeActions.add("Cost");
                serviceTypeActions.add("Consumption");

                switch (spServiceType.getSelectedItem().toString().toUpperCase(Locale.ROOT)) {
                    case "GAS":
                        serviceTypeActions.add("ROC");
                        break;
                    case "ELECTRIC":
                        serviceTypeActions.add("Demand");
                        break;
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(UsageViewActivity.this, android.R.layout.simple_spinner_item, serviceTypeActions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spDataType.setAdapter(adapter);
                // This reselects the action that was loaded, not the current one. If it is missing
                // from the new list, e.g. "Demand" after switching to Gas, position 0, Cost, is
                // chosen.
                setByValue(spDataType, startingAction);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                spDataType.setSelection(MONTHLY);
            }
        };
    }

    @Override
    public final void onBackPressed() {
        // Cancelling on Back means the caller gets no "fields" extra, so a caller that reads
        // fields only on RESULT_OK keeps its own query.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Selects the first item whose toString equals value, ignoring case; if no item matches,
     * position 0 is selected.
     */
    private void setByValue(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                spinner.setSelection(i);
                return;
            }
        }
        spinner.setSelection(0);
    }
}
