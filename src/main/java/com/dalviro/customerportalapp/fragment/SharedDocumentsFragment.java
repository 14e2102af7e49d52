/*
 * Fetches the documents shared with the signed-in account and shows each one as a row with its
 * name and date; tapping a row downloads that document's PDF and hands it to a viewer app.
 * onCreateView starts the list request through getData, and onTaskComplete then fills the
 * RecyclerView or shows the empty text, a retry or the login dialog, depending on the status. A
 * row's click calls downloadDocument, whose response goes to onGetDocument, which writes the bytes
 * to the app's external documents folder and calls displayDocument. Written files are kept in
 * documentFiles and deleted in onDestroyView.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the documents the utility shares with the current account. Tapping one downloads its PDF
 * and opens it in a viewer app, as StatementDetailActivity does with a statement.
 */
public class SharedDocumentsFragment extends DefaultFragment {

    private static final String TAG = "SharedDocumentsFragment";
    /**
     * Id passed to HttpTask.listener for the list request, so onTaskComplete can ignore any other
     * task's result.
     */
    private static final int TASK_GET_DOCUMENTS = 1;

    private RecyclerView recyclerView;
    private TextView tvNoDocuments;
    /**
     * Downloaded copies, deleted when the view goes away.
     */
    private final List<File> documentFiles = new ArrayList<>();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shared_documents, container, false);
        setTitle(R.string.title_shared_documents);

        tvNoDocuments = view.findViewById(R.id.tv_no_documents);
        recyclerView = view.findViewById(R.id.rv_documents);
        // Adapter changes do not alter the RecyclerView's own size, so setHasFixedSize lets it
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The loader stays up until onTaskComplete handles the list response.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    protected final void getData() {
        // The route is filled with the account name from User, so it follows whichever account is
        // current when the request starts.
        new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_shared_documents, User.getInstance().getAccountName()))
                .listener(TASK_GET_DOCUMENTS, this)
                .execute();
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse response) {
        // A response that arrives after the fragment is detached is dropped.
        if (!isAdded() || taskId != TASK_GET_DOCUMENTS) {
            return;
        }
        hideMenuLoader();

        // 200 parses the body's rows array, 303 and 401 are treated as a lost session and ask for
        // login, and any other status shows the server's error with a retry.
        switch (response.getResponseStatus().getCode()) {
            case HttpURLConnection.HTTP_OK:
                try {
                    JSONArray rows = response.getBodyAsJsonObject().getJSONArray("rows");
                    // An empty array, e.g. {"rows": []}, only shows the no-documents text; an
                    // adapter is set only when there is at least one row.
                    if (rows.length() > 0) {
                        // The adapter keeps the JSONArray itself and reads each row by position
                        // when it is bound.
                        recyclerView.setAdapter(new DocumentAdapter(rows));
                        tvNoDocuments.setVisibility(View.GONE);
                    } else {
                        tvNoDocuments.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException getting documents", e);
                    showRetry();
                }
                break;
            case HttpURLConnection.HTTP_SEE_OTHER:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                openLoginDialog();
                break;
            default:
                response.displayErrorAsToast(getContext());
                showRetry();
                break;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        hideLoaderDialog();
        // A failed delete is only logged, and the list is cleared either way, so that file is not
        // tried again.
        for (File file : documentFiles) {
            if (!file.delete()) {
                Log.w(TAG, "Failed to delete " + file);
            }
        }
        documentFiles.clear();
    }

    private void downloadDocument(String documentId) {
        // The dialog stays up until onGetDocument runs; onDestroyView also hides it if the view
        // goes away first.
        showLoaderDialog(R.string.info_getting_document);
        // The listener's task id is never read, because the lambda ignores it and captures
        // documentId, so the response is written under the id that was tapped.
        new HttpTask(HttpRequestMethod.GET,
                getString(R.string.route_shared_document, User.getInstance().getAccountName(), documentId))
                .listener(-1, (taskId, response) -> onGetDocument(documentId, response))
                .execute();
    }

    private void onGetDocument(String documentId, HttpResponse response) {
        if (!isAdded()) {
            return;
        }
        hideLoaderDialog();
        int code = response.getResponseStatus().getCode();
        if (response.getResponseStatus().isOK()) {
            Context context = requireContext();
            // The name comes from the id, e.g. id 42 gives document_42.pdf, so downloading the
            // same document again writes to the same file.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                    "document_" + documentId + ".pdf");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(response.getResponseBody());
            } catch (IOException e) {
                Log.e(TAG, "IOException while writing the document", e);
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                // On a write error the file is not added to documentFiles and no viewer opens.
                return;
            }
            documentFiles.add(file);
            displayDocument(file);
        } else if (code == 401 || code == 303) {
            // Same session handling as the list response in onTaskComplete.
            openLoginDialog();
        } else {
            response.displayErrorAsToast(getContext());
        }
    }

    private void displayDocument(File file) {
        // The same provider as StatementDetailActivity.displayPDF, covering
        // getExternalFilesDir(DOCUMENTS).
        String authority = "com.dalviro.utilitynexus.rivernetconnect.fileprovider";
        // getUriForFile builds a content URI under this authority and throws
        // IllegalArgumentException if the file lies outside the paths that provider shares.
        Uri uri = FileProvider.getUriForFile(requireContext(), authority, file);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the chosen viewer open the content URI without having access to the
        // app's storage.
        viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.setDataAndType(uri, "application/pdf");
        try {
            // A chooser is shown each time; if no app can take a PDF, ActivityNotFoundException is
            // turned into a toast.
            startActivity(Intent.createChooser(viewIntent, getString(R.string.intent_open_pdf)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity found to handle pdf");
            Toast.makeText(getContext(), R.string.error_no_pdf_activity, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rows of {"id", "name", "date"} objects, as the server sends them.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ViewHolder> {

        private final JSONArray documents;

        DocumentAdapter(JSONArray documents) {
            this.documents = documents;
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.shared_document, parent, false));
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(documents.optJSONObject(position));
        }

        @Override
        public final int getItemCount() {
            return documents.length();
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final TextView tvName;
            private final TextView tvDate;
            /**
             * Set on every bind, so a recycled holder opens the document it shows.
             */
            private String documentId;

            ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tv_document_name);
                tvDate = view.findViewById(R.id.tv_document_date);
                // The whole row is the click target, and the holder itself handles the click.
                view.setOnClickListener(this);
            }

            final void bind(JSONObject document) {
                // optString gives empty text for a missing key instead of throwing, so a row
                // without a field shows it blank.
                documentId = document.optString("id");
                tvName.setText(document.optString("name"));
                tvDate.setText(document.optString("date"));
            }

            @Override
            public final void onClick(View view) {
                // The inner class holds a reference to the fragment, so the click goes straight to
                // its downloadDocument.
                downloadDocument(documentId);
            }
        }
    }
}
