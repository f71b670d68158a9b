/*
 * Turns presentation and player callbacks into calls on a QoS playback event reporter. initialize
 * must run first: it registers with the presentation, stores the video specification that onStart
 * reads, and reports the starting bitrate, resolution and player start. onPrepared reports content
 * metadata and only then registers with the player for state and buffer events, so those callbacks
 * begin after preparation. Most player callbacks convert the context's play head from milliseconds
 * to a TimeSpan and pass it along with the current time.
 */
package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * A representation of the QoS code which can take a VideoPresentation and QoSReporter, and act upon player
 * events.
 */
public class QoSVideoPlayerEventInterpreter implements PlaybackStateEventListener, VideoPresentationEventListener, PlaybackSessionBufferEventListener {

    /**
     * Set in initialize and read by onStart, so a start event arriving before initialize would hit
     * a null field.
     */
    private VideoSpecification mVideoSpec;

    private final PlaybackEventReporter mReporter;

    public QoSVideoPlayerEventInterpreter(PlaybackEventReporter sessionReporter) {
        mReporter = sessionReporter;
    }

    public void initialize(VideoPresentation presentation) {
        // Registers for presentation events before reading the specification. A null presentation
        // throws here, before any reporting.
        Preconditions.checkNotNull(presentation).setListener(this);

        mVideoSpec = presentation.getSpecification();

        final VideoAttributes attrs = mVideoSpec.getAttributes();

        mReporter.onBitrateChange(attrs.getBitrate());
        mReporter.onResolutionChanged(attrs.getResolution());

        // Pairs the specification's start time with the current wall-clock time.
        mReporter.onMediaPlayerStart(
                presentation.getSpecification().getStartTime(),
                TimeSpan.now());
    }
    @Override
    public void onStart(PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());

        // The cast drops fractions, so a play head of 12900 ms is reported as index 12.
        mReporter.onInitialPlaybackIndex((long) playHead.getTotalSeconds());

        final String playerName = context.getPlayerType().name();

        // The player type name is passed for two parameters, DRM is reported as none, and the
        // audio adaptation context is built from empty strings and zero.
        mReporter.onPlaybackStart(playHead,
                TimeSpan.now(),
                mVideoSpec.getReportingTag(),
                null,
                playerName, playerName,
                DrmScheme.NONE.toString(),
                null,
                new AudioAdaptationSetSwitchContext("", 0, "", ""));
    }

    @Override
    public void onStop(PlaybackEventContext context) {
        final TimeSpan now = TimeSpan.now();

        // Stop and session reporting share one timestamp, so both refer to the same instant.
        mReporter.onPlaybackStop(now);
        mReporter.reportSession(now);
    }

    @Override
    public void onResume(PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.onPlay(playHead, TimeSpan.now());
    }

    @Override
    public void onPause(PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.onPause(playHead, TimeSpan.now());
    }

    @Override
    public void onSeekStart(TimeSpan targetSeekTime, PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportSeekStart(playHead, TimeSpan.now());
    }

    @Override
    public void onSeekEnd(PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportSeekEnd(playHead, TimeSpan.now());
    }

    @Override
    public void onBufferStart(PlaybackBufferEventType bufferEventType, PlaybackEventContext context, @Nullable String bufferingSource) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportBufferStart(playHead, TimeSpan.now(), bufferingSource);
    }

    @Override
    public void onBufferEnd(PlaybackBufferEventType bufferEventType, PlaybackEventContext context) {
        final TimeSpan playHead = TimeSpan.fromMilliseconds(context.getPlayHeadPositionInMillis());
        mReporter.reportBufferEnd(playHead, TimeSpan.now());
    }

    @Override
    public void onError(VideoPresentation presentation, MediaErrorCode errorCode) {
        // The description is "Error " followed by the error code's string form.
        String errorDescription = String.format("Error %s", errorCode);
        final TimeSpan timeSpan = TimeSpan.now();
        // 3 is the playback error type code
        mReporter.onPlaybackError(timeSpan, 3, errorDescription, null, null);
    }

    @Override
    public void onPrepared(VideoPresentation presentation, PlaybackDataSource dataSource) {

        final TimeSpan duration = TimeSpan.fromMilliseconds(presentation.getPlayer().getDuration());
        final VideoSpecification videoSpec = presentation.getSpecification();

        // Only DOWNLOADED maps to download delivery; any other data source, including null, is
        // reported as streaming.
        final DeliveryType deliveryType =
                (dataSource == PlaybackDataSource.DOWNLOADED) ? DeliveryType.DOWNLOAD : DeliveryType.STREAMING;
        mReporter.setContentMetadata(deliveryType, duration);
        mReporter.setInitialCdnConnection(null, null, videoSpec.getUrl(), null);

        // Now that we are prepared, we can add ourselves to player listeners.
        VideoPlayer player = presentation.getPlayer();
        // The casts pick the matching addListener overload, since this class implements both
        // listener interfaces.
        player.addListener((PlaybackStateEventListener)this);
        player.addListener((PlaybackSessionBufferEventListener)this);
    }

    /**
     * Completion and termination send nothing; the session is reported from onStop instead.
     */
    @Override
    public void onCompletion(VideoPresentation presentation) {
    }

    @Override
    public void onTerminated() {
    }


    @Override
    public void onStarted(VideoPresentation presentation, PlaybackDataSource dataSource) {
        // Does nothing at all right now.
    }

    /**
     * @param percentBuffered Percent buffered
     */
    @Override
    public void onBufferProgress(float percentBuffered) {
        // Do nothing here
    }
}
