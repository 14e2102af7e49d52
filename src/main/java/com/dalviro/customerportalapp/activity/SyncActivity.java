/*
 * Polls the server's refresh-state endpoint for the current account until the status is no longer
 * PROCESSING_PHASE_ONE or INITIALIZING. At that point it starts MainActivity and clears this
 * task's activities. Each poll runs through getData and onTaskComplete. sleepThenGetState waits
 * SYNC_RETRY_DELAY ms on a new thread between polls, so polling goes on for as long as the server
 * reports one of those two statuses.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SyncActivity extends DefaultActivity implements AsyncTaskListener<HttpResponse> {

  private static final String TAG = "SyncActivity";
  private static final int TASK_GET_SYNC = 1;

  private static final int SYNC_RETRY_DELAY = 500; // in milliseconds

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sync);
    // Every request route needs the current user's account name, so with no user the screen closes
    // before any request is made.
    if (User.getInstance() == null) {
      Log.e(TAG, "User was null");
      finish();
      return;
    }
    getData();
  }

  @Override
  protected final void getData() {
    new HttpTask(HttpRequestMethod.GET, getString(
        R.string.route_refresh_state, User.getInstance().getAccountName()))
        .listener(TASK_GET_SYNC, this)
        .execute();
  }

  @Override
  public final void onTaskComplete(int taskId, HttpResponse response) {
    int statusCode = response.getResponseStatus().getCode();
    switch (statusCode) {
      case HttpURLConnection.HTTP_OK:
        JSONObject resultObj = response.optBodyAsJsonObject();

        // A missing status defaults to "UNKNOWN", which is not one of the two waiting states and
        // so ends polling and moves on to MainActivity.
        String syncStatus = resultObj.optString("status", "UNKNOWN");
        Log.d(TAG, "Sync status " + syncStatus);
        if ("PROCESSING_PHASE_ONE".equals(syncStatus) || "INITIALIZING".equals(syncStatus)) {
          sleepThenGetState();
        } else {
          Intent intent = new Intent(this, MainActivity.class);
          startActivity(intent);
          // finishAffinity closes this activity and the ones below it in the task, so back from
          // MainActivity does not return here.
          finishAffinity();
        }
        break;
      case HttpURLConnection.HTTP_UNAUTHORIZED:
      case HttpURLConnection.HTTP_SEE_OTHER:
        openLoginDialog();
        break;
      default:
        // Any other status, including server errors, stops polling and offers a manual retry.
        showRetry();
        break;
    }
  }

  /**
   * Sleeps for {@link #SYNC_RETRY_DELAY} ms before calling {@link #getData} again in a background
   * thread
   */
  private void sleepThenGetState() {
    new Thread(() -> {
      try {
        Thread.sleep(SYNC_RETRY_DELAY);
        getData();
      } catch (InterruptedException e) {
        // The interrupt flag is restored, and the poll still goes ahead immediately instead of
        // being dropped.
        Thread.currentThread().interrupt();
        Log.w(TAG, "Sleeping thread interrupted");
        getData();
      }
    }).start();
  }
}
