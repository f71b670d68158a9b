package com.amazon.avod.sessionmetrics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.UUID;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Defines a customer session object for session service tracking.
 */
public class CustomerSession {

    private final UUID mUuid;
    private final int mBootCount;
    private final long mCreatedRealtime;

    /**
     * Both last-transition times equal mCreatedRealtime until the first setter call. The setters
     * use that equality to detect a fresh session.
     */
    private long mLastForegroundRealtime;
    private long mLastBackgroundRealtime;

    private long mTotalForegroundMillis = 0;
    private long mTotalBackgroundMillis = 0;

    private int mTotalErrorCount = 0;
    private int mForegroundCrashCount = 0;
    private int mBackgroundCrashCount = 0;

    public CustomerSession(@Nonnull final Context context, @Nonnegative final long sessionCreationRealtime) {
        Preconditions.checkNotNull(context, "context");

        this.mUuid = UUID.randomUUID();
        this.mBootCount = getCurrentBootCount(context);
        this.mCreatedRealtime = Preconditions2.checkNonNegative(sessionCreationRealtime, "createdRealtime");

        // Starting both at creation time makes the first setter call take the initialization
        // branch.
        this.mLastBackgroundRealtime = sessionCreationRealtime;
        this.mLastForegroundRealtime = sessionCreationRealtime;
    }

    /**
     * Restores a persisted session. Only the uuid is checked, and UUID.fromString throws
     * IllegalArgumentException on a malformed string. All other values are taken as stored.
     */
    CustomerSession(@Nonnull final String uuid,
                    final int bootCount,
                    final long createdRealtime,
                    final long lastForegroundRealtime,
                    final long lastBackgroundRealtime,
                    final long totalForegroundMillis,
                    final long totalBackgroundMillis,
                    final int totalErrorCount,
                    final int foregroundCrashCount,
                    final int backgroundCrashCount) {
        this.mUuid = UUID.fromString(Preconditions.checkNotNull(uuid, "uuid"));
        this.mBootCount = bootCount;
        this.mCreatedRealtime = createdRealtime;
        this.mLastForegroundRealtime = lastForegroundRealtime;
        this.mLastBackgroundRealtime = lastBackgroundRealtime;
        this.mTotalForegroundMillis = totalForegroundMillis;
        this.mTotalBackgroundMillis = totalBackgroundMillis;
        this.mTotalErrorCount = totalErrorCount;
        this.mForegroundCrashCount = foregroundCrashCount;
        this.mBackgroundCrashCount = backgroundCrashCount;
    }

