/*
 * Robolectric tests of the dashboard that drive real screens against the portal server. Each test
 * signs in through Screens, reads texts and visibilities from MainActivity, and checks the intents
 * it starts through the application shadow. Values that other tests cannot change are asserted as
 * literals. Values that payment tests can change are fetched live with homeState, and the expected
 * text is derived from them. Host.install runs before each test, and pick walks the account picker
 * through SyncActivity back to MainActivity.
 */
package com.dalviro.customerportalapp;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.LocationActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Host.install must run before every test, not once per class: Robolectric resets the
     * AsyncTask executor after each test, and the app's singletons and cookies must start empty.
     */
    @Before
    public void setUp() {
        Host.install();
    }

    /** The first screen after sign-in shows the account and opens payment, autopay and statement. */
    @Test
    public void dashboardShowsTheAccountAndOpensItsScreens() throws Exception {
        // With SINGLE, sign-in returns MainActivity directly; the MULTI account in the next test
        // passes through the account picker first.
        MainActivity main = Screens.signIn(Screens.SINGLE);
        // Payment tests may add or cancel payments: the payment texts follow what the server says now.
        JSONObject home = homeState();
        // Expected dates are computed from today. The statement is taken as issued twelve days ago
        // and due 21 days after issue, so the due date shown is nine days from today.
        LocalDate issued = LocalDate.now().minusDays(12);
        assertEquals("160.55", Screens.text(main, R.id.tv_balance));
        assertEquals(issued.plusDays(21).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                Screens.text(main, R.id.tv_payment_due_date));
        assertEquals("$160.55", Screens.text(main, R.id.tv_statement_balance));
        int count = home.getInt("scheduledPaymentCount");
        double total = home.getDouble("scheduledPaymentTotal");
        // Chooses the expected sentence by count: 0 gives the fixed text, 1 names the amount and
        // the server's date, and more gives count and total. For example, count 2 and total 80.5
        // give "2 payments totaling $80.50 are scheduled." Locale.US keeps the decimal point
        // whatever the device locale.
        assertEquals(count == 0 ? "No payments scheduled"
                        : count == 1 ? String.format(Locale.US, "A payment of $%.2f is scheduled for %s.", total, home.getString("scheduledPaymentDate"))
                        : String.format(Locale.US, "%d payments totaling $%.2f are scheduled.", count, total),
                Screens.text(main, R.id.tv_scheduled_payments));
        // The pending line must be visible exactly when the processing total is positive. Its
        // amount uses grouping, so 1234.5 shows as "Pending payments: $1,234.50".
        double pending = home.getDouble("processingPaymentTotal");
        assertEquals(pending > 0, main.findViewById(R.id.tv_pending_payments).getVisibility() == View.VISIBLE);
        if (pending > 0) {
            assertEquals(String.format(Locale.US, "Pending payments: $%,.2f", pending), Screens.text(main, R.id.tv_pending_payments));
        }
        // This account shows no deposit amount, unlike the budget account checked in the next
        // test.
        assertEquals(View.GONE, main.findViewById(R.id.tv_deposit_balance_amount).getVisibility());

        // started() pops the oldest recorded start, so each check reads the intent of the click
        // just before it; reordering clicks and checks would mismatch them.
        Screens.click(main, R.id.btn_make_payment);
        assertEquals(PaymentActivity.class.getName(), started().getComponent().getClassName());
        Screens.click(main, R.id.btn_autopay);
        assertEquals(ManageAutopayActivity.class.getName(), started().getComponent().getClassName());
        Screens.click(main, R.id.btn_view_details);
        Intent statement = started();
        assertEquals(StatementDetailActivity.class.getName(), statement.getComponent().getClassName());
        // The statement extra is the fixed prefix followed by the issue date as yyMMdd, the same
        // twelve-days-ago date used for the due date.
        assertEquals("2001" + issued.format(DateTimeFormatter.ofPattern("yyMMdd")), statement.getStringExtra("statementFile"));
    }

    /**
     * A prepay credit shows as negative with no due date while the utility's prepayCreditAsNegative
     * flag is on, and as a plain amount with its due date when off; prepay gets no autopay button.
     * A budget account shows the budget note and the deposit still owed.
     */
    @Test
    public void prepayCreditBudgetAndDepositBranches() throws Exception {
        // The MULTI account has several locations, so sign-in stops at LocationActivity and pick
        // chooses the prepay account by the tail of its number.
        Screens.signInWith(Screens.MULTI, Screens.PASSWORD);
        MainActivity main = pick(Screens.next(LocationActivity.class), "103-2004");
        assertEquals("( 45.20 )", Screens.text(main, R.id.tv_balance));
        assertEquals("No payment due", Screens.text(main, R.id.tv_payment_due_date));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_credit_balance).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_autopay).getVisibility());

        // commit() writes the flag synchronously, so the MainActivity opened on the next line
        // reads false; the dashboard is opened anew so its rendering reads the changed flag.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("prepayCreditAsNegative", false).commit();
        main = Screens.open(MainActivity.class);
        assertEquals("45.20", Screens.text(main, R.id.tv_balance));
        // With the flag off, the due date text must equal the server's dueDate string exactly as
        // sent.
        assertEquals(homeState().getString("dueDate"), Screens.text(main, R.id.tv_payment_due_date));
        // INVISIBLE rather than GONE: the credit label keeps its space in the layout while hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_credit_balance).getVisibility());

        Screens.openFromDrawer(main, R.id.nav_locations);
        main = pick(Screens.next(LocationActivity.class), "101-2002");
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_on_budget).getVisibility());
        // The deposit amount is visible exactly when the server's depositBalance is positive,
        // formatted with grouping, so 1500 shows as "$1,500.00".
        double deposit = homeState().getDouble("depositBalance");
        assertEquals(deposit > 0, main.findViewById(R.id.tv_deposit_balance_amount).getVisibility() == View.VISIBLE);
        if (deposit > 0) {
            assertEquals(String.format(Locale.US, "$%,.2f", deposit), Screens.text(main, R.id.tv_deposit_balance_amount));
        }
    }

    /** Taps the account's row on the account picker and follows SyncActivity to the dashboard. */
    private static MainActivity pick(LocationActivity locations, String account) {
        // Only rows the RecyclerView has laid out are children, so an account outside the visible
        // rows is not found and the loop ends in the AssertionError.
        RecyclerView list = locations.findViewById(R.id.rv_locations);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // endsWith lets the caller pass just the tail of the account number shown in the row.
            if (((TextView) row.findViewById(R.id.tv_account_number)).getText().toString().endsWith(account)) {
                row.performClick();
                // A row click leads to SyncActivity first, so both next calls are needed, in this
                // order, to reach the dashboard.
                Screens.next(SyncActivity.class);
                return Screens.next(MainActivity.class);
            }
        }
        throw new AssertionError("no row for " + account);
    }

    /** The current account's home state, as the server answers it now. */
    private static JSONObject homeState() throws Exception {
        // The route is filled in with the signed-in account name, so it follows whichever account
        // pick chose last. The request goes through the app's own manager, which holds the session
        // cookies.
        String path = RuntimeEnvironment.getApplication().getString(R.string.route_home_state, User.getInstance().getAccountName());
        return CustomerPortalManager.getInstance().createHttpRequest(HttpRequestMethod.GET, path).submit().getBodyAsJsonObject();
    }

    private static Intent started() {
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // following start, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
