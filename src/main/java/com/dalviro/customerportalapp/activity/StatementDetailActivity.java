/*
 * Shows one statement's details and lets the user open its PDF. The statement file name comes from
 * the "statementFile" intent extra, and without it the screen closes at once. getData uses a
 * "statementDetails" JSON extra when one is present and otherwise fetches the details from the
 * server. setStatementDetails then fills the totals, optional fee and balance sections, and one
 * row per positive service charge. The PDF is downloaded on the first tap, written to a file in
 * the app's external documents directory, reused on later taps, and deleted in onDestroy.
 */
package com.dalviro.customerportalapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.anim.HideAnimator;
import com.dalviro.customerportalapp.anim.ShowAnimator;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.StatementCharge;
import com.dalviro.customerportalapp.model.customerportal.StatementDetails;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.TextUtil;
import com.dalviro.customerportalapp.text.format.CapitalizeWordsFormatter;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;
import com.dalviro.customerportalapp.text.format.NumberFormatter;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class StatementDetailActivity extends DefaultActivity {

  private static final String TAG = "StatementDetailActivity";

  /**
   * Starts empty on every creation; its entries are merged into the saved instance state in
   * onSaveInstanceState.
   */
  private Bundle state;

  private String statementFile;
  /**
   * Null until a download has been written successfully; downloadPDF uses it to decide whether to
   * fetch the PDF again or reopen the cached file.
   */
  private File tempPDF;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    // The layout is set before super.onCreate here, so views exist by the time the base class
    // runs.
    setContentView(R.layout.activity_statement_detail_v2);
    super.onCreate(savedInstanceState);
    setSupportActionBar(findViewById(R.id.toolbar));
    state = new Bundle();

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    } else {
      Log.w(TAG, "Could not get ActionBar");
    }

    Intent intent = getIntent();

    TextView tvTitle = findViewById(R.id.tv_statement_title);
    statementFile = intent.getStringExtra("statementFile");
    // The title, both routes and the PDF file name all depend on this value, so the screen
    // finishes before any of them is built.
    if (statementFile == null) {
      Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
      Log.e(TAG, "Statement File Was Missing");
      finish();
      return;
    }
    tvTitle.setText(getString(R.string.title_statement_number, statementFile));

    ExtendedFloatingActionButton fabDownloadPdf = findViewById(R.id.fab_download_pdf);
    fabDownloadPdf.setOnClickListener(v -> downloadPDF());

    ImageButton buttonShowMore = findViewById(R.id.btn_show_service_charges);
    // Each tap flips the services list between hidden and shown and rotates the arrow to match:
    // 180 degrees while expanded, 0 while collapsed.
    View.OnClickListener showMoreListener = v -> {
      LinearLayout llServices = findViewById(R.id.ll_services);
      if (llServices.getVisibility() == View.GONE) {
        new ShowAnimator(this, R.anim.view_grow_y).animateView(llServices);
        buttonShowMore.animate()
            .rotation(180f)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();
      } else {
        new HideAnimator(this, R.anim.view_shrink_y).animateView(llServices);
        buttonShowMore.animate()
            .rotation(0f)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();
      }
    };
    buttonShowMore.setOnClickListener(showMoreListener);
    // The section title shares the arrow's listener, so tapping either one toggles the list.
    findViewById(R.id.tv_service_charges_title).setOnClickListener(showMoreListener);

    getData();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return true;
  }

  @Override
  public final void onBackPressed() {
    finish();
  }

  @Override
  protected final void onSaveInstanceState(Bundle outState) {
    outState.putAll(state);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected final void getData() {
    Intent intent = getIntent();
    // The extra takes precedence over the network. If it is present but empty, the code falls
    // through to the request below; if it holds invalid JSON, the screen closes instead.
    if (intent.hasExtra("statementDetails")) {
      String details = intent.getStringExtra("statementDetails");

      if (TextUtil.hasValue(details)) {
        try {
          setStatementDetails(JSONUtil.toModel(StatementDetails.class, details));
          return;
        } catch (JSONException e) {
          Log.e(TAG, "JSONException while getting statement details from intent", e);
          Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();
          finish();
          return;
        }
      }
    }
    showMenuLoader();
    HttpTask getStmtDetailsTask = new HttpTask(HttpRequestMethod.GET,
        getString(R.string.route_statement_detail_info,
            User.getInstance().getAccountName(), statementFile
        ));
    // The response is handled when it arrives, and the loader shows until then.
    getStmtDetailsTask.listener(-1, (taskId, response) -> {
      hideMenuLoader();
      int statusCode = response.getResponseStatus().getCode();
      switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
          JSONObject rootJson = response.optBodyAsJsonObject();
          setStatementDetails(JSONUtil.toModel(StatementDetails.class, rootJson));
          break;
        // A redirect is treated like an unauthorized response and leads to the login dialog rather
        // than an error.
        case HttpURLConnection.HTTP_SEE_OTHER:
        case HttpURLConnection.HTTP_UNAUTHORIZED:
          openLoginDialog();
          break;
        default:
          response.displayErrorAsToast(this);
          // Any other status closes the screen after showing the error, since nothing can be
          // displayed.
          finish();
          break;
      }
    }).execute();
  }

  private void addService(CharSequence type, double charge) {
    LinearLayout llServices = findViewById(R.id.ll_services);
    // Inflating with the parent but attachToRoot false applies the container's layout params, and
    // the view is then added explicitly.
    View viewService = getLayoutInflater().inflate(
        R.layout.service,
        llServices,
        false
    );
    llServices.addView(viewService);

    TextView tvServiceType = viewService.findViewById(R.id.tv_service_type);
    TextView tvServiceCharge = viewService.findViewById(R.id.tv_service_charge);

    tvServiceType.setText(type);
    tvServiceCharge.setText(new CurrencyFormatter(CurrencyFormatter.DOLLARS).format(charge));
  }

  private void downloadPDF() {
    // If PDF is already downloaded, open the existing PDF instead of downloading again
    if (tempPDF == null) {
      showLoaderDialog(R.string.info_getting_pdf);

      new HttpTask(HttpRequestMethod.GET,
          getString(R.string.route_download_pdf, User.getInstance().getAccountName(), statementFile))
          .listener(-1, (taskId, response) -> onGetPDF(response))
          .execute();
    } else {
      displayPDF();
    }
  }

  private void onGetPDF(HttpResponse response) {
    hideLoaderDialog();
    if (response.getResponseStatus().isOK()) {
      try {
        // Create the temp file for this session
        File docDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        tempPDF = new File(docDir, statementFile + ".pdf");
        // Along with the delete in onDestroy, this means the file only lasts for the current
        // session.
        tempPDF.deleteOnExit();

        // Copy the PDF binary to the File
        try (FileOutputStream fos = new FileOutputStream(tempPDF)) {
          fos.write(response.getResponseBody());
          fos.flush();
        }

        // Clears the body held by the response once its bytes are on disk.
        response.setResponseBody(null);

        displayPDF();
      } catch (IOException e) {
        // The file is not kept, so the next tap downloads again.
        tempPDF = null;
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        Log.e(TAG, "IOException while writing pdf to temp file", e);
      }
    } else {
      // The indefinite snackbar stays until the user acts, and its retry action goes back through
      // downloadPDF.
      Snackbar.make(findViewById(R.id.main_layout), R.string.snackbar_error_pdf,
          Snackbar.LENGTH_INDEFINITE)
          .setAction(R.string.action_retry, v -> downloadPDF())
          .show();
    }
  }

  private void displayPDF() {
    String authority = "com.dalviro.utilitynexus.rivernetconnect.fileprovider";
    // The authority must match a FileProvider declared in the manifest, or getUriForFile throws;
    // the content URI lets another app read the file without direct file access.
    Uri pdfUri = FileProvider.getUriForFile(this, authority, tempPDF);
    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    // Grants the chosen viewer read access to the content URI for this intent only.
    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    viewIntent.setDataAndType(pdfUri, "application/pdf");
    Intent chooser = Intent.createChooser(viewIntent, getString(R.string.intent_open_pdf));
    try {
      startActivity(chooser);
    } catch (ActivityNotFoundException e) {
      Log.w(TAG, "No activity found to handle pdf");
      Toast.makeText(this, getString(R.string.error_no_pdf_activity), Toast.LENGTH_LONG).show();
    }
  }

  private void setStatementDetails(StatementDetails statementDetails) {
    // The download button only becomes visible here, so it stays hidden until the details have
    // loaded and report a PDF.
    if (statementDetails.isPdfAvailable()) {
      findViewById(R.id.fab_download_pdf).setVisibility(View.VISIBLE);
    }
    CurrencyFormatter formatter = new CurrencyFormatter(CurrencyFormatter.DOLLARS);
    // Totals use no currency symbol, since the layout shows a separate symbol view beside the
    // budget; fee and charge values use the dollar formatter.
    NumberFormatter plainFormatter = new CurrencyFormatter(CurrencyFormatter.NONE);
    // The budget block appears only for a positive amount, whereas penalties and balance forward
    // below appear for any non-zero value, negatives included.
    if (statementDetails.getBudgetAmount() > 0.00) {
      TextView tvBudgetTotal = findViewById(R.id.tv_budget_total);
      tvBudgetTotal.setText(plainFormatter.format(statementDetails.getBudgetAmount()));
      tvBudgetTotal.setVisibility(View.VISIBLE);
      findViewById(R.id.tv_budget_total_title).setVisibility(View.VISIBLE);
      findViewById(R.id.tv_currency_symbol_budget).setVisibility(View.VISIBLE);
    }
    ((TextView) findViewById(R.id.tv_account_number)).setText(
        User.getInstance().getAccountName());
    ((TextView) findViewById(R.id.tv_statement_total)).setText(
        plainFormatter.format(statementDetails.getStatementAmount()));
    ((TextView) findViewById(R.id.tv_statement_date)).setText(statementDetails.getStatementDate());
    ((TextView) findViewById(R.id.tv_statement_due_date)).setText(
        statementDetails.getStatementDueDate());
    if (statementDetails.getPenaltyAmount() != 0.00) {
      findViewById(R.id.late_fees_container).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tv_penalties)).setText(
          formatter.format(statementDetails.getPenaltyAmount()));
    }
    if (statementDetails.getBalanceForward() != 0.00) {
      findViewById(R.id.other_debits_container).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tv_balance_forward)).setText(
          formatter.format(statementDetails.getBalanceForward()));
      // The sign selects the label: a positive balance forward is shown as other debits, a
      // negative one as other credits.
      if (statementDetails.getBalanceForward() > 0.00) {
        ((TextView) findViewById(R.id.tv_balance_forward_title))
            .setText(getString(R.string.title_other_debits));
      } else {
        ((TextView) findViewById(R.id.tv_balance_forward_title))
            .setText(getString(R.string.title_other_credits));
      }
    }
    double totalServiceCharges = 0d;
    for (StatementCharge charge : statementDetails.getCharges()) {
      CapitalizeWordsFormatter titleFormatter = new CapitalizeWordsFormatter();
      // The service type is lower-cased and its underscores turned into spaces before
      // CapitalizeWordsFormatter runs, e.g. "WATER_SERVICE" becomes "water service" first.
      String title = titleFormatter.format(
          charge.getServiceType().toLowerCase().replace("_", " "));
      double serviceTotal = charge.getTotal();

      // Only positive totals get a row and count toward the sum. For charges of 10.00, 0.00 and
      // 5.50, two rows are added and the total shown is 15.50.
      if (serviceTotal > 0.00) {
        totalServiceCharges += serviceTotal;
        addService(
            getString(R.string.format_service_charges, title),
            serviceTotal
        );
      }
    }
    ((TextView) findViewById(R.id.tv_service_charges_total)).setText(
        formatter.format(totalServiceCharges));
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Delete temporary file (pdf)
    if (tempPDF != null && !tempPDF.delete()) {
      Log.w(TAG, "Failed to delete temporary pdf file");
    }
  }
}
