package com.amazon.avod.threading.activity;

import android.app.Activity;

/**
 * Work run on the UI thread with the Activity it belongs to, handed over only while the Activity
 * is still running (see {@link ActivityUiExecutor}).
 */
public interface ActivityRunnable {
    void run(Activity activity);
}
