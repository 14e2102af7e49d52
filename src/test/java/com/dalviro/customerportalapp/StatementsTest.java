/*
 * Follows a statement from the history list to its detail screen and its PDF. Expected file names
 * and dates are rebuilt from today's date, so they match whatever day the test runs.
 * assertOpensPdf checks both the downloaded file and the chooser intent the app starts to view it.
 */
package com.dalviro.customerportalapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.activity.MainActivity;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatementsTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /** Statement history rows, a row's detail with its charges, the PDF downloaded and opened. */
    @Test
    public void statementHistoryOpensTheDetailAndItsPdf() throws Exception {
        MainActivity main = Screens.signIn(Screens.SINGLE);
        Screens.openFromDrawer(main, R.id.nav_statement_history);
        RecyclerView rows = main.findViewById(R.id.rv_statements);
        // Three statements are laid out for this seed user.
        assertEquals(3, rows.getChildCount());
        LocalDate issued = LocalDate.now().minusDays(12);
        // The statement file name is 2001 followed by the issue date as yyMMdd, ten characters in
        // all. Row 0 is the statement issued 12 days before today.
        String file = "2001" + issued.format(DateTimeFormatter.ofPattern("yyMMdd"));
        View latest = rows.getChildAt(0);
        assertEquals("Statement " + file, text(latest, R.id.tv_statement_file));
        assertEquals(issued.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), text(latest, R.id.tv_statement_date));
        assertEquals("$160.55", text(latest, R.id.tv_statement_amount));
        assertEquals("$144.75", text(rows.getChildAt(1), R.id.tv_statement_amount));

        latest.performClick();
        StatementDetailActivity detail = Screens.next(StatementDetailActivity.class);
        assertEquals("Statement " + file, Screens.text(detail, R.id.tv_statement_title));
        // The detail total shows no currency sign, while each charge and the charges total do.
        assertEquals("160.55", Screens.text(detail, R.id.tv_statement_total));
        ViewGroup charges = detail.findViewById(R.id.ll_services);
        assertEquals(2, charges.getChildCount());
        assertEquals("Electric charges", text(charges.getChildAt(0), R.id.tv_service_type));
        assertEquals("$118.40", text(charges.getChildAt(0), R.id.tv_service_charge));
        assertEquals("Water charges", text(charges.getChildAt(1), R.id.tv_service_type));
        assertEquals("$160.55", Screens.text(detail, R.id.tv_service_charges_total));

        Screens.click(detail, R.id.fab_download_pdf);
        // The PDF is named after the statement file and saved in the app's external documents
        // folder.
        assertOpensPdf(new File(detail.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), file + ".pdf"));
    }

    /** The file holds the PDF, and the app asked to view it as application/pdf through the FileProvider. */
    static void assertOpensPdf(File file) throws Exception {
        assertTrue(file + " missing", file.isFile());
        // Every PDF starts with the four bytes %PDF, so this shows the download wrote PDF content.
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual view intent in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        // The intent carries a content URI under the FileProvider authority, ending in the file's
        // name, rather than a file URI.
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalviro.utilitynexus.rivernetconnect.fileprovider", uri.getAuthority());
        assertEquals(file.getName(), uri.getLastPathSegment());
        // The read grant lets the chosen viewer open a content URI it does not own.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
