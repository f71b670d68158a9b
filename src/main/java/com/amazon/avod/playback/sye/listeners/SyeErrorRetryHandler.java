package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.exception.SyeException;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Errors are reported to the {@link IErrorListener} through two methods.
 * One for errors where a retry is not possible {@link #onError(SyePlayerError, String)} and one for where the
 * error could be resolved through retry {@link #onErrorRetry(SyePlayerError, String, int)}, which is what this
 * class implements.
 *
 * The retry strategy is simple, @see {@link #onErrorRetry(SyePlayerError, String, int)}.
 */
public class SyeErrorRetryHandler implements IErrorListener {

    private final ScheduledExecutorService mExecutor;
    private final long mRetryTimeMillis;
    /**
     * Set after construction; it must be present before the first retriable error arrives.
     */
    private ISyePlayer mSyePlayer;

    public SyeErrorRetryHandler(final ScheduledExecutorService executor, final long retryTimeMillis) {
        this.mExecutor = Preconditions.checkNotNull(executor, "executor");
        // Not validated. A zero or negative delay makes the scheduled resume run as soon as
        // possible.
        this.mRetryTimeMillis = retryTimeMillis;
    }

    public void setSyePlayer(final ISyePlayer syePlayer) {
        mSyePlayer = syePlayer;
    }


    /**
     * Called when an error, which is possible to recover from by simply retrying, has been encountered.
     * We simply log the error and call {@link ISyePlayer#playResume()} again after the retry delay.
     */
    @Override
    public void onErrorRetry(final SyePlayerError code, final String description, final int retryInMillis) {
        // Throws IllegalArgumentException when no player has been set, so nothing is scheduled.
        Preconditions.checkArgument(mSyePlayer != null, "setSyePlayer must be called before start");
        DLog.warnf("Retriable error %s %s times: %s", code, retryInMillis, description);
        // Every retriable error schedules its own resume, with no cap or merging. Three errors
        // give three playResume calls, each one delay after its error. retryInMillis is only
        // logged.
        mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // A failed resume is logged and not rescheduled. Further attempts come only from
                // new onErrorRetry callbacks.
                try {
                    mSyePlayer.playResume();
                } catch (SyeException e) {
                    DLog.logf("failed to playResume() : %s", e.getMessage());
                }
            }
        }, mRetryTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Called when an error has been encountered, which is deemed not possible to recover from by simply retrying.
     */
    @Override
    public void onError(final SyePlayerError code, final String description) {
        // NOOP
    }
}
