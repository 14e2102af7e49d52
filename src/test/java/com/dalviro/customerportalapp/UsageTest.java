/*
 * Drives the usage screen, whose chart is an asset web page. The test acts for the page: it
 * triggers onPageFinished, answers its JavaScript callback and calls the fragment's getUsageData
 * as the page's refresh would. UsageFragment.getFields gives the query as a JSON string, read
 * before and after the tabs and the chart settings screen change it. refresh and chart decode the
 * showData calls the fragment evaluates back into the page, so the points can be checked.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.UsageViewActivity;
import com.dalviro.customerportalapp.fragment.UsageFragment;
import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * The usage page gets the server's settings and chart points; the tabs switch between
     * aggregate and compare; the chart settings screen changes the query. The device's locale
     * changes none of what reaches the portal.
     */
    @Test
    public void usageChartsGetTheServersPoints() throws Exception {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_usage);
        UsageFragment usage = (UsageFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WebView webView = main.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/usage.html", page.getLastLoadedUrl());
        TabLayout tabs = main.findViewById(R.id.button_bar);
        // Tabs tapped before the settings are in change nothing yet.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();

        // The page loads; its init answers, and the fragment asks for a refresh.
        Locale device = Locale.getDefault();
        // onPageFinished runs under an Arabic locale and the rest under a Turkish one, whose
        // digits and letter case differ from English. The service names, ISO dates and values
        // below must still come through unchanged.
        Locale.setDefault(new Locale("ar", "EG"));
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        Locale.setDefault(new Locale("tr", "TR"));
        assertTrue(page.getLastEvaluatedJavascript().startsWith("Usage.init(JSON.parse("));
        assertTrue(page.getLastEvaluatedJavascript().contains("WATER"));
        // Answering the init call with a null result is what leads the fragment to ask the page
        // for a refresh.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals("Usage.refresh()", page.getLastEvaluatedJavascript());

        JSONObject fields = new JSONObject(usage.getFields());
        assertEquals("ELECTRIC", fields.getString("serviceType"));
        JSONArray points = refresh(usage, page, "Consumption", "aggregate");
        assertEquals(fields.getString("startDate"), points.getJSONObject(0).getString("date"));
        // The aggregate points run from the query's start date to yesterday.
        assertEquals(LocalDate.now().minusDays(1).toString(), points.getJSONObject(points.length() - 1).getString("date"));
        assertTrue(points.getJSONObject(0).getDouble("value") > 0);
        // Restores the device's locale before the tabs and settings are exercised.
        Locale.setDefault(device);

        tabs.getTabAt(1).select();
        assertEquals("Usage.showCompare()", page.getLastEvaluatedJavascript());
        // The compare tab sets aggregate to the string false and the aggregate tab sets it back to
        // true. Each tab also calls the page's matching show function.
        assertEquals("false", new JSONObject(usage.getFields()).getString("aggregate"));
        tabs.getTabAt(0).select();
        assertEquals("Usage.showAggregate()", page.getLastEvaluatedJavascript());
        assertEquals("true", new JSONObject(usage.getFields()).getString("aggregate"));

        // Chart settings: water cost.
        Screens.click(main, R.id.fab_usage_settings);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The settings screen is started for a result, so it is opened with the request's intent,
        // and its result is fed back to main by hand.
        UsageViewActivity settings = Screens.open(UsageViewActivity.class, request.intent);
        ((Spinner) settings.findViewById(R.id.sp_service_type)).setSelection(1);
        // Each spinner change is settled before the next; the asserts below show these picks as
        // water and cost.
        Host.settle();
        ((Spinner) settings.findViewById(R.id.sp_data_type)).setSelection(0);
        Host.settle();
        Screens.click(settings, R.id.btn_close);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        Host.settle();
        assertEquals("Usage.refresh()", page.getLastEvaluatedJavascript());
        // After the settings come back, the page refreshes and the aggregate and compare tabs are
        // hidden for this query.
        assertEquals(View.GONE, tabs.getVisibility());
        fields = new JSONObject(usage.getFields());
        assertEquals("WATER", fields.getString("serviceType"));
        // getDaily is the interval name; refresh drops its first three characters, so the page
        // asks for Daily.
        assertEquals("getDaily", fields.getString("interval"));
        assertTrue(refresh(usage, page, "Cost", "aggregate").length() > 0);
        // Cost has no interval points: as on the settings screen, it shows the daily ones.
        assertTrue(chart(usage, page, "Cost", "Interval", "aggregate").length() > 0);
    }

    /** What the page's refresh does: ask for the data, and read what the fragment hands back. */
    private static JSONArray refresh(UsageFragment usage, ShadowWebView page, String action, String provider) throws Exception {
        // Checks the query's action, then asks for its interval with the first three characters
        // cut off: getDaily becomes Daily.
        JSONObject fields = new JSONObject(usage.getFields());
        assertEquals(action, fields.getString("action"));
        return chart(usage, page, action, fields.getString("interval").substring(3), provider);
    }

    /** The points the fragment hands back when the page asks for this chart and interval. */
    private static JSONArray chart(UsageFragment usage, ShadowWebView page, String action, String interval, String provider) throws Exception {
        usage.getUsageData(action, interval, provider);
        // Settling lets the fragment's data request finish and its answer be evaluated in the
        // page.
        Host.settle();
        String js = page.getLastEvaluatedJavascript();
        String call = "Usage.getChartProvider(\"" + action + "\").showData(JSON.parse(";
        assertTrue(js, js.startsWith(call) && js.endsWith(",\"" + provider + "\")"));
        // The text between the call prefix and the last ), is a JSON string literal. JSONTokener
        // decodes it to the inner JSON text, which is then parsed as the array of points.
        String literal = js.substring(call.length(), js.lastIndexOf("),"));
        return new JSONArray((String) new JSONTokener(literal).nextValue());
    }
}