    /**
     * @return number of boot counts for this device. {@code -1} if this is an unsupported OS version (pre-API-24).
     */
    public static int getCurrentBootCount(@Nonnull final Context context) {
        // Settings.Global.BOOT_COUNT exists only from API 24 (N). Older releases and a missing
        // setting both yield -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
            } catch (Settings.SettingNotFoundException e) {
                DLog.exceptionf(e, "Unable to get boot count, reverting to pre-API 24 behavior for session tracking");
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * @return the UUID of the current session.
     */
    @Nonnull
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * @return boot count the session is created in.
     */
    public int getSessionBootCount() {
        return mBootCount;
    }

    /**
     * @return the RealTime value when this session was created.
     */
    public long getCreatedRealtime() {
        return mCreatedRealtime;
    }

    /**
     * @return the RealTime value for the when the last foreground transition happened.
     */
    public long getLastForegroundRealtime() {
        return mLastForegroundRealtime;
    }

    /**
     * @param newRealTimeMilliseconds sets lastForegroundRealtime so in memory values can be sync'd.
     */
    public void setLastForegroundRealtime(final long newRealTimeMilliseconds) {
        // Time from creation to the first transition of either kind counts as foreground. For
        // example, created at 1000: foreground at 1500 adds 500 to foreground, background at 4000
        // adds 2500 more, and foreground at 6000 adds 2000 to background. If both last times are
        // equal but differ from creation, no time is added.
        if (mCreatedRealtime == mLastForegroundRealtime && mCreatedRealtime == mLastBackgroundRealtime) {
            //Initialization case. Session just created time to foreground
            mTotalForegroundMillis += newRealTimeMilliseconds - mCreatedRealtime;
        } else if (mLastForegroundRealtime > mLastBackgroundRealtime) {
            //Normal case. Time spent since we last came to the foreground is time we spent in foreground
            mTotalForegroundMillis += newRealTimeMilliseconds - mLastForegroundRealtime;
        } else if (mLastForegroundRealtime < mLastBackgroundRealtime) {
            //Last time we went to the background was more recent than last time we went to the foreground.
            //Time between last background and newly set foreground is time spent in background.
            mTotalBackgroundMillis += newRealTimeMilliseconds - mLastBackgroundRealtime;
        }

        // Assigned only after the delta, since every branch reads the previous value.
        mLastForegroundRealtime = newRealTimeMilliseconds;
    }

    /**
     * @return the RealTime value for the last background transition.
     */
    public long getLastBackgroundRealtime() {
        return mLastBackgroundRealtime;
    }

    /**
     * @param newRealTimeMilliseconds sets lastBackgroundRealtime so in memory values can be sync'd.
     */
    public void setLastBackgroundRealtime(final long newRealTimeMilliseconds) {
        // Mirrors setLastForegroundRealtime: elapsed time goes to whichever state was entered most
        // recently. The first transition after creation still counts as foreground.
        if (mCreatedRealtime == mLastForegroundRealtime && mCreatedRealtime == mLastBackgroundRealtime) {
            //Initialization case. Session just created time to foreground
            mTotalForegroundMillis += newRealTimeMilliseconds - mCreatedRealtime;
        } else if (mLastBackgroundRealtime > mLastForegroundRealtime) {
            //Time spent since we last went to the background is time we spent in background
            mTotalBackgroundMillis += newRealTimeMilliseconds - mLastBackgroundRealtime;
        } else if (mLastBackgroundRealtime < mLastForegroundRealtime) {
            //Normal case. Last time we went to the foreground was more recent than last time we went to the background.
            //Time between last foreground and newly set background is time spent in foreground.
            mTotalForegroundMillis += newRealTimeMilliseconds - mLastForegroundRealtime;
        }

        mLastBackgroundRealtime = newRealTimeMilliseconds;
    }

    /**
     * @return total number of milliseconds spent in a foreground (for reporting to analytics)
     */
    @Nonnegative
    public long getTotalForegroundMillis() {
        return mTotalForegroundMillis;
    }

    /**
     * @return total number of milliseconds spent in a background (for reporting to analytics)
     */
    @Nonnegative
    public long getTotalBackgroundMillis() {
        return mTotalBackgroundMillis;
    }

    /** Increments the total error count by 1 */
    public void incrementTotalErrorCount() {
        mTotalErrorCount++;
    }

    /**
     *
     * @return total error count.
     */
    @Nonnegative
    public int getTotalErrorCount() {
        return mTotalErrorCount;
    }

    /**
     *
     * @return total foreground crash count.
     */
    @Nonnegative
    public int getForegroundCrashCount() {
        return mForegroundCrashCount;
    }

    /**
     *
     * @return total background crash count
     */
    @Nonnegative
    public int getBackgroundCrashCount() {
        return mBackgroundCrashCount;
    }

    /**
     * Increments the foreground or background crash count by 1.
     */
    public void incrementCrashCount(final boolean isForeground) {
        // The caller chooses the bucket, and getTotalCrashCount sums both.
        if (isForeground) {
            mForegroundCrashCount++;
        } else {
            mBackgroundCrashCount++;
        }
    }

    /**
     * @return total number of crashes that have happened in this session.
     */
    @Nonnegative
    public int getTotalCrashCount() {
        return mForegroundCrashCount + mBackgroundCrashCount;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("mBootCount", mBootCount)
                .add("mUuid", mUuid)
                .add("mCreatedRealtime", mCreatedRealtime)
                .add("mLastForegroundRealtime", mLastForegroundRealtime)
                .add("mLastBackgroundRealtime", mLastBackgroundRealtime)
                .add("mTotalForegroundMillis", mTotalForegroundMillis)
                .add("mTotalBackgroundMillis", mTotalBackgroundMillis)
                .add("mTotalErrorCount", mTotalErrorCount)
                .add("mForegroundCrashCount", mForegroundCrashCount)
                .add("mBackgroundCrashCount", mBackgroundCrashCount)
                .toString();
    }
}
