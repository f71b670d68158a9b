/*
 * Forwards each MAP broadcast to background processing and carries only its action string as an
 * extra. On Android O and later it schedules the processing job with that extra. On earlier
 * versions it starts the processing intent service directly.
 */
package com.amazon.avod.identity;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;

/**
 * Broadcast receiver for MAP broadcast intents.
 */
public class AVODMAPBroadcastReceiver extends BroadcastReceiver {
    static final String EXTRA_MAP_BROADCAST_ACTION = "mapBroadcastAction";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        DLog.logf("Received MAP broadcast intent (%s)", action);

        Intent broadcastServiceIntent = new Intent(context, AVODMAPBroadcastProcessingIntentService.class);
        broadcastServiceIntent.putExtra(EXTRA_MAP_BROADCAST_ACTION, action);

        // Android O limits starting background services, so the extras go to the job scheduler
        // here. The intent is used only to build that bundle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(JobServiceHelper.createJobInfo(
                    AVODMAPBroadcastProcessingJobService.class,
                    context,
                    broadcastServiceIntent.getExtras()));
            DLog.logf("AVODMAPBroadcastProcessingJobService has been scheduled with extras: %s",
                    broadcastServiceIntent.getExtras());
        } else {
            context.startService(broadcastServiceIntent);
        }
    }
}
