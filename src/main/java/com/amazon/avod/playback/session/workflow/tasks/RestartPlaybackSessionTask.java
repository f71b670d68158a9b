package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Tears down the running playback before a restart: the player and content session are shut down
 * while the reusable components are kept for the restarted session.
 */
public class RestartPlaybackSessionTask extends BasicTeardownTask {
    private final VideoSpecification mVideoSpecification;
    private final PlaybackRestartEvent mRestartEvent;

    public RestartPlaybackSessionTask(@Nonnull final EventBus eventBus,
                                      @Nonnull final ExceptionCallback exceptionCallback,
                                      @Nonnull final PlaybackSessionResources playbackSessionResources,
                                      @Nonnull final PlaybackSessionContext playbackSessionContext,
                                      @Nonnull final VideoSpecification videoSpecification,
                                      @Nonnull final PlaybackRestartEvent restartEvent) {
        super(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, true, null);
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mRestartEvent = Preconditions.checkNotNull(restartEvent, "restartEvent");
    }

    @Override
    protected void executePreContentSessionTerminationTasks() throws MediaException {
        DLog.logf("Restarting playback of %s: %s", mVideoSpecification.getTitleId(), mRestartEvent);
        // As in TeardownState, a RestartBeginEvent describes the old session's audio before anything is shut
        // down (the event adapter ends a restart only after it). The context already holds the new spec, so
        // the old one is the content session's. A session still restarting has no stream selections:
        // placeholders and a zero bitrate are sent.
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        final boolean unknown = contentSession.isRestarting();
        final ContentSessionContext old = unknown ? null : contentSession.getContext();
        final StreamIndex audio = unknown ? null : old.getStreamSelections().getAudioStream();
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new RestartBeginEvent(
                unknown ? mVideoSpecification : old.getSpecification(), mVideoSpecification,
                unknown ? "unknown" : MoreObjects.firstNonNull(audio.getLanguage(), "unknown"),
                unknown ? "unknown" : audio.getFourCC(),
                unknown ? 0 : old.getStreamSelections().getStartAudioQualityLevel().getBitrate(),
                unknown ? "unknown" : old.getStreamSelections().getSelectionParams(), mRestartEvent));
    }

    @Override
    protected void executePostContentSessionTerminationTasks() throws MediaException {
    }
}
