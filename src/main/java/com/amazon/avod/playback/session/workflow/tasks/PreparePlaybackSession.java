/*
 * Prepares the shared session context before playback starts. It initializes the lifecycle
 * profiler and falls back to stereo when surround audio is requested but the device does not
 * support it. It then binds the event reporter to the playback event transport and posts the
 * initial loading event. Finally it decides whether the title plays from a visible download or as
 * a stream. That decision sets both the account id and the download on the PlaybackSessionContext,
 * which the license and streaming-resource tasks read. A missing current user fails the task with
 * a DRM licensing exception.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * A task which verifies the client is allowed to play the content, sets up the reporters,
 * validates audio format settings.
 */
public class PreparePlaybackSession extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Supplies the filter that limits the download lookup to downloads visible to the current
     * user.
     */
    private final DownloadFilterFactory mDownloadFilterFactory;

    /**
     * @param playbackSession - playback session.
     * @param eventBus - event bus for internal state change notifications.
     * @param exceptionCallback - adapter for reporting errors.
     */
    public PreparePlaybackSession(@Nonnull final PlaybackSession playbackSession,
                                  @Nonnull final EventBus eventBus,
                                  @Nonnull final ExceptionCallback exceptionCallback) {
        // Uses the singleton filter factory; the package-private constructor lets a different
        // factory be supplied.
        this(playbackSession, eventBus, DownloadFilterFactory.getInstance(), exceptionCallback);
    }

    PreparePlaybackSession(@Nonnull final PlaybackSession playbackSession,
                           @Nonnull final EventBus eventBus,
                           @Nonnull final DownloadFilterFactory downloadFilterFactory,
                           @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        // Resources and context are taken from the session without null checks, unlike the filter
        // factory.
        this.mPlaybackSessionResources = playbackSession.getResources();
        this.mPlaybackSessionContext = playbackSession.getContext();
        this.mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
    }

    @Override
    @SuppressWarnings("checkstyle:methodlength")
    protected void execute() throws MediaException {

        this.mPlaybackSessionResources.getLifecycleProfiler()
                .initialize(this.mPlaybackSessionResources.getEventReporter().getPlaybackReporter());

        VideoSpecification videoSpec = this.mPlaybackSessionContext.getVideoSpec();

        final AudioFormat requestedFormat = videoSpec.getAudioFormat();
        // Any surround-sound format is replaced when unsupported; non-surround formats pass
        // through unchanged.
        if (requestedFormat.isSurroundSound() && !this.mPlaybackSessionResources.getPlaybackSupportEvaluator().isDolbyDigitalPlusSupported(null)) {
            DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");
            // The builder copies the existing spec and changes only its audio format.
            videoSpec = VideoSpecification.newBuilder(videoSpec)
                                            .setAudioFormat(AudioFormat.STEREO)
                                            .build();
        }
        // Stored unconditionally, so the context always holds the spec actually used, whether or
        // not it was downgraded.
        this.mPlaybackSessionContext.setVideoSpec(videoSpec);

        final SmoothStreamingVideoPresentationEventReporter eventReporter = this.mPlaybackSessionResources.getEventReporter();

        final PlaybackEventTransport playbackEventTransport = this.mPlaybackSessionResources.getPlaybackEventTransport();
        // The reporter is bound to the transport before the loading event below is posted on it.
        eventReporter.bindForPlayback(playbackEventTransport);

        // initialize transport timing
        final PlayableContent playableContent = PlayableContent.newPlayableContent(videoSpec);
        // The spec's start time is the playback offset carried by the initial loading event.
        final TimeSpan offset = videoSpec.getStartTime();
        playbackEventTransport.postEvent(new InitialLoadingEvent(
                offset, playableContent.getTitleId(), playableContent.getUniqueIdentifier()));

        final UserDownloadManager downloadManager = this.mPlaybackSessionResources.getDownloadManager();

        Optional<User> currentUser = this.mPlaybackSessionResources.getIdentity().getHouseholdInfo().getCurrentUser();

        // This check runs before the trailer test, so even trailers fail without a current user.
        if (!currentUser.isPresent()) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
        }

        Optional<UserDownload> playableDownloadOptional;

        // Trailers are never looked up as downloads and always take the streaming branch.
        if (videoSpec.isTrailer()) {
            playableDownloadOptional = Optional.absent();
        } else {
            // The lookup is by title id, restricted to downloads that the filter marks visible to
            // the current user.
            playableDownloadOptional = downloadManager.getDownloadForAsin(videoSpec.getTitleId(),
                    this.mDownloadFilterFactory.visibleDownloadsForUser(currentUser));
        }

        if (playableDownloadOptional.isPresent()) {
            //This is a downloaded asset
            final UserDownload download = playableDownloadOptional.get();
            // A download plays under its owner's id rather than the current user's account id.
            this.mPlaybackSessionContext.setAccountId(download.getOwnerId());
            this.mPlaybackSessionContext.setDownload(download);
        } else {
            //This is a streamed asset
            this.mPlaybackSessionContext.setAccountId(currentUser.get().getAccountId());
            // The download is explicitly cleared to null, so a download left in the context from
            // before cannot make later tasks treat this stream as a download.
            this.mPlaybackSessionContext.setDownload(null);
        }
    }
}
