/*
 * Lists the customer accounts linked to the signed-in user and lets the user make one the default
 * or detach it. onCreate calls getData, which sends a GET request for the list; onGetAccounts
 * builds an AccountAdapter over the returned JSONArray. Each row's more button opens a popup whose
 * actions send PATCH requests. The row's ViewHolder listens for those responses and, on success,
 * edits the adapter's JSONArray in place by rewriting defaultAccount flags or removing the
 * detached entry, so rows bound later show the change. A 303 or 401 response opens the login
 * dialog, and any other failure shows a toast.
 */
package com.dalviro.customerportalapp.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAccountsActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "ManageAccountsActivity";

    /**
     * Only TASK_GET_ACCOUNTS is handled by the activity; the other two ids are handled by the
     * ViewHolder that sent the request.
     */
    private static final int TASK_GET_ACCOUNTS      = 1;
    private static final int TASK_SET_DEFAULT       = 2;
    private static final int TASK_DETACH_ACCOUNT    = 3;

    private RecyclerView recyclerView;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_manage_accounts);
        super.onCreate(savedInstanceState);
        // Stays visible until onGetAccounts hides it, whatever the response is.
        this.showMenuLoader();

        // Setup the title bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup title bar, if available.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        // Set up the account list
        recyclerView = findViewById(R.id.rv_accounts);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Load accounts container
        this.getData();
    }

    @Override
    protected final void getData() {
        // Load account list
        HttpTask task = new HttpTask(
                HttpRequestMethod.GET,
                this.getString(
                        R.string.route_profile_accounts,
                        User.getInstance().getId()
                )
        ).listener(TASK_GET_ACCOUNTS, this);
        task.execute();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        if(taskId == TASK_GET_ACCOUNTS) {
            this.onGetAccounts(response);
        }
    }

    @Override
    public final void onBackPressed() {
        this.finish();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // Other menu items are reported as not handled instead of being passed to super.
        return false;
    }

    private void onGetAccounts(HttpResponse response) {
        this.hideMenuLoader();
        switch(response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                JSONArray accounts = response.optBodyAsJsonArray();

                // Set up the RecyclerView
                if(accounts.length() >= 1) {
                    recyclerView.setAdapter(new AccountAdapter(accounts));
                    recyclerView.scheduleLayoutAnimation();
                }
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                this.openLoginDialog();
                break;
            default:
                response.displayErrorAsToast(this);
                // After a failure a retry option is shown alongside the error toast.
                this.showRetry();
                break;
        }
    }

    public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

        /**
         * Serves both as the row data and as the model that setDefault and removeElementAtIndex
         * change in place.
         */
        private final JSONArray accounts;
        private int itemCount;

        AccountAdapter(JSONArray accounts) {
            this.accounts = accounts;
            this.itemCount = accounts.length();
        }

        final void removeElementAtIndex(int index) {
            // Later entries shift down one place. Rows from index to the end are then rebound so
            // their positions match the data, e.g. with 5 rows, removing index 1 leaves 4 and
            // rebinds rows 1 to 3.
            this.accounts.remove(index); // Remove the detached account
            this.itemCount = this.accounts.length();
            this.notifyItemRemoved(index);
            this.notifyItemRangeChanged(index, itemCount - index);
        }

        /**
         * The row of the account with this customerId, or -1.
         */
        final int indexOf(long customerId) {
            // Linear scan over the current array, so a match reflects removals made since the
            // request was sent.
            for (int i = 0; i < this.accounts.length(); i++) {
                if (this.accounts.optJSONObject(i).optLong("customerId") == customerId) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Marks this customerId as the only default in the list's data, and binds the rows again.
         */
        final void setDefault(long customerId) throws JSONException {
            for (int i = 0; i < this.accounts.length(); i++) {
                JSONObject account = this.accounts.getJSONObject(i);
                // Every entry's flag is rewritten, so only the matching one ends up true, e.g. ids
                // 10, 20, 30 with setDefault(20) give false, true, false. Every row is then
                // rebound.
                account.put("defaultAccount", account.getLong("customerId") == customerId);
            }
            this.notifyItemRangeChanged(0, itemCount);
        }

        @NonNull
        @Override
        public final ManageAccountsActivity.AccountAdapter.ViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent, int viewType
        ) {
            return new AccountAdapter.ViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.user_account, parent, false)
            );
        }

        @Override
        public final void onBindViewHolder(
                @NonNull ManageAccountsActivity.AccountAdapter.ViewHolder holder, int position
        ) {
            try {
                holder.bind(this.accounts.optJSONObject(position));
            } catch (JSONException exc) {
                Log.e(TAG, "JSONException binding ViewHolder at index " + position, exc);
            }
        }

        @Override
        public final int getItemCount() {
            return this.itemCount;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                PopupMenu.OnMenuItemClickListener,
                AsyncTaskListener<HttpResponse> {

            private final TextView tvDefault;
            private final TextView tvAccountName;
            /**
             * One popup per holder, anchored to the row's more button and reused across binds.
             */
            private final PopupMenu popupMenu;
            /**
             * Taken from the last bind, so it follows whatever row the holder currently shows.
             */
            private long customerId;
            /**
             * The customerId a popup action was sent for. The holder may be bound to another row
             * by the time the answer arrives.
             */
            private long requestedCustomerId;

            ViewHolder(View view) {
                super(view);
                this.tvDefault      = view.findViewById(R.id.tv_default_account);
                this.tvAccountName  = view.findViewById(R.id.tv_account_name);
                ImageButton button  = view.findViewById(R.id.btn_more);
                button.setOnClickListener(this);
                this.popupMenu = new PopupMenu(ManageAccountsActivity.this, button);
                this.popupMenu.inflate(R.menu.account_more_popup);
                this.popupMenu.setOnMenuItemClickListener(this);
            }

            final void bind(JSONObject account) throws JSONException {
                this.tvAccountName.setText(
                        getString(
                                R.string.format_account_name,
                                account.getString("customer"),
                                account.optString("fullName")
                        )
                );
                this.customerId = account.getLong("customerId");
                this.tvDefault.setVisibility(account.getBoolean("defaultAccount")
                        ? View.VISIBLE
                        : View.GONE);
            }

            @Override
            public final void onClick(View view) {
                this.popupMenu.show();
            }

            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Snapshot taken when the action is picked. The response handler uses this value,
                // not customerId, which may change if the holder is rebound.
                requestedCustomerId = customerId;
                if(id == R.id.make_default) {
                    showMenuLoader();
                    // The route is filled with the user's id and the row's customer id. This
                    // holder receives the response.
                    new HttpTask(
                            HttpRequestMethod.PATCH,
                            getString(
                                    R.string.route_set_default,
                                    User.getInstance().getId(),
                                    customerId
                            )
                    ).listener(TASK_SET_DEFAULT, this).execute();
                    return true;
                } else if (id == R.id.detach_account) {
                    showMenuLoader();
                    new HttpTask(
                            HttpRequestMethod.PATCH,
                            getString(
                                    R.string.route_detach_customer,
                                    User.getInstance().getId(),
                                    customerId
                            )
                    ).listener(TASK_DETACH_ACCOUNT, this).execute();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public final void onTaskComplete(int taskId, HttpResponse response) {
                // The loader is hidden for either task and for any status code.
                ManageAccountsActivity.super.hideMenuLoader();
                switch(taskId) {
                    case TASK_SET_DEFAULT:
                        switch(response.getResponseStatus().getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                // Hide all "default" badges
                                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                                    recyclerView.getChildAt(i)
                                            .findViewById(R.id.tv_default_account)
                                            .setVisibility(View.GONE);
                                }
                                // Display the "default" badge on the new default account, from
                                // the list's data, so rows bound later show it too
                                try {
                                    AccountAdapter.this.setDefault(requestedCustomerId);
                                } catch (JSONException exc) {
                                    Log.e(TAG, "JSONException marking the default account", exc);
                                }
                                break;
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                openLoginDialog();
                                break;
                            default:
                                response.displayErrorAsToast(ManageAccountsActivity.this);
                                break;
                        }
                        break;
                    case TASK_DETACH_ACCOUNT:
                        switch(response.getResponseStatus().getCode()) {
                            case HttpURLConnection.HTTP_OK:
                                // Position looked up when the response arrives, so it accounts for
                                // rows removed since the request and for this holder showing
                                // another row by then.
                                AccountAdapter.this.removeElementAtIndex(
                                        AccountAdapter.this.indexOf(requestedCustomerId));
                                Toast.makeText(ManageAccountsActivity.this,
                                        R.string.toast_account_detached,
                                        Toast.LENGTH_LONG
                                ).show();
                                break;
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                openLoginDialog();
                                break;
                            default:
                                response.displayErrorAsToast(ManageAccountsActivity.this);
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
