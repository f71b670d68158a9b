/*
 * Shared base for each state of the player lifecycle machine: enter wraps the subclass's doEnter
 * in profiler start and stop calls keyed by the concrete class name. Any MediaException thrown
 * from doEnter is turned into a posted error event, an optional manifest upload and a TearDown
 * trigger. Subclasses reach session-wide objects through the resources and context fields and may
 * set mManifestCapturer so failures can upload the manifest.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.WhisperCacheErrorEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base state for the player lifecycle state machine.
 */
@Deprecated
abstract class PlayerLifecycleState extends StateBase<PlayerLifecycleState.Type, Triggers.Type> {

    protected final PlaybackSessionResources mPlaybackSessionResources;
    protected final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Read once from ManifestCapturerConfig when the state is built, so a later config change does
     * not affect existing states.
     */
    private final boolean mIsUploadManifestsWhenBufferAndFatalEnabled;
    /**
     * Upload threshold compared with the computed error severity in postManifestIfNecessary.
     */
    private final int mErrorSeverityLevelToUploadManifest;
    private final Type mType;
    private final ErrorReportingConfiguration mErrorConfig;
    /**
     * Null until a subclass assigns it; while null, no manifest is uploaded on errors.
     */
    protected ManifestCapturerInterface mManifestCapturer;

    /**
     * Used by all subclasses.
     *
     * @param playbackSessionResources Shared context objects for this playback session.
     * @param playbackSessionContext Per-session context objects.
     */
    protected PlayerLifecycleState(@Nonnull final PlayerLifecycleStateMachine machine,
                                   @Nonnull final Type type,
                                   @Nonnull final PlaybackSessionResources playbackSessionResources,
                                   @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(machine);
        mType = type;
        mPlaybackSessionResources = playbackSessionResources;
        mPlaybackSessionContext = playbackSessionContext;
        mIsUploadManifestsWhenBufferAndFatalEnabled = ManifestCapturerConfig.INSTANCE.isUploadManifestsWhenBufferEnabled();
        mErrorSeverityLevelToUploadManifest = ManifestCapturerConfig.INSTANCE.getErrorSeverityLevelToUploadManifest();
        // Each state gets its own ErrorReportingConfiguration, used only to rate error severity.
        mErrorConfig = new ErrorReportingConfiguration();
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * The types of states for the {@link PlayerLifecycleStateMachine}.
     */
    public enum Type {
        IDLE,

        PREPARING,

        ACTIVE,

        TEARDOWN;

    }

    @Override
    public void enter(Trigger<Triggers.Type> trigger) {

        // Key is the concrete subclass's simple name plus ".onEnter()", and stop below must use
        // the same string to close the measurement; only MediaException is caught, so any other
        // exception leaves enter before stop runs.
        mPlaybackSessionResources.getProfiler().start(this.getClass().getSimpleName() + ".onEnter()");

        try {
            doEnter(trigger);
        } catch (final MediaException e) {
            handleError(e);
        }

        mPlaybackSessionResources.getProfiler().stop(this.getClass().getSimpleName() + ".onEnter()");
    }

    /**
     * Posts exactly one error event for the failure, may upload the manifest, then tears the
     * machine down.
     */
    protected void handleError(final MediaException e) {
        // Stays null when there is no content session or when asking it for the id throws
        // IllegalStateException.
        @Nullable String consumptionId = null;
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            try {
                consumptionId = contentSession.getConsumptionId();
            } catch (IllegalStateException exception) {
                // Swallow this so that it does not get in the way of the playback exception handling
            }
        }

        if (e instanceof ContentException) {
            ContentException contentException = (ContentException) e;

            // Pre-cache content errors are reported as WhisperCacheErrorEvent, other content
            // errors as fatal; both carry the content exception's status code.
            if (contentException.isPreCache()) {
                WhisperCacheErrorEvent event = new WhisperCacheErrorEvent(
                                                    TimeSpan.ZERO,
                                                    e,
                                                    null,
                                                    contentException.getStatusCode(),
                                                    consumptionId);
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
                // The event is posted before the upload check, so the report goes out even when
                // the upload is skipped.
                postManifestIfNecessary(event);

            } else {
                FatalPlaybackErrorEvent event = new FatalPlaybackErrorEvent(
                                                    TimeSpan.ZERO,
                                                    e,
                                                    null,
                                                    contentException.getStatusCode(),
                                                    consumptionId);
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
                postManifestIfNecessary(event);
            }
        } else {
            // Errors that are not ContentException have no status code, so the shorter event
            // constructor is used.
            FatalPlaybackErrorEvent event = new FatalPlaybackErrorEvent(
                                                    TimeSpan.ZERO,
                                                    e,
                                                    consumptionId);
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(event);
            postManifestIfNecessary(event);
        }
        // Every path, including the pre-cache one, ends here, so any handled failure drives the
        // machine to teardown.
        doTrigger(new Triggers.TearDown(false));
    }

    // ********************* Manifest Uploading Logic - Begin *********************
    /**
     * If manifest uploading is enabled and the error is severe enough, asks the
     * {@link ManifestCapturerInterface} to upload the manifest via {@code uploadFromException}.
     *
     * @param event the {@link PlaybackErrorEvent} whose {@link MediaException} is used for
     *              the manifest upload.
     */
    private void postManifestIfNecessary(@Nonnull final PlaybackErrorEvent event) {
        Preconditions.checkNotNull(event, "event");
        final MediaException playbackException = event.getPlaybackException();
        // Severity is derived from the exception, the event's retriable flag and its HTTP code.
        final int severity = mErrorConfig.getSeverityFor(playbackException,
                event.isRetriable(), event.getHttpErrorCode());
        // All three must hold: a capturer is set, the feature is enabled, and severity is at most
        // the threshold; with a threshold of 2, severity 1 or 2 uploads and severity 3 does not.
        if (mManifestCapturer != null && mIsUploadManifestsWhenBufferAndFatalEnabled &&
                severity <= mErrorSeverityLevelToUploadManifest) {
            DLog.logf("Attempt to post manifest due to exception: %s", playbackException);
            mManifestCapturer.uploadFromException(playbackException);
        }
    }
    // ********************* Manifest Uploading Logic - End *********************

    /**
     * The subclass implementation of {@link #enter(Trigger)}.
     */
    protected abstract void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) throws MediaException;

    /**
     * Does nothing by default; subclasses that need work on leaving a state must override it.
     */
    @Override
    public void exit(Trigger<Triggers.Type> trigger) {

    }
}
