/*
 * Shows a one-minute countdown asking whether to keep the session alive, and either extends it or
 * signs the user out. Yes sends a keep-alive GET through HttpTask, and the response comes back to
 * onTaskComplete. A successful response just closes the screen. A failed response, the No button
 * or the end of the countdown all go through logout. The single countDownTimer is started in
 * onCreate and cancelled in both finish and onDestroy, so it cannot sign the user out after the
 * screen has closed.
 */
package com.dalviro.customerportalapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.AsyncTaskListener;
import com.dalviro.customerportalapp.task.HttpTask;

public class TimeoutActivity extends AppCompatActivity implements AsyncTaskListener<HttpResponse> {
    /**
     * Request code given to the HttpTask listener; onTaskComplete acts only on responses carrying
     * this code.
     */
    private static final int TASK_KEEP_ALIVE = 1;

    private final long ONE_MINUTE = 1000 * 60L;
    private final long ONE_SECOND = 1000L;

    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_timeout);
        // Together with the empty onBackPressed, the user cannot dismiss the screen without
        // choosing Yes or No or letting the timer run out.
        setFinishOnTouchOutside(false);

        View btnNo = findViewById(R.id.btn_no);
        btnNo.setOnClickListener(v -> logout());

        View btnYes = findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(v -> {
            // Both buttons are disabled while the keep-alive request is pending, so No cannot sign
            // out mid-request and Yes cannot send a second request.
            btnYes.setEnabled(false);
            btnNo.setEnabled(false);

            new HttpTask(HttpRequestMethod.GET, getString(R.string.route_keep_alive))
                    .listener(TASK_KEEP_ALIVE, this)
                    .execute();
        });

        TextView tvTimeout = findViewById(R.id.tv_timeout);
        countDownTimer = new CountDownTimer(ONE_MINUTE, ONE_SECOND) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The seconds shown are truncated: with 59,500 ms left, 59500 / 1000 = 59.
                tvTimeout.setText(getString(R.string.info_timeout, millisUntilFinished / ONE_SECOND));
            }

            @Override
            public void onFinish() {
                logout();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen is recreated without finish(), e.g. on rotation: the new screen
        // starts its own timer, and this one must not sign out after the session was extended.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void finish() {
        // Cancelling here also covers the success path, where finish() is called directly and the
        // timer would otherwise still reach onFinish and sign out.
        countDownTimer.cancel();
        super.finish();
    }

    @Override
    public void onTaskComplete(int requestCode, HttpResponse response) {
        if (requestCode == TASK_KEEP_ALIVE) {
            if (response.getResponseStatus().isOK()) {
                Toast.makeText(this, R.string.toast_session_extended, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, R.string.toast_session_extension_failed, Toast.LENGTH_LONG).show();
                logout();
            }
        }
    }

    private void logout() {
        User.clear();

        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every existing activity in the task, so Back from the
        // login screen cannot return to portal screens.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);

        // Cookies are cleared after the login screen is started, and only then does this screen
        // finish.
        CustomerPortalManager.getInstance().clearCookies();
        finish();
    }
}
