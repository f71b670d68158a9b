/*
 * Turns bitrate change events from the playback transport into video or audio quality change
 * events and posts them back onto the same transport. initialize stores the session context and
 * registers this object, and handleBitrateChange then routes each event by sample type. Both
 * branches look up a quality level of the selected stream with getQualityLevelLessThanEqual, at
 * that stream's consumption head and for the event's new bitrate, and post that level's data.
 * initialize must run before any event arrives, because both branches read mContext.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Promotes Bitrate Change events to Quality Change events
 */
public class SmoothStreamingBitrateChangeAdapter {
    /**
     * Source of the playback reporter that receives the invalid-resolution metric; its
     * getPlaybackReporter result may be null and is checked before use.
     */
    @Nonnull
    private final VideoPresentationEventReporter mPlaybackEventReporter;

    /**
     * Used both to subscribe this adapter (in initialize) and to post the derived quality change
     * events.
     */
    private final PlaybackEventTransport mEventTransport;
    /**
     * Null until initialize; every handler dereferences it, so events before initialize would
     * fail.
     */
    private ContentSessionContext mContext;
    private final SmoothStreamingPlaybackConfig mConfig;

    public SmoothStreamingBitrateChangeAdapter(final PlaybackEventTransport eventTransport,
                                               @Nonnull final VideoPresentationEventReporter playbackEventReporter,
                                               @Nonnull final SmoothStreamingPlaybackConfig config) {
        mEventTransport = eventTransport;
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mConfig =  Preconditions.checkNotNull(config, "config");
    }

    /**
     * TODO: Consider lazy init to avoid having to do this
     */
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Assigned before registering, so no event can reach a handler while the context is still
        // unset.
        mContext = context;
        mEventTransport.registerEventBusHandler(this);
    }

    /**
     * Handles Bitrate Change Event
     */
    @Subscribe
    public void handleBitrateChange(@Nonnull final BitrateChangeEvent event) {
        // Any sample type other than video or audio is dropped without posting anything.
        if (event.getSampleType() == SampleType.VIDEO_SAMPLE) {
            handleVideoBitrateChange(event);
        } else if (event.getSampleType() == SampleType.AUDIO_SAMPLE) {
            handleAudioBitrateChange(event);
        }
    }

    private void handleVideoBitrateChange(@Nonnull final BitrateChangeEvent event) {

        final StreamIndex videoStream = mContext.getStreamSelections().getVideoStream();
        // The cast requires the video stream to return VideoQualityLevel instances; any other
        // level type throws ClassCastException here.
        final VideoQualityLevel videoQualityLevel =
                (VideoQualityLevel) videoStream.getQualityLevelLessThanEqual(mContext.getState()
                                .getConsumptionHead(videoStream.getIndex()), event.getNewBitrate());

        final VideoResolution newResolution =
                new VideoResolution(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight());

        VideoResolution[] availableResolutions;
        // For downloads only the current quality level resolution is used as the available resolution.
        if(mContext.isDownload()) {
            // The single-element array always contains newResolution, so the invalid-resolution
            // metric below is never reported for downloads.
            availableResolutions = new VideoResolution[]{newResolution};
        } else {
            availableResolutions = mContext.getAvailableResolutions();
        }

        // The metric is only reported when enabled by config.
        if (!Arrays.asList(availableResolutions).contains(newResolution) &&
                mConfig.shouldReportInvalidResolutionSwitch()) {
            final StringBuilder extra = new StringBuilder();
            extra.append(String.format("Current:%s Available:", newResolution));
            for (final VideoResolution vr : availableResolutions) {
                extra.append(String.format("%s ", vr));
            }
            final String eventName = QOSEventName.Information.toString();
            final String metricName = "InvalidCurrentResolution";
            // With no playback reporter the metric is skipped, but the quality change event is
            // still posted.
            if (mPlaybackEventReporter.getPlaybackReporter() != null) {
                mPlaybackEventReporter.getPlaybackReporter().reportMetric(eventName,
                        metricName, null, extra.toString(), null);
            }
        }

        // Carries the resolved level's bitrate rather than the raw bitrate from the event,
        // together with the same available resolutions checked above.
        mEventTransport.postEvent(new VideoQualityChangeEvent(event.getEventTimeStamp(),
                videoQualityLevel.getBitrate(),
                newResolution,
                availableResolutions));
    }


    /**
     * Mirrors the video path without any resolution check; the cast requires the audio stream to
     * return AudioQualityLevel instances.
     */
    private void handleAudioBitrateChange(@Nonnull final BitrateChangeEvent event) {

        final StreamIndex audioStream = mContext.getStreamSelections().getAudioStream();
        final AudioQualityLevel audioQualityLevel =
                (AudioQualityLevel) audioStream.getQualityLevelLessThanEqual(mContext.getState()
                        .getConsumptionHead(audioStream.getIndex()), event.getNewBitrate());

        mEventTransport.postEvent(new AudioQualityChangeEvent(event.getEventTimeStamp(),
                audioQualityLevel.getBitrate(),
                audioQualityLevel.getAudioFormat()));
    }
}
