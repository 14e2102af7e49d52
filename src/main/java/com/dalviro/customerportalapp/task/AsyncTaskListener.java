package com.dalviro.customerportalapp.task;

/**
 * Receives the result of a background task on the main thread, with the requestCode the task was
 * given so one listener can tell its tasks apart.
 */
public interface AsyncTaskListener<T> {

    void onTaskComplete(int requestCode, T result);

}
