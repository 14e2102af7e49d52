/*
 * Shows the signed-in user's accounts as a list: tapping a row selects that account on the User
 * singleton and opens SyncActivity. If the singleton holds no account list, the screen sends the
 * user to LoginActivity instead. The toolbar's home button, drawn as a refresh icon, sends a
 * user-info GET request. onTaskComplete parses the returned "accounts" array, stores it on the
 * User and rebinds the adapter. The debounce flag blocks a second refresh until a response
 * arrives, and the adapter's loading flag blocks a second row tap until onResume clears it.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.AccountDetail;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

public class LocationActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

    private static final String TAG = "LocationActivity";

    /**
     * Id handed to HttpTask.listener and checked again in onTaskComplete, so that method reacts
     * only to the refresh request.
     */
    private static final int TASK_REFRESH_ACCOUNTS = 1;

    /**
     * Set when a refresh request goes out and cleared on any task completion; while it is set,
     * home taps fall through to super.
     */
    private boolean debounce;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_locations);
        // The loader is visible only while a refresh request is outstanding, so it starts hidden.
        this.hideMenuLoader();

        // Setup the title bar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Setup title bar, if available.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The home/up slot is reused as a refresh button; onOptionsItemSelected treats
            // android.R.id.home as a refresh, not as up navigation.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_refresh_white);
        } else {
            Log.w(TAG, "Could not get ActionBar");
        }

        final List<AccountDetail> accounts = User.getInstance().getAuthorizedUserAccountList();
        // A null list means there is no account data for this session, so the user must log in
        // again. finishAffinity also closes the activities below this one in the task, so back
        // cannot return here.
        if(accounts != null) {
            RecyclerView recyclerView = findViewById(R.id.rv_locations);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            LocationAdapter adapter = new LocationAdapter(accounts);
            recyclerView.setAdapter(adapter);
            recyclerView.scheduleLayoutAnimation();
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            this.finishAffinity();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in front, e.g. after going back from SyncActivity: the rows take a tap again.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) findViewById(R.id.rv_locations)).getAdapter();
        // The instanceof test also covers a null adapter, which is the case when onCreate went to
        // the login screen instead of building the list.
        if (adapter instanceof LocationAdapter) {
            ((LocationAdapter) adapter).loading = false;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home && !this.debounce) {
            this.showMenuLoader();
            this.debounce = true;
            new HttpTask(
                    HttpRequestMethod.GET,
                    this.getString(R.string.route_user_info)
            ).listener(TASK_REFRESH_ACCOUNTS, this).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // Both are reset before the task id is checked, so any completed task re-enables
        // refreshing and hides the loader.
        this.debounce = false;
        this.hideMenuLoader();
        if(taskId == TASK_REFRESH_ACCOUNTS) {
            switch(response.getResponseStatus().getCode()) {
                case HttpURLConnection.HTTP_OK:
                    try {
                        List<AccountDetail> accounts = JSONUtil.toList(
                                AccountDetail.class,
                                response.optBodyAsJsonObject().getJSONArray("accounts")
                        );
                        User.getInstance().setAuthorizedUserAccountList(accounts);
                        // The list is read back from the User, so the rows show what the singleton
                        // holds rather than the freshly parsed copy.
                        accounts = User.getInstance().getAuthorizedUserAccountList();
                        RecyclerView recyclerView = findViewById(R.id.rv_locations);
                        LocationAdapter adapter = (LocationAdapter) recyclerView.getAdapter();
                        // A new adapter is only created if none is attached yet; otherwise the
                        // existing one swaps its list and rebinds.
                        if (adapter == null) {
                            recyclerView.setAdapter(new LocationAdapter(accounts));
                        } else {
                            adapter.setLocations(accounts);
                        }
                        recyclerView.scheduleLayoutAnimation();
                    } catch (JSONException exc) {
                        Log.e(TAG, "JSONException getting account list", exc);
                        exc.printStackTrace();
                        Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
                    }
                    break;
                // A 303 or 401 response is handled as a lost session by opening the login dialog;
                // any other non-200 code is shown as a toast.
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    this.openLoginDialog();
                    break;
                default:
                    response.displayErrorAsToast(this);
                    break;
            }
        }
    }

    /**
     * Binds AccountDetail items by position; the row index bound here is what a tap passes to
     * User.setCurrentAccount.
     */
    public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

        private List<AccountDetail> locations;
        /**
         * Kept on the adapter, not on each holder, so one tap blocks taps on every row until
         * onResume sets it back to false.
         */
        private boolean loading;
        /**
         * Cached when the list is set, and returned by getItemCount. A change to the list made
         * without calling setLocations does not change the row count.
         */
        private int itemCount;

        LocationAdapter(List<AccountDetail> locations) {
            this.locations = locations;
            this.itemCount = locations.size();
        }

        final void setLocations(List<AccountDetail> locations) {
            this.locations = locations;
            this.itemCount = locations.size();
            // Rebinds every row, because the new list may differ in length and order from the old
            // one.
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.location, parent, false)
            );
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(this.locations.get(position), position);
        }

        @Override
        public final int getItemCount() {
            return this.itemCount;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView tvAddress;
            private final TextView tvCurrentBalance;
            private final TextView tvAccount;
            /**
             * Position of the bound AccountDetail in the adapter's list, used as the argument to
             * setCurrentAccount on tap.
             */
            private int index;

            ViewHolder(View view) {
                super(view);
                this.tvAddress          = view.findViewById(R.id.tv_location_addr1);
                this.tvCurrentBalance   = view.findViewById(R.id.tv_location_amount);
                this.tvAccount          = view.findViewById(R.id.tv_account_number);
                view.setOnClickListener(this);
            }

            final void bind(AccountDetail account, int index) {
                this.index = index;
                // Both address lines are joined with one space, e.g. "12 Main St" and "Apt 4"
                // become "12 Main St Apt 4".
                this.tvAddress.setText(String.format(
                        "%s %s",
                        account.getAddress1(),
                        account.getAddress2()
                ));
                // The amount shown is the current balance minus payments still processing, e.g. a
                // balance of 120 with 20 processing shows as 100 in dollar format.
                this.tvCurrentBalance.setText(new CurrencyFormatter(CurrencyFormatter.DOLLARS).format(
                        account.getCurrentBalance() - account.getProcessingPaymentTotal()
                ));
                this.tvAccount.setText(
                        getString(
                                R.string.format_account_short,
                                account.getLocation(),
                                account.getCustomer()
                        )
                );
            }

            @Override
            public final void onClick(View view) {
                // The flag stays set until this screen resumes, because startActivity returns
                // without waiting for SyncActivity, and a second tap would open it again.
                if(!loading) {
                    loading = true;
                    // The selected index is stored on the User before SyncActivity is started.
                    User.getInstance().setCurrentAccount(this.index);
                    Intent intent = new Intent(LocationActivity.this, SyncActivity.class);
                    LocationActivity.this.startActivity(intent);
                }
            }
        }
    }
}
