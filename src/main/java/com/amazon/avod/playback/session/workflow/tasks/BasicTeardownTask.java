/*
 * Tears down a playback session in a fixed three-stage order, timing the whole run with a
 * stopwatch and logging the duration. The first and last stages are abstract hooks for subclasses.
 * The middle stage shuts down the content event adapter, closes the playback engine, ends the
 * content session, releases all event reporting, resumes downloads the session had paused, and
 * lifts the background-download restriction. execute is final, so subclasses change behaviour only
 * through the hooks or by overriding the middle stage. They can use the protected termination
 * cause, context and resources fields.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This task shuts down the player, ends the content session and resumes paused downloads.
 */
public abstract class BasicTeardownTask extends SimpleTask {
    /**
     * Passed unchanged as the first argument of VideoPlaybackEngine.close.
     */
    private final boolean mShouldRetainReusableComponents;
    /**
     * Time source for the teardown stopwatch. The public constructor supplies
     * Tickers.androidTicker(), and the package-private one lets a caller in this package pass its
     * own.
     */
    private final Ticker mTicker;

    /**
     * May be null. This class never reads it, so it is only available to subclasses.
     */
    protected final MediaException mTerminationCause;
    protected final PlaybackSessionContext mPlaybackSessionContext;
    protected final PlaybackSessionResources mPlaybackSessionResources;

    public BasicTeardownTask(@Nonnull final EventBus eventBus,
                             @Nonnull final ExceptionCallback exceptionCallback,
                             @Nonnull final PlaybackSessionResources playbackSessionResources,
                             @Nonnull final PlaybackSessionContext playbackSessionContext,
                             final boolean shouldRetainReusableComponents,
                             @Nullable final MediaException terminationCause) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext,
                shouldRetainReusableComponents, Tickers.androidTicker(), terminationCause);
    }

    BasicTeardownTask(@Nonnull final EventBus eventBus,
                             @Nonnull final ExceptionCallback exceptionCallback,
                             @Nonnull final PlaybackSessionResources playbackSessionResources,
                             @Nonnull final PlaybackSessionContext playbackSessionContext,
                             final boolean shouldRetainReusableComponents,
                             @Nonnull final Ticker ticker,
                             @Nullable final MediaException terminationCause) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mShouldRetainReusableComponents = shouldRetainReusableComponents;
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
        mTerminationCause = terminationCause;
    }

    @Override
    protected final void execute() throws MediaException {
        DLog.logf("Closing playback session.");
        // The stopwatch spans all three stages. If any stage throws, the exception propagates and
        // the closing log line is not written.
        final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);

        executePreContentSessionTerminationTasks();
        executeContentSessionTerminationTasks();
        executePostContentSessionTerminationTasks();

        final TimeSpan duration = new TimeSpan(stopwatch.stop());
        DLog.logf("Closed playback session in %s.", duration);
    }

    /**
     * Steps that depend on the context tolerate missing pieces: a null engine or content session
     * is skipped. The event adapter, event reporter, download manager and download service are
     * called without null checks. The event reporter is released only after the engine and session
     * are shut down. The download restriction is lifted on every run, even when no pause token
     * exists.
     */
    protected void executeContentSessionTerminationTasks() throws MediaException {
        mPlaybackSessionResources.getContentEventAdapter().shutdown();
        final VideoPlaybackEngine vpe = mPlaybackSessionContext.getPlaybackEngine();
        if (vpe != null) {
            final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
            // The live flag is false when the context has no video spec. Example: a null spec, or
            // a spec whose isLiveStream is false, closes with (retain, false).
            vpe.close(mShouldRetainReusableComponents, videoSpec != null && videoSpec.isLiveStream());
        }

        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            contentSession.end(false);
        }

        // Disable all future reporting entities
        mPlaybackSessionResources.getEventReporter().releaseAll();

        // Downloads are resumed only if the session recorded a pause token. Without one, only the
        // restriction below is lifted.
        final PauseToken pauseToken = mPlaybackSessionContext.getDownloadsPausedToken();
        if (pauseToken != null) {
            mPlaybackSessionResources.getDownloadManager().resume(pauseToken);
        }

        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);
    }

    protected abstract void executePostContentSessionTerminationTasks() throws MediaException;

    protected abstract void executePreContentSessionTerminationTasks() throws MediaException;
}
