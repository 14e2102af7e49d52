/*
 * Runs an inactivity countdown that, when it expires while User.exists() is true, opens
 * TimeoutActivity. onCreate builds the timer and handler and publishes the running service through
 * getInstance. Nothing starts the countdown except resetTimer, which callers reach through
 * getInstance once the service is created.
 */
package com.dalviro.customerportalapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalviro.customerportalapp.activity.TimeoutActivity;
import com.dalviro.customerportalapp.model.User;

public class TimeoutService extends Service {

    private static final String TAG = "TimeoutService";
    /**
     * 800,000 ms is 13 minutes 20 seconds.
     */
    private static final long TIMEOUT = 800_000L;
    private Handler handler;
    private Runnable timer;

    /**
     * Removing before posting keeps at most one pending run, so each call moves the deadline
     * rather than stacking timeouts; handler and timer exist only after onCreate.
     */
    public void resetTimer() {
        handler.removeCallbacks(timer);
        handler.postDelayed(timer, TIMEOUT);
    }

    private static TimeoutService instance;

    /**
     * Null before onCreate and after onDestroy.
     */
    public static TimeoutService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        timer = () -> {
            if (User.exists()) {
                Log.i(TAG, "Timeout");
                Intent intent = new Intent(this, TimeoutActivity.class);
                // Needed because the activity is started from a service context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        // The no-argument Handler binds to the thread running onCreate, the main thread, so the
        // timer runs there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // A destroyed service neither opens the timeout screen nor is handed out any more.
        handler.removeCallbacks(timer);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

}
