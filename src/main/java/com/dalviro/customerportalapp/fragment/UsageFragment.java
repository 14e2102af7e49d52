/*
 * Shows usage charts drawn by a local web page in a WebView, with the Java side fetching settings
 * and data for it. getData fetches the chart settings. onTaskComplete then loads usage.html and,
 * once the page finishes loading, builds the shared query in fields and calls Usage.init and then
 * Usage.refresh. The page calls back through the JavaScript interface: getFields for the query,
 * getUsageData to fetch one chart's data and pass it back, and toggleLoading and toggleNoDataText
 * for overlays. The tab bar switches fields between aggregate and compare. The settings screen,
 * started from the floating button, returns a replacement query through settingsLauncher.
 */
package com.dalviro.customerportalapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.UsageViewActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.type.UsageType;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageFragment extends DefaultFragment {

    private static final String TAG = "UsageFragment";
    private static final int TASK_GET_USAGE_SETTINGS = 1;
    /**
     * Tab positions in the button bar: the first tab aggregates, the second compares.
     */
    private static final int AGGREGATE = 0;
    private static final int COMPARE = 1;

    private WebView webView;
    private TabLayout buttonBar;
    private View fabUsageSettings, tvNoUsage;
    private ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * The current chart query, shared by the tab listener, the settings result, the floating
     * button and the JavaScript bridge; it stays null until the settings reply is handled.
     */
    private JSONObject fields;
    /**
     * Kept so the settings screen can offer the same service types the server returned.
     */
    private JSONArray serviceTypes;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_usage, container, false);

        setTitle(R.string.title_usage);

        webView = layout.findViewById(R.id.webview);
        buttonBar = layout.findViewById(R.id.button_bar);
        fabUsageSettings = layout.findViewById(R.id.fab_usage_settings);
        tvNoUsage = layout.findViewById(R.id.tv_no_usage);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // The page reaches this fragment's @JavascriptInterface methods through a global object
        // named by TAG, "UsageFragment".
        webView.addJavascriptInterface(this, TAG);
        settingsLauncher = registerSettingsLauncher();
        buttonBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Before the settings load, or with no service types, there is no query to change.
                if (fields == null) {
                    return;
                }
                try {
                    // Each tab changes both the stored query and the chart, so a later refresh
                    // keeps the chosen mode.
                    if (tab.getPosition() == AGGREGATE) {
                        fields.put("aggregate", "true");
                        webView.evaluateJavascript("Usage.showAggregate()", null);
                    } else {
                        fields.put("aggregate", "false");
                        webView.evaluateJavascript("Usage.showCompare()", null);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        getData();

        return layout;
    }

    private ActivityResultLauncher<Intent> registerSettingsLauncher() {
        // A RESULT_OK reply with data replaces the query with the returned JSON and redraws the
        // chart; a cancelled reply changes nothing.
        return registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            try {
                Intent data = result.getData();
                if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                    // If the extra is missing, the previous fields are kept, but the action
                    // check and refresh still run.
                    String fieldsJson = data.getStringExtra("fields");
                    if (fieldsJson != null) {
                        this.fields = new JSONObject(fieldsJson);
                        Log.d(TAG, fieldsJson);
                    }
                    // A "Cost" action hides the aggregate and compare tabs; any other action shows
                    // them.
                    if (this.fields.getString("action").equals("Cost")) {
                        buttonBar.setVisibility(View.GONE);
                    } else {
                        buttonBar.setVisibility(View.VISIBLE);
                    }
                    webView.evaluateJavascript("Usage.refresh()", null);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException getting fields", e);
            }
        });
    }

    /**
     * The reply is handled in onTaskComplete under TASK_GET_USAGE_SETTINGS.
     */
    @Override
    protected final void getData() {
        // Retrieve chart settings
        new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_usage_settings, User.getInstance().getAccountName()))
                .listener(TASK_GET_USAGE_SETTINGS, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(final int taskId, final HttpResponse httpResponse) {
        if (isAdded()) {
            if (taskId == TASK_GET_USAGE_SETTINGS) {
                // The client is set before loadUrl, so the settings are applied only after the
                // page, and its Usage object, has loaded.
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        try {
                            hideMenuLoader();
                            final JSONObject bodyAsJsonObject = httpResponse.getBodyAsJsonObject();
                            final JSONObject settings = bodyAsJsonObject.getJSONObject("settings");
                            final String chartInitialDisplay = settings.optString("chartInitialDisplay");
                            final boolean mdm = bodyAsJsonObject.optBoolean("mdm");
                            final boolean residential = bodyAsJsonObject.optBoolean("residential");
                            serviceTypes = bodyAsJsonObject.getJSONArray("serviceTypes");
                            // With no service types there is nothing to chart: the settings button
                            // is hidden, the loading overlay is cleared and the no-usage text is
                            // shown, and fields stays null.
                            if (serviceTypes.length() == 0) {
                                fabUsageSettings.setVisibility(View.GONE);
                                toggleLoading(false);
                                tvNoUsage.setVisibility(View.VISIBLE);
                                return;
                            } else {
                                fabUsageSettings.setVisibility(View.VISIBLE);
                            }
                            // A fresh query is built from the server settings each time the page
                            // finishes loading.
                            fields = new JSONObject();
                            Calendar calendar = Calendar.getInstance();
                            String endDate = new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(calendar.getTime());
                            // The window ends today and starts 30 days earlier for mdm (daily
                            // points) or 180 days earlier otherwise (monthly points). Calendar
                            // handles month and year rollover. Locale.US keeps the digits the
                            // server reads, whatever the device's locale.
                            calendar.add(Calendar.DATE, mdm ? -30 : -180);
                            String startDate = new SimpleDateFormat(getString(R.string.format_iso_date), Locale.US).format(calendar.getTime());
                            fields.put("startDate", startDate);
                            fields.put("endDate", endDate);
                            // These interval names are what getUsageData upper-cases into
                            // UsageInterval constants, so GETDAILY and GETMONTHLY would have to
                            // exist there too.
                            fields.put("interval", mdm ? "getDaily" : "getMonthly");
                            fields.put("aggregate", "true");
                            fields.put("action", chartInitialDisplay);
                            // The first service type the server returned is charted by default.
                            fields.put("serviceType", serviceTypes.get(0));
                            if (chartInitialDisplay.equals("Cost")) {
                                buttonBar.setVisibility(View.GONE);
                            } else {
                                buttonBar.setVisibility(View.VISIBLE);
                            }
                            // The settings screen gets the current query as a JSON string, plus
                            // the service types and flags; its answer arrives in settingsLauncher.
                            fabUsageSettings.setOnClickListener(v -> {
                                final Intent intent = new Intent(getActivity(), UsageViewActivity.class);
                                intent.putExtra("fields", fields.toString());
                                intent.putExtra("serviceTypes", serviceTypes.toString());
                                intent.putExtra("mdm", mdm);
                                intent.putExtra("residential", residential);
                                settingsLauncher.launch(intent);
                            });
                            // JSONObject.quote turns the body into a JavaScript string literal,
                            // for example {"a":1} becomes "{\"a\":1}", which JSON.parse reads back
                            // as an object. Usage.refresh runs in the callback, so only after
                            // Usage.init has finished.
                            webView.evaluateJavascript(String.format(Locale.getDefault(), "Usage.init(JSON.parse(%s))", JSONObject.quote(bodyAsJsonObject.toString())), result -> webView.evaluateJavascript("Usage.refresh()", null));
                        } catch (JSONException jsonException) {
                            Log.w(TAG, jsonException);
                            showRetry();
                        }
                    }
                });
                // The page is a bundled asset; onPageFinished above continues the flow once it has
                // loaded.
                webView.loadUrl("file:///android_asset/usage.html");
            }
        }
    }

    /**
     * Called by the page, on the WebView's JavaScript bridge thread, to fetch one chart's data for
     * the current query. The reply is sent back to the named chart provider for the given chart
     * type.
     */
    @JavascriptInterface
    public void getUsageData(String chartType, String interval, final String chartProviderName) {
        // The service type and date window come from fields; optString gives an empty string for
        // any missing key.
        final String serviceType = fields.optString("serviceType");
        final String startDate = fields.optString("startDate");
        final String endDate = fields.optString("endDate");
        // Both names are upper-cased in Locale.ROOT and must match the enum constants exactly:
        // "daily" becomes DAILY in any device locale, and an unknown name throws
        // IllegalArgumentException.
        new HttpTask(HttpRequestMethod.GET,
                getUsageUrl(
                        UsageType.valueOf(chartType.toUpperCase(Locale.ROOT)),
                        UsageInterval.valueOf(interval.toUpperCase(Locale.ROOT)),
                        serviceType,
                        startDate,
                        endDate))
                .listener(0, (taskId, response) -> {
                    try {
                        final String dataAsJSONArray = response.getBodyAsJsonArray().toString();
                        // Each value is quoted as a JavaScript string; the data is parsed back
                        // into an array before showData receives it.
                        webView.evaluateJavascript(
                                String.format(Locale.getDefault(), "Usage.getChartProvider(%s).showData(JSON.parse(%s),%s)",
                                        JSONObject.quote(chartType),
                                        JSONObject.quote(dataAsJSONArray),
                                        JSONObject.quote(chartProviderName)), null);
                    } catch (JSONException jsonException) {
                        Log.w(TAG, jsonException);
                    }
                })
                .execute();
    }

    /**
     * The route resource is formatted with the account name, then the service type for CONSUMPTION
     * and COST only, then the start and end dates.
     */
    private String getUsageUrl(UsageType chartType, UsageInterval interval, String serviceType, String startDate, String endDate) {
        int urlResourceId = getUsageUrlResourceId(chartType, interval);
        switch (chartType) {
            case CONSUMPTION:
            case COST:
                return getString(urlResourceId, User.getInstance().getAccountName(), serviceType, startDate, endDate);
            case DEMAND:
            case ROC:
                return getString(urlResourceId, User.getInstance().getAccountName(), startDate, endDate);
            default:
                // Any chart type other than the four handled here stops the request with a
                // NullPointerException.
                throw new NullPointerException("Usage URL Not Found");
        }
    }

    private int getUsageUrlResourceId(UsageType chartType, UsageInterval interval) {
        // COST has no interval route: as on the chart settings screen, it falls back to daily.
        switch (chartType) {
            case CONSUMPTION:
                switch (interval) {
                    case INTERVAL:
                        return R.string.route_interval_usage;
                    case DAILY:
                        return R.string.route_daily_usage;
                    case MONTHLY:
                        return R.string.route_monthly_usage;
                }
            case COST:
                switch (interval) {
                    case INTERVAL:
                    case DAILY:
                        return R.string.route_daily_cost;
                    case MONTHLY:
                        return R.string.route_monthly_cost;
                }
            case DEMAND:
                switch (interval) {
                    case INTERVAL:
                        return R.string.route_interval_demand;
                    case DAILY:
                        return R.string.route_daily_demand;
                    case MONTHLY:
                        return R.string.route_monthly_demand;
                }
            case ROC:
                switch (interval) {
                    case INTERVAL:
                        return R.string.route_interval_roc;
                    case DAILY:
                        return R.string.route_daily_roc;
                    case MONTHLY:
                        return R.string.route_monthly_roc;
                }
        }
        // Reached when no route matches the chart type and interval.
        throw new NullPointerException("Usage URL Not Found");
    }

    @JavascriptInterface
    public String getFields() {
        return fields.toString();
    }

    @JavascriptInterface
    public void toggleLoading(boolean isLoading) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                View progressView = getActivity().findViewById(R.id.progress);
                if (isLoading) {
                    webView.setAlpha(.4f);
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    webView.setAlpha(1);
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    @JavascriptInterface
    public void toggleNoDataText(boolean show) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The no-data text and the progress view are looked up in the host activity, not
                // in this fragment's layout.
                View textView = getActivity().findViewById(R.id.tv_no_data);
                if (show) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
