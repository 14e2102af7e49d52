package com.dalviro.customerportalapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base of most activities: a modal loader dialog, a progress indicator in the toolbar, a retry
 * offer for getData() and the lost-session dialog. The static helpers are shared with
 * DefaultFragment, whose host activities do not all extend this class.
 */
public abstract class DefaultActivity extends AppCompatActivity {

    private AlertDialog loaderDialog;
    /**
     * Read in onCreateOptionsMenu, so the indicator also shows when it was asked for before the
     * toolbar became the action bar.
     */
    private boolean menuLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A "theme" extra (a style resource id, e.g. the one ProfileFragment passes to
        // BillingPreferencesActivity) replaces the manifest theme. It must be set before
        // super.onCreate.
        int theme = getIntent().getIntExtra("theme", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuLoading) {
            MenuItem item = menu.add(R.string.info_loading);
            item.setActionView(new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the screen's data. Screens that load something override it; showRetry calls it again.
     */
    protected void getData() {
    }

    protected void showLoaderDialog() {
        showLoaderDialog(R.string.info_loading);
    }

    /**
     * Shows a modal progress dialog with the given message, or changes the message of the one
     * already shown.
     */
    protected void showLoaderDialog(@StringRes int messageRes) {
        if (loaderDialog == null) {
            loaderDialog = createLoaderDialog(this);
        }
        showLoaderDialog(loaderDialog, messageRes);
    }

    protected void hideLoaderDialog() {
        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }
    }

    protected void showMenuLoader() {
        menuLoading = true;
        invalidateOptionsMenu();
    }

    protected void hideMenuLoader() {
        menuLoading = false;
        invalidateOptionsMenu();
    }

    /**
     * Offers to load the screen again through getData().
     */
    protected void showRetry() {
        showRetry(this, this::getData);
    }

    /**
     * The session is gone: tells the user, then goes back to sign-in.
     */
    protected void openLoginDialog() {
        openLoginDialog(this);
    }

    protected void hideKeyboard() {
        hideKeyboard(this);
    }

    /**
     * A non-cancelable dialog holding a progress bar and the R.id.tv_loader_message text.
     */
    public static AlertDialog createLoaderDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_loader, null);
        return new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setCancelable(false)
                .create();
    }

    public static void showLoaderDialog(AlertDialog dialog, @StringRes int messageRes) {
        // The view exists once the dialog has been shown, so the text is set after show().
        dialog.show();
        TextView tvMessage = dialog.findViewById(R.id.tv_loader_message);
        if (tvMessage != null) {
            tvMessage.setText(messageRes);
        }
    }

    /**
     * An indefinite snackbar whose action runs retry.
     */
    public static void showRetry(Activity activity, Runnable retry) {
        Snackbar.make(activity.findViewById(android.R.id.content), R.string.error_loading,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_retry, v -> retry.run())
                .show();
    }

    /**
     * Tells the user the session has ended. OK signs out locally, as the other sign-out paths do,
     * and makes LoginActivity the only screen.
     */
    public static void openLoginDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.title_session_ended)
                .setMessage(R.string.info_session_ended)
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    User.clear();
                    CustomerPortalManager.getInstance().clearCookies();

                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finishAffinity();
                })
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
