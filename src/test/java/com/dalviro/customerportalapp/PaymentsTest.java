/*
 * Drives the payment screens end to end under Robolectric: each test signs in through Screens,
 * follows started activities with Screens.next, and asserts on the text the views show.
 * Host.install runs before every test, and Host.settle is called after actions whose effects the
 * next assertions read. Private helpers pick a method in the payment-method picker, press a
 * dialog's positive button, and find a list row by the text it shows, so tests locate rows without
 * knowing adapter positions.
 */
package com.dalviro.customerportalapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.LocationActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.ManageAutopayActivity;
import com.dalviro.customerportalapp.activity.NewPaymentMethodActivity;
import com.dalviro.customerportalapp.activity.PaymentActivity;
import com.dalviro.customerportalapp.activity.SelectPaymentMethodActivity;
import com.dalviro.customerportalapp.activity.SyncActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Payment history lists the server's payments; the scheduled one is cancelled through
     * its dialog, and its row shows that whenever it is bound again.
     */
    @Test
    public void cancelScheduledPayment() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_payments);
        // row() climbs from the matching text to the direct child of rv_staged_payments, so this
        // is the whole item view, not the TextView.
        View pending = row(main, "Pending", R.id.rv_staged_payments);
        assertEquals("$50.00", ((TextView) pending.findViewById(R.id.tv_payment_amount)).getText().toString());
        RecyclerView list = main.findViewById(R.id.rv_staged_payments);
        // The adapter position is taken before cancelling, because after the rebind below the old
        // item view may no longer be the one showing this payment.
        int position = list.getChildAdapterPosition(pending);
        pending.findViewById(R.id.btn_cancel).performClick();
        confirm();
        // Forcing a rebind checks that the cancelled state comes from the bound data, not from
        // changes made to the old view at click time.
        list.getAdapter().notifyDataSetChanged();
        Host.settle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this expects the row still on screen after the rebind.
        View cancelled = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals("Canceled", ((TextView) cancelled.findViewById(R.id.tv_payment_status)).getText().toString());
        assertEquals(View.GONE, cancelled.findViewById(R.id.btn_cancel).getVisibility());
    }

    /** Saved cards and bank accounts are listed; a new card is added, then deleted from its menu. */
    @Test
    public void addAndDeleteCard() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_payment_methods);
        // Both saved methods, a card and a checking account, must appear as rows of the methods
        // list.
        assertNotNull(row(main, "Visa ending in 4242", R.id.payment_method_container));
        assertNotNull(row(main, "Checking ending in 6789", R.id.payment_method_container));

        Screens.click(main, R.id.fab_new_payment_method);
        NewPaymentMethodActivity add = Screens.next(NewPaymentMethodActivity.class);
        Screens.type(add, R.id.et_payee_name_cc, "Sam Taylor");
        Screens.type(add, R.id.cc_card_number, "4111 1111 1111 1111");
        // The expiry is December of the current year plus two, written as two digits with
        // Locale.US, e.g. 2025 gives "12/27", so the card is never already expired.
        Screens.type(add, R.id.cc_expiry, String.format(Locale.US, "12/%02d", (Year.now().getValue() + 2) % 100));
        Screens.type(add, R.id.cc_cvv, "123");
        Screens.type(add, R.id.et_zip, "97001");
        Screens.click(add, R.id.btn_create);
        Screens.answer(main, add);
        View added = row(main, "Visa ending in 1111", R.id.payment_method_container);
        assertNotNull(added);

        // Delete is in the row's popup menu; ShadowPopupMenu returns the most recently shown one,
        // and its listener is called directly with the delete item.
        added.findViewById(R.id.btn_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_payment_method));
        confirm();
        // The main looper is moved on by one second of simulated time so that delayed work after
        // the confirmation runs before the toast and the list are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Payment method deleted", ShadowToast.getTextOfLatestToast());
        // row() returns null when no row shows the text, so this asserts the deleted card is gone
        // from the list.
        assertNull(row(main, "Visa ending in 1111", R.id.payment_method_container));
    }

    /** Pay from the dashboard: amount and method, review with fee and terms, receipt; then it is in the history. */
    @Test
    public void makePayment() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.click(main, R.id.btn_make_payment);
        PaymentActivity pay = Screens.next(PaymentActivity.class);
        Screens.type(pay, R.id.et_other, "40.00");
        pickMethod(pay, R.id.btn_select_payment_method, "Visa ending in 4242");
        Screens.click(pay, R.id.btn_continue);

        // Continue leads to step 2, the review; a successful submit leads to step 3, the receipt.
        assertEquals(2, pay.getCurrentStep());
        assertEquals("$40.00", Screens.text(pay, R.id.tv_payment_amount));
        // The review adds a $1.00 fee to the $40.00 card payment, and the total is their sum,
        // $41.00.
        assertEquals("$1.00", Screens.text(pay, R.id.tv_convenience_fee));
        assertEquals("$41.00", Screens.text(pay, R.id.tv_total_payment));
        // Submitting before ticking the terms box must leave the flow on step 2.
        Screens.click(pay, R.id.btn_submit);
        assertEquals(2, pay.getCurrentStep());
        Screens.click(pay, R.id.cb_terms);
        Screens.click(pay, R.id.btn_submit);

        assertEquals(3, pay.getCurrentStep());
        // The receipt date is expected as today in MM/dd/yyyy under the default locale.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date()), Screens.text(pay, R.id.tv_date));
        String confirmation = Screens.text(pay, R.id.tv_confirmation_number);
        assertTrue(confirmation, confirmation.length() > 6);
        Screens.click(pay, R.id.btn_finish);

        MainActivity again = Screens.next(MainActivity.class);
        Screens.openFromDrawer(again, R.id.nav_payments);
        // Only the part after the first six characters is looked up in the history, so the
        // confirmation text must carry a six-character prefix before the value the history row
        // shows.
        View row = row(again, confirmation.substring(6), R.id.rv_staged_payments);
        assertEquals("$40.00", ((TextView) row.findViewById(R.id.tv_payment_amount)).getText().toString());
    }

    /** A payment on a device whose locale writes other digits: the date and amount reach the portal as it reads them. */
    @Test
    public void makePaymentWithArabicDigits() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Locale device = Locale.getDefault();
        // With this locale, default-locale number and date formatting can produce Arabic-Indic
        // digits instead of ASCII ones; reaching step 3 shows the payment was accepted despite
        // that.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            Screens.click(main, R.id.btn_make_payment);
            PaymentActivity pay = Screens.next(PaymentActivity.class);
            Screens.type(pay, R.id.et_other, "25.50");
            pickMethod(pay, R.id.btn_select_payment_method, "Visa ending in 4242");
            Screens.click(pay, R.id.btn_continue);
            Screens.click(pay, R.id.cb_terms);
            Screens.click(pay, R.id.btn_submit);
            assertEquals(3, pay.getCurrentStep());
        } finally {
            // Restored in finally so a failure does not leave the Arabic locale set for later
            // tests.
            Locale.setDefault(device);
        }
    }

    /**
     * From the dashboard's autopay button on an account with autopay (morgan.lee's 102-2003):
     * change the method (the terms are asked for), cancel, enroll again with a method and the terms;
     * each reopening shows the answer.
     */
    @Test
    public void changeCancelAndEnrollAutopay() {
        // This user has several accounts, so a location list comes first, and one account is
        // chosen by its row before the sync screen and the main screen.
        Screens.signInWith(Screens.MULTI, Screens.PASSWORD);
        row(Screens.next(LocationActivity.class), "102-2003", R.id.rv_locations).performClick();
        Screens.next(SyncActivity.class);
        MainActivity main = Screens.next(MainActivity.class);

        ManageAutopayActivity autopay = openAutopay(main);
        assertEquals("Autopay is on.", Screens.text(autopay, R.id.autopay_status));
        // Here the picker is opened from the current method's row rather than from a button id,
        // which is why the View overload of pickMethod exists.
        pickMethod(autopay, row(autopay, "Savings ending in 1111", R.id.payment_method_container), "American Express ending in 8431");
        Screens.click(autopay, R.id.btn_save);
        // Changing the method of active autopay must ask for the terms again: this Save only
        // reveals the checkbox and leaves the screen open.
        assertTrue("the terms were not shown", autopay.findViewById(R.id.cb_terms).isShown());
        Screens.click(autopay, R.id.cb_terms);
        save(autopay);

        autopay = openAutopay(main);
        assertNotNull(row(autopay, "American Express ending in 8431", R.id.payment_method_container));
        Screens.click(autopay, R.id.switch_autopay);
        // The switch only stages the change; the status text says so, and the answer goes out with
        // Save.
        assertEquals("Autopay will be turned off when you save.", Screens.text(autopay, R.id.autopay_status));
        save(autopay);

        autopay = openAutopay(main);
        assertEquals("Autopay is off.", Screens.text(autopay, R.id.autopay_status));
        // With autopay off, the info text must state the monthly limit, written with two decimals.
        assertTrue(Screens.text(autopay, R.id.tv_autopay_info).contains("limited to $1500.00 per month"));
        Screens.click(autopay, R.id.switch_autopay);
        pickMethod(autopay, R.id.btn_select_payment_method, "Savings ending in 1111");
        Screens.click(autopay, R.id.cb_terms);
        save(autopay);

        autopay = openAutopay(main);
        assertEquals("Autopay is on.", Screens.text(autopay, R.id.autopay_status));
        assertNotNull(row(autopay, "Savings ending in 1111", R.id.payment_method_container));
    }

    /** Presses Save on the autopay screen, which closes once the server took the answer. */
    private static void save(ManageAutopayActivity autopay) {
        Screens.click(autopay, R.id.btn_save);
        // The latest toast text is the failure message, so a server error shown as a toast appears
        // in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), autopay.isFinishing());
    }

    private static ManageAutopayActivity openAutopay(MainActivity main) {
        Screens.click(main, R.id.btn_autopay);
        return Screens.next(ManageAutopayActivity.class);
    }

    /** Taps `opener` on the screen, picks the method with this description in the picker, and returns to the screen. */
    private static void pickMethod(Activity screen, int opener, String description) {
        pickMethod(screen, screen.findViewById(opener), description);
    }

    private static void pickMethod(Activity screen, View opener, String description) {
        opener.performClick();
        Host.settle();
        SelectPaymentMethodActivity picker = Screens.next(SelectPaymentMethodActivity.class);
        // The picker is searched the same way as the other screens, by the text each method row
        // shows.
        row(picker, description, R.id.payment_method_container).performClick();
        Screens.answer(screen, picker);
    }

    /** Presses the positive button of the dialog on screen. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** The row, a child of a view with id `list`, that shows the text, or null. */
    private static View row(Activity screen, String text, int list) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT can match views whose text only contains the
        // search text, so several matches are possible and each is checked.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Each match climbs parent by parent until its parent has the id `list`; the view just
            // below that parent is the row. At the root the parent is no longer a View, so matches
            // outside the list are passed over.
            while (view.getParent() instanceof View) {
                View parent = (View) view.getParent();
                if (parent.getId() == list) {
                    return view;
                }
                view = parent;
            }
        }
        // null when no match sits inside the list, which callers use to assert that a row is gone.
        return null;
    }
}
