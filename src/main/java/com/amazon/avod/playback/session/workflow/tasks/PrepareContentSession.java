/*
 * Gets a content session for playback, starts it, and then adjusts the playback context based on
 * what the session reports. There are three ways to get the session: a single-file session for a
 * DASH download stored as one file, reuse of an existing LIVE_CACHE session already in the
 * context, or a new session from the factory. The session is stored in the context and the event
 * reporter and content event adapter are bound to its dispatcher before begin(). An inactive
 * session after begin() is turned into an exception. After that the task sets the live audio
 * language, checks cached audio, resets an unresumable start time, and initializes the bitrate and
 * data collectors.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prepares the ContentSession and does early post-{@link ContentSession#begin} configuration.
 */
public class PrepareContentSession extends SimpleTask {
    /**
     * Key for the lifecycle profiler span around session setup. The span is closed at the end of
     * execute() only when no exception is thrown.
     */
    final static String CONTENT_SESSION_BEGIN = "CS.begin";

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final TimelineUtils mTimelineUtils;
    /**
     * Optional content URL set id. Only the general factory path uses it.
     */
    private final String mContentUrlSetId;
    private final ManifestCapturerInterface mManifestCapturer;

    /**
     * Convenience constructor for callers with no content URL set id; it passes null.
     */
    public PrepareContentSession(@Nonnull final PlaybackSession playbackSession,
                                 @Nonnull final EventBus eventBus,
                                 @Nonnull final ExceptionCallback exceptionCallback,
                                 @Nonnull final ManifestCapturerInterface manifestCapturer) {
            this(eventBus,
                    new TimelineUtils(),
                playbackSession.getResources(),
                playbackSession.getContext(),
                exceptionCallback,
                null,
                manifestCapturer);
    }

    public PrepareContentSession(@Nonnull final PlaybackSession playbackSession,
                                 @Nonnull final EventBus eventBus,
                                 @Nonnull final ExceptionCallback exceptionCallback,
                                 @Nullable final String contentUrlSetId,
                                 @Nonnull final ManifestCapturerInterface manifestCapturer) {
        this(eventBus,
            new TimelineUtils(),
            playbackSession.getResources(),
            playbackSession.getContext(),
            exceptionCallback,
            contentUrlSetId,
            manifestCapturer);
    }

