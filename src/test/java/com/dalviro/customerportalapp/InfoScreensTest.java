/*
 * Robolectric tests of the informational screens reached from the dashboard's drawer: about with
 * its terms, privacy and support screens, request service, and shared documents. Each test signs
 * in the single-location account and opens a drawer entry. It then checks texts in MainActivity,
 * or in the activity Screens.next returns, and the intents started through the application shadow.
 * Expected names, dates and contact details are literals matching this account's data, except
 * dates, which are computed from today.
 */
package com.dalviro.customerportalapp;

import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.ContactUsActivity;
import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.TextActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Before
    public void setUp() {
        // Host.install resets the singletons, cookies and AsyncTask executor before each test, as
        // a new process would.
        Host.install();
    }

    /** About shows the version; terms and privacy open their texts. */
    @Test
    public void aboutShowsVersionTermsAndPrivacy() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_about);
        assertEquals("Customer Portal version 1.2.9", Screens.text(main, R.id.about_app_name));
        // The buttons are clicked on main, and Screens.next returns the TextActivity each one
        // starts. The texts are compared with the app's own string resources, so only the routing
        // and titles are fixed literals here.
        Screens.click(main, R.id.about_terms_button);
        TextActivity terms = Screens.next(TextActivity.class);
        assertEquals("Terms and conditions", terms.getTitle().toString());
        assertEquals(main.getString(R.string.terms_and_conditions), Screens.text(terms, R.id.tv_message));
        Screens.click(main, R.id.about_privacy_button);
        TextActivity privacy = Screens.next(TextActivity.class);
        assertEquals("Privacy policy", privacy.getTitle().toString());
        assertEquals(main.getString(R.string.privacy_policy), Screens.text(privacy, R.id.tv_message));
    }

    /** About's support button lists the utility's contacts; email, call and add-contact start their apps. */
    @Test
    public void contactUsListsContactsAndStartsTheirActions() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_about);
        Screens.click(main, R.id.about_support_button);
        ContactUsActivity contacts = Screens.next(ContactUsActivity.class);
        RecyclerView rows = contacts.findViewById(R.id.rv_contacts);
        // Both contacts are laid out as children, so indexes 0 and 1 follow the list order.
        assertEquals(2, rows.getChildCount());
        View service = rows.getChildAt(0);
        View outage = rows.getChildAt(1);
        assertEquals("Customer Service", text(service, R.id.tv_contact_name));
        assertEquals("Millbrook, OR 97001", text(service, R.id.tv_addr_3));
        assertEquals("(503) 555-0100", text(service, R.id.tv_phone));
        assertEquals("Outage Line", text(outage, R.id.tv_contact_name));
        // The outage contact has no second address line and no email, so those views are GONE and
        // take no space.
        assertEquals(View.GONE, outage.findViewById(R.id.tv_addr_2).getVisibility());
        assertEquals(View.GONE, outage.findViewById(R.id.btn_send_email).getVisibility());

        service.findViewById(R.id.btn_send_email).performClick();
        // The email button starts a wrapper intent whose EXTRA_INTENT holds the SENDTO intent,
        // while the call and contact buttons start their intents directly.
        Intent email = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:service@millbrook.example", email.getDataString());
        service.findViewById(R.id.btn_phone_call).performClick();
        Intent call = next();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The formatted phone number is dialed with only its digits; the parentheses, space and
        // dash are dropped.
        assertEquals("tel:5035550100", call.getDataString());
        service.findViewById(R.id.btn_save_contact).performClick();
        Intent contact = next();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Customer Service", contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        assertEquals("5035550100", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // The postal extra joins the street, suite and city lines with newlines.
        assertEquals("400 River Road\nSuite 100\nMillbrook, OR 97001", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    /** Request service is in the drawer; a blank description is refused, a written one is sent. */
    @Test
    public void requestServiceRefusesBlankAndSends() {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_request_service).isVisible());
        Screens.openFromDrawer(main, R.id.nav_request_service);
        Screens.click(main, R.id.btn_submit);
        // A blank description sets an error on the field and sends nothing. ShadowToast resets
        // between tests, so no toast has been shown yet.
        assertNotNull(Screens.error(main, R.id.et_description));
        assertNull(ShadowToast.getTextOfLatestToast());

        Screens.type(main, R.id.et_description, "The porch light pole is leaning.");
        Screens.click(main, R.id.btn_submit);
        assertEquals("Your service request was sent.", ShadowToast.getTextOfLatestToast());
        // After a successful send, the description field is cleared for the next request.
        assertEquals("", Screens.text(main, R.id.et_description));
    }

    /** Shared documents is in the drawer, lists the account's documents and opens one as a PDF. */
    @Test
    public void sharedDocumentsListAndOpen() throws Exception {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_docs).isVisible());
        Screens.openFromDrawer(main, R.id.nav_docs);
        RecyclerView rows = main.findViewById(R.id.rv_documents);
        assertEquals(2, rows.getChildCount());
        View agreement = rows.getChildAt(0);
        assertEquals("Service agreement", text(agreement, R.id.tv_document_name));
        // The agreement is dated 880 days before today, computed at run time and shown as
        // MM/dd/yyyy.
        assertEquals(LocalDate.now().minusDays(880).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                text(agreement, R.id.tv_document_date));
        assertEquals("Rate change notice", text(rows.getChildAt(1), R.id.tv_document_name));

        agreement.performClick();
        // settle runs the main looper until it is idle, so the work posted by the click finishes
        // before the file is checked.
        Host.settle();
        // The document is saved in the app's external Documents folder; StatementsTest's shared
        // check then verifies it is opened as a PDF.
        StatementsTest.assertOpensPdf(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "document_701.pdf"));
    }

    private static Intent next() {
        // Pops the oldest recorded activity start, so each call returns the intent of the click
        // just before it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
