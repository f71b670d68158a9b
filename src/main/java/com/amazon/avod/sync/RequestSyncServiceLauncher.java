/*
 * Builds an Intent for RequestSyncService that carries sync options as extras, and starts it,
 * optionally after a delay. The static helpers create a launcher, add a trigger and optional flags
 * through the chaining with* methods, then call launch. The extras must be set before launch
 * because startService reads them at that moment. On Android O and later, the extras become a
 * JobScheduler job for RequestSyncJobService instead of a direct service start. recordUserActivity
 * stamps the activity time in SyncServiceConfig and starts delayed periodic sync for a user who
 * was not active before.
 */
package com.amazon.avod.sync;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Launches {@link RequestSyncService}, via {@link JobScheduler} on Android O and above and via
 * an app component Intent otherwise.
 *
 * See {@link SyncTrigger} for when the service needs to launch and set desired trigger with
 * this class correspondingly.
 */
public class RequestSyncServiceLauncher {

    private static final long NO_DELAY = 0L;

    /**
     * This is read once from the config when the class is initialised, so later config changes do
     * not alter the delay that launchDelayedForTrigger uses.
     */
    private static final long SYNC_DELAY_IN_SEC =
            SyncServiceConfig.getInstance().getDownloadSyncDelayAfterPlaybackSecs();

    protected final Intent mIntent;

    private final Context mContext;
    private final long mDelayInSecs;

    protected RequestSyncServiceLauncher(@Nonnull final Context context) {
        this(context, NO_DELAY);
    }

    protected RequestSyncServiceLauncher(@Nonnull final Context context, @Nonnegative final long delayInSecs) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIntent = new Intent(context, RequestSyncService.class);
        mDelayInSecs = Preconditions2.checkNonNegative(delayInSecs, "delayInSecs");
    }

    /**
     * Notifies the {@link RequestSyncServiceLauncher} of user activity in the app by starting periodic polling
     * upon receipt of the first user activity.
     * @param context {@link Context} containing request sync framework component.
     */
    public static void recordUserActivity(@Nonnull final Context context) {
        final SyncServiceConfig config = SyncServiceConfig.getInstance();
        // This is read before the activity time is updated, because the update may make the user
        // count as active and hide the change from inactive to active.
        final boolean wasActiveUser = config.isActiveUser();
        config.updateLastUserActivityTimeMillis();

        // Start periodic syncing as soon as activity is seen from a user who was not active before.
        if (!wasActiveUser) {
            launchForTrigger(context, SyncTrigger.DELAYED_PERIODIC_SYNC);
        }
    }

    @Nonnull
    public static RequestSyncServiceLauncher newLauncher(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        return new RequestSyncServiceLauncher(context);
    }

    @Nonnull
    public static RequestSyncServiceLauncher newLauncher(@Nonnull final Context context,
                                                         @Nonnegative final long delayInSecs) {
        Preconditions.checkNotNull(context, "context");
        Preconditions2.checkNonNegative(delayInSecs, "delayInSecs");
        return new RequestSyncServiceLauncher(context, delayInSecs);
    }

    public static void launchForTrigger(@Nonnull final Context context, @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context).withTrigger(trigger).launch();
    }

    public static void launchExpeditedForTrigger(
            @Nonnull final Context context,
            @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context).withExpeditedFlag().withTrigger(trigger).launch();
    }

    public static void launchDelayedForTrigger(
            @Nonnull final Context context,
            @Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        newLauncher(context, SYNC_DELAY_IN_SEC).withTrigger(trigger).launch();
    }

    @Nonnull
    public RequestSyncServiceLauncher withTrigger(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // Calling this again replaces the earlier trigger, because the same extra key is reused.
        mIntent.putExtra("sync_trigger", syncTrigger.getValue());
        return this;
    }

    @Nonnull
    public RequestSyncServiceLauncher withManualFlag() {
        mIntent.putExtra("force", true);
        return this;
    }

    @Nonnull
    public RequestSyncServiceLauncher withExpeditedFlag() {
        mIntent.putExtra("expedited", true);
        return this;
    }

    public void launch() {
        // Zero, the default, starts at once. Otherwise a Handler bound to the calling thread posts
        // the start, so that thread needs a Looper; for example, 30 seconds becomes a 30000 ms
        // delay.
        if (mDelayInSecs > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService();
                }
            }, TimeUnit.SECONDS.toMillis(mDelayInSecs));
        } else {
            startService();
        }
    }

    private void startService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Only the Intent's extras reach the job, not its target component, and
            // RequestSyncJobService rebuilds them through JobServiceHelper.
            scheduler.schedule(JobServiceHelper.createJobInfo(RequestSyncJobService.class, mContext, mIntent.getExtras()));
            DLog.logf("RequestSyncJobService has been scheduled with extras: %s", mIntent.getExtras());
        } else {
            // Below O, the Intent itself, with its extras, starts RequestSyncService directly.
            mContext.startService(mIntent);
        }
    }
}
