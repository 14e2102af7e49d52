/*
 * Shows the account's statements as a list and opens one in a detail screen when tapped. The whole
 * history is fetched with a single POST when the view is created, and the reply arrives in
 * onTaskComplete on task id TASK_GET_STATEMENT_HISTORY. A parsed, non-empty reply is handed to the
 * inner StatementAdapter, and an empty one reveals the no-statements text. Tapping a row shows the
 * loader dialog and starts StatementDetailActivity with that row's file name. onResume hides the
 * dialog again on return.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.StatementHistory;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class StatementHistoryFragment extends DefaultFragment {

    private static final String TAG = "StatementHistory";
    /**
     * Passed to HttpTask.listener and checked in onTaskComplete, so replies from other tasks are
     * ignored.
     */
    private static final int TASK_GET_STATEMENT_HISTORY = 1;

    private RecyclerView recyclerView;
    private TextView tvNoStatements;
    private StatementAdapter adapter;

    public StatementHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_statement_history, container, false);

        setTitle(R.string.title_statement_history);

        tvNoStatements = layout.findViewById(R.id.tv_no_statements);
        recyclerView = layout.findViewById(R.id.rv_statements);
        // Rows have a fixed size, so adapter updates need not resize the RecyclerView.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        // The adapter starts empty, so the list has an adapter before the reply arrives and shows
        // no rows until then.
        adapter = new StatementAdapter();
        recyclerView.setAdapter(adapter);

        // The menu loader stays visible until onTaskComplete hides it, on success and on failure
        // alike.
        showMenuLoader();
        getData();

        return layout;
    }

    @Override
    public final void onTaskComplete(final int taskId, final HttpResponse response) {
        // The reply can arrive after the fragment is detached; touching views or calling
        // getContext() then would fail, so the reply is dropped.
        if (isAdded()) {

            hideMenuLoader();

            if (taskId == TASK_GET_STATEMENT_HISTORY) {
                switch (response.getResponseStatus().getCode()) {
                    case HttpURLConnection.HTTP_OK:
                        try {
                            List<StatementHistory> statements = JSONUtil.toList(
                                    StatementHistory.class, response.getBodyAsJsonObject().getJSONArray("rows"));
                            // A non-empty list fills the adapter; an empty one leaves the list
                            // blank and shows the no-statements text instead.
                            if (statements.size() > 0) {
                                adapter.setStatementList(statements);
                                // Scheduling the layout animation before notifyDataSetChanged
                                // makes it play when the new rows are laid out.
                                recyclerView.scheduleLayoutAnimation();
                                adapter.notifyDataSetChanged();
                            } else {
                                tvNoStatements.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // A missing "rows" array or a parse error is only logged; the list and
                            // the empty-state text stay as they were.
                            Log.e(TAG, "GetStatementTask", e);
                        }
                        break;
                    // A redirect (303) and an unauthorized reply (401) are both treated as an
                    // expired session and lead to the login dialog.
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        openLoginDialog();
                        break;
                    // Any other status shows the server error as a toast and offers a retry.
                    default:
                        response.displayErrorAsToast(getContext());
                        showRetry();
                }
            }
        }
    }

    @Override
    protected final void getData() {
        // Retrieve statement history.
        JSONObject payload = new JSONObject();
        try {
            // Every value is sent as a string; a limit of Integer.MAX_VALUE ("2147483647") at
            // offset 0 asks for all statements in one page.
            payload.put("dataLimit", String.valueOf(Integer.MAX_VALUE));
            payload.put("dataOffset", "0");
            payload.put("dataOrder", "statement_date,false");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // The route is a string resource formatted with the current account name.
        new HttpTask(HttpRequestMethod.POST,
                getString(R.string.route_statement_history, User.getInstance().getAccountName()))
                .jsonData(payload)
                .listener(TASK_GET_STATEMENT_HISTORY, this)
                .execute();
    }

    @Override
    public final void onResume() {
        // Dismisses the loader dialog that a row tap showed before opening the detail screen.
        hideLoaderDialog();
        super.onResume();
    }

    public class StatementAdapter extends RecyclerView.Adapter<StatementAdapter.ViewHolder> {

        /**
         * getItemCount reports this cached count, and only setStatementList updates it, so a list
         * given to the constructor alone shows no rows.
         */
        private int itemCount;
        private List<StatementHistory> statementList;

        StatementAdapter() {
            this(new ArrayList<>());
        }

        StatementAdapter(final List<StatementHistory> statementList) {
            this.statementList = statementList;
        }

        /**
         * Replaces the list and its count together; the caller must still call
         * notifyDataSetChanged.
         */
        final void setStatementList(final List<StatementHistory> statementList) {
            this.statementList = statementList;
            itemCount = statementList.size();
        }

        @Override
        public final StatementAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statement, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final StatementAdapter.ViewHolder viewHolder, final int position) {
            viewHolder.bind(statementList.get(position));
        }

        @Override
        public final int getItemCount() {
            return itemCount;
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView tvStatementDate, tvStatementAmount, tvStatementFile;
            /**
             * Set on each bind, so a recycled holder always opens the file of the row it currently
             * shows.
             */
            String statementFile;

            ViewHolder(final View itemLayout) {
                super(itemLayout);
                tvStatementDate = itemLayout.findViewById(R.id.tv_statement_date);
                tvStatementAmount = itemLayout.findViewById(R.id.tv_statement_amount);
                tvStatementFile = itemLayout.findViewById(R.id.tv_statement_file);
                itemLayout.setOnClickListener(this);
            }

            public final void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatementDetailActivity.class);
                // The detail screen reads the file name from the "statementFile" extra.
                intent.putExtra("statementFile", statementFile);
                showLoaderDialog();
                startActivity(intent);
            }

            final void bind(final StatementHistory statementHistory) {
                String statementDate = statementHistory.getStatementDate();
                double statementAmount = statementHistory.getStatementTotal();
                this.statementFile = statementHistory.getStatementFile();
                tvStatementFile.setText(getString(R.string.format_statement_file, statementFile));
                // The total is formatted in dollars; the date is shown exactly as the server sent
                // it.
                tvStatementAmount.setText(new CurrencyFormatter(CurrencyFormatter.DOLLARS).format(statementAmount));
                tvStatementDate.setText(statementDate);
            }
        }
    }
}
