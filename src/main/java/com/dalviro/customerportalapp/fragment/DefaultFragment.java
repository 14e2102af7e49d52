package com.dalviro.customerportalapp.fragment;

import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.DefaultActivity;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;

import java.net.HttpURLConnection;

/**
 * Base of the screens shown as fragments. The helpers work in any host activity: the loader
 * dialog belongs to the fragment, and the toolbar indicator is the host's R.id.nav_loading view
 * (MainActivity shows it when a drawer screen is picked), left alone when the host has none.
 */
public abstract class DefaultFragment extends Fragment implements AsyncTaskListener<HttpResponse> {

    private AlertDialog loaderDialog;

    /**
     * Only a lost session (401 or 303) is handled here. Screens that send requests to this
     * listener override it.
     */
    @Override
    public void onTaskComplete(int requestCode, HttpResponse response) {
        int code = response.getResponseStatus().getCode();
        if (isAdded() && (code == 401 || code == 303)) {
            openLoginDialog();
        }
    }

    /**
     * Loads the screen's data. Screens that load something override it; showRetry calls it again.
     */
    protected void getData() {
    }

    protected void setTitle(@StringRes int titleRes) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(titleRes);
        }
    }

    protected void showLoaderDialog() {
        showLoaderDialog(R.string.info_loading);
    }

    /**
     * Shows a modal progress dialog with the given message, or changes the message of the one
     * already shown.
     */
    protected void showLoaderDialog(@StringRes int messageRes) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (loaderDialog == null) {
                loaderDialog = DefaultActivity.createLoaderDialog(activity);
            }
            DefaultActivity.showLoaderDialog(loaderDialog, messageRes);
        }
    }

    protected void hideLoaderDialog() {
        if (loaderDialog != null) {
            loaderDialog.dismiss();
        }
    }

    protected void showMenuLoader() {
        setMenuLoaderVisibility(View.VISIBLE);
    }

    protected void hideMenuLoader() {
        setMenuLoaderVisibility(View.GONE);
    }

    private void setMenuLoaderVisibility(int visibility) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View loader = activity.findViewById(R.id.nav_loading);
            if (loader != null) {
                loader.setVisibility(visibility);
            }
        }
    }

    /**
     * Offers to load the screen again through getData(), while the fragment is still attached.
     */
    protected void showRetry() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DefaultActivity.showRetry(activity, () -> {
                if (isAdded()) {
                    getData();
                }
            });
        }
    }

    /**
     * The session is gone: tells the user, then goes back to sign-in.
     */
    protected void openLoginDialog() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DefaultActivity.openLoginDialog(activity);
        }
    }

    protected void hideKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DefaultActivity.hideKeyboard(activity);
        }
    }
}
