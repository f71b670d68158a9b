package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The legacy performance monitor: when the player reports that playback does not keep up, it lowers the session's
 * sustainable video quality level (which the bitrate selection keeps video at or below). A minor issue steps one
 * quality level down, a major one two levels, a critical one to the lowest level allowed. It never goes below the
 * lowest playback bitrate the device capability config gives (or the stream's lowest level).
 */
public class SmoothStreamingPerformanceMonitor implements PerformanceMonitor {
    private final SmoothStreamingPlaybackPerformanceConfig mPerformanceConfig;
    private final SmoothStreamingDeviceCapabilityConfig mDeviceCapabilityConfig;
    private final DeviceCapability mDeviceCapability;

    private ContentSessionState mState;
    private StreamIndex mVideoStream;

    public SmoothStreamingPerformanceMonitor(@Nonnull final SmoothStreamingPlaybackPerformanceConfig performanceConfig,
            @Nonnull final SmoothStreamingDeviceCapabilityConfig deviceCapabilityConfig,
            @Nonnull final DeviceCapability deviceCapability) {
        mPerformanceConfig = Preconditions.checkNotNull(performanceConfig, "performanceConfig");
        mDeviceCapabilityConfig = Preconditions.checkNotNull(deviceCapabilityConfig, "deviceCapabilityConfig");
        mDeviceCapability = Preconditions.checkNotNull(deviceCapability, "deviceCapability");
    }

    @Override
    public synchronized void begin(final ContentAccessor accessor, final ContentSessionState state,
            final StreamIndex videoStream) {
        mState = Preconditions.checkNotNull(state, "state");
        mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
    }

    @Override
    public synchronized void end() {
        mState = null;
        mVideoStream = null;
    }

    @Override
    public synchronized void setPlaybackPerformanceReport(final PlaybackPerformanceReport playbackPerformanceReport) {
        Preconditions.checkNotNull(playbackPerformanceReport, "playbackPerformanceReport");
        if (mState == null) {
            return;
        }
        final int stepsDown;
        switch (playbackPerformanceReport.getSeverity()) {
            case MINOR:
                stepsDown = 1;
                break;
            case MAJOR:
                stepsDown = 2;
                break;
            case CRITICAL:
                stepsDown = Integer.MAX_VALUE;
                break;
            default:
                return;
        }
        final QualityLevel[] levels = mVideoStream.getSortedQualityLevels(mState.getConsumptionHead(mVideoStream.getIndex()));
        if (levels.length == 0) {
            return;
        }
        final int lowestAllowedIndex = getLowestAllowedIndex(levels);
        final int currentIndex = getCurrentIndex(levels);
        final int newIndex = (int) Math.max(lowestAllowedIndex, (long) currentIndex - stepsDown);
        if (newIndex < currentIndex) {
            DLog.logf("Performance %s (%s, %s cores): capping video at %s bps", playbackPerformanceReport.getSeverity(),
                    playbackPerformanceReport.getReason(), mDeviceCapability.getNumberOfCores(), levels[newIndex].getBitrate());
            mState.setSustainableQualityLevel(levels[newIndex]);
        }
    }

    /**
     * @return the index of the level playback is capped at now: the highest level within the sustainable level, or
     * the highest level when there is no cap yet
     */
    private int getCurrentIndex(@Nonnull final QualityLevel[] levels) {
        final QualityLevel sustainable = mState.getSustainableQualityLevel();
        if (sustainable == null) {
            return levels.length - 1;
        }
        int index = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getBitrate() <= sustainable.getBitrate()) {
                index = i;
            }
        }
        return index;
    }

    private int getLowestAllowedIndex(@Nonnull final QualityLevel[] levels) {
        final int lowestPlaybackBitrate = mDeviceCapabilityConfig.getLowestPlaybackBitrate();
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].getBitrate() >= lowestPlaybackBitrate) {
                return i;
            }
        }
        return levels.length - 1;
    }
}