    /**
     * Package-private constructor so a TimelineUtils can be injected.
     */
    PrepareContentSession(@Nonnull final EventBus eventBus,
                          @Nonnull final TimelineUtils timelineUtils,
                          @Nonnull final PlaybackSessionResources playbackSessionResources,
                          @Nonnull final PlaybackSessionContext playbackSessionContext,
                          @Nonnull final ExceptionCallback exceptionCallback,
                          @Nullable final String contentUrlSetId,
                          @Nonnull final ManifestCapturerInterface manifestCapturer) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mTimelineUtils = Preconditions.checkNotNull(timelineUtils, "timelineUtils");
        this.mContentUrlSetId = contentUrlSetId;
        this.mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
    }

    @Override
    protected void execute() throws MediaException {
        final LifecycleProfiler lifecycleProfiler = mPlaybackSessionResources.getLifecycleProfiler();
        lifecycleProfiler.start(CONTENT_SESSION_BEGIN);

        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        ContentSession contentSession;
        boolean liveCacheReused = false;
        final boolean isDashSession = mPlaybackSessionContext.isDashSession();
        // The single-file path needs a DASH session, a download, and a SINGLE_FILE store type. A
        // non-DASH download or a multi-file store falls through to the other branches.
        if (isDashSession &&
                mPlaybackSessionContext.getDownload() != null &&
                mPlaybackSessionContext.getDownload().getDownloadStoreType() == DownloadStoreType.SINGLE_FILE) {
            contentSession = mPlaybackSessionResources.getContentSessionFactory().newSingleFileContentSession(
                    videoSpec,
                    mPlaybackSessionContext.getStoragePath(),
                    mPlaybackSessionContext.getContentSessionType(),
                    mPlaybackSessionContext.getAudioVideoUrls(),
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType(),
                    lifecycleProfiler,
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter(),
                    mManifestCapturer);
        } else if (mPlaybackSessionContext.getContentSession() != null
                && mPlaybackSessionContext.getContentSessionType() == ContentSessionType.LIVE_CACHE) {
            // An existing LIVE_CACHE session is reused instead of being rebuilt. liveCacheReused
            // makes the task re-post the starting event later.
            contentSession = mPlaybackSessionContext.getContentSession();
            liveCacheReused = true;
        } else {
            contentSession = mPlaybackSessionResources.getContentSessionFactory().newContentSession(
                videoSpec,
                mPlaybackSessionContext.getStoragePath(),
                mPlaybackSessionContext.getContentSessionType(),
                mPlaybackSessionContext.getAudioVideoUrls(),
                mPlaybackSessionContext.getDrmScheme(),
                mPlaybackSessionContext.getRendererSchemeType(),
                lifecycleProfiler,
                mPlaybackSessionResources.getLiveWindowDuration(),
                mContentUrlSetId,
                mPlaybackSessionResources.getContentManagementEventBus(),
                mPlaybackSessionResources.getEventReporter().getPlaybackReporter(),
                mManifestCapturer);
        }
        // The session is stored in the context before begin(), so the context holds it even if
        // begin() then fails.
        mPlaybackSessionContext.setContentSession(contentSession);

        EventDispatcher eventDispatcher = contentSession.getEventDispatcher();

        // Bound before begin() is called, so the reporter and adapter are attached for any events
        // that begin() dispatches.
        mPlaybackSessionResources.getEventReporter().bindForContentSession(eventDispatcher);
        mPlaybackSessionResources.getContentEventAdapter().initialize(eventDispatcher);

        contentSession.begin();
        // An inactive session after begin() means setup failed. Its recorded fatal error is
        // rethrown; if there is none, a SESSION_BEGIN_FAILED ContentException is thrown.
        if (!contentSession.isActive()) {
            ContentException beginException;
            if (contentSession.getLastFatalError() != null) {
                throw contentSession.getLastFatalError();
            } else {
                // Safeguard in case the session is inactive without a recorded fatal error.
                beginException = new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED,
                        "ContentSession in an error state after calling begin()!");
            }
            throw beginException;
        }

        /* When an existing live cache session is reused, post the session
         * starting event again after beginning the session.
         */
        if (liveCacheReused) {
            // A reused live cache session was begun earlier, so the session-starting event is
            // posted again for listeners bound by this playback.
            eventDispatcher.postEvent(new ContentEventSessionStarting(
                    contentSession.getContext(),
                    contentSession.getProtocol(),
                    contentSession.getContentUrlSelector().getCurrentContentUrl()));
        }

        if (videoSpec.isLiveStream()) {
            final Map<String, String> languageCodeMapping = LiveLanguageConfig.getInstance().getLanguageCodeMapping();
            final String currentLanguage = contentSession.getCurrentAudioLanguage();
            // The mapping may not contain the current language, in which case null is passed to
            // the reporter.
            final String languageCode = languageCodeMapping.get(currentLanguage);

            mPlaybackSessionResources.getEventReporter().setAudioLanguage(languageCode);
        }

        // Update the playback data source
        final TimeSpan startTime = videoSpec.getStartTime();
        // Applies only to non-live, fully cached content. The audio check runs at the start
        // position in nanoseconds, and if it fails the data source becomes FULLY_CACHED_NO_AUDIO.
        if (!ContentType.isLive(videoSpec.getContentType())
                && mPlaybackSessionContext.getDataSource() == PlaybackDataSource.FULLY_CACHED
                && !contentSession.verifyAudioCachedContent(startTime.getTotalNanoSeconds())) {
            /*
             * Cached audio failed verification, so fall back to video-only playback.
             */

            mPlaybackSessionContext.setDataSource(PlaybackDataSource.FULLY_CACHED_NO_AUDIO);
        }

        /* If the startTime points to a position that is not resumable,
         * set it back to 0 so that playback can still start, if the title is
         * playable.
         */
        if (!videoSpec.isLiveStream() && mTimelineUtils.getLastResumablePosition(contentSession).compareTo(startTime) < 0) {
            // Example: if the last resumable position is 30 minutes and the start time is 45
            // minutes, compareTo is negative and playback restarts at zero. A start time equal to
            // the last resumable position is kept.
            final VideoSpecification newSpec =
                    VideoSpecification.newBuilder(videoSpec)
                            .setStartTime(TimeSpan.ZERO)
                            .build();
            mPlaybackSessionContext.setVideoSpec(newSpec);
        }

        ContentSessionContext context = contentSession.getContext();

        // Both collectors are initialized only after begin() succeeds, with the started session's
        // context.
        mPlaybackSessionResources.getBitrateChangeAdapter().initialize(context);
        mPlaybackSessionResources.getDataCollector().initialize(eventDispatcher, context);
        // Reached only on success, because any exception above leaves the span open.
        lifecycleProfiler.end(CONTENT_SESSION_BEGIN);
    }
}
