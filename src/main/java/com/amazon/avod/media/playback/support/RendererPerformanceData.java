package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Wraps {@link MutableRendererPerformanceData} and other buffer data to better provide data needed
 * for playback metrics.
 */
public class RendererPerformanceData {

    /**
     * Any negative value here is a sentinel. The fps and dropped-frame getters then compute their
     * result from mPerformanceData instead of returning the stored number.
     */
    private static final int UNDEFINED = -1;
    /**
     * Shared instance with fps 0, drops 0, bitrate -1 and no buffers. Because 0 is not negative,
     * its fps and drop getters report 0 and do not derive anything.
     */
    public static final RendererPerformanceData EMPTY_PERF_DATA = new RendererPerformanceData();

    private final MutableRendererPerformanceData mPerformanceData;
    private final double mFramesPerSecond;
    private final int mTotalDroppedFrames;
    private final int mLastDecodedSampleBitrate;
    private final List<Buffer> mRendererBuffers;

    /**
     * Fps and drops are fixed at 0, so both getters return 0 rather than a derived value.
     */
    public RendererPerformanceData() {
        this(0, 0, UNDEFINED, new MutableRendererPerformanceData(), ImmutableList.<Buffer>of());
    }

    /**
     * Drops are fixed at 0. Every per-poll getter reads from a freshly constructed
     * MutableRendererPerformanceData.
     */
    public RendererPerformanceData(final double framesPerSecond, @Nonnull final List<Buffer> rendererBuffers) {
        this(framesPerSecond, 0, UNDEFINED, new MutableRendererPerformanceData(), rendererBuffers);
    }

    public RendererPerformanceData(final double framesPerSecond, final int totalDroppedFrames, final int lastDecodedSampleBitrate,
                                   @Nonnull final List<Buffer> rendererBuffers) {
        this(framesPerSecond, totalDroppedFrames, lastDecodedSampleBitrate, new MutableRendererPerformanceData(), rendererBuffers);
    }

    /**
     * Fps and drops are UNDEFINED, so both getters derive from this data. Bitrate stays -1. The
     * wrapped object is a new MutableRendererPerformanceData built from the argument, not the
     * caller's instance.
     */
    public RendererPerformanceData(final MutableRendererPerformanceData performanceData, @Nonnull final List<Buffer> rendererBuffers) {
        this(UNDEFINED, UNDEFINED, UNDEFINED, new MutableRendererPerformanceData(performanceData), rendererBuffers);
    }

    /**
     * Every public constructor ends here. The buffer list is stored as passed, so later changes to
     * the caller's list show through getRendererBuffers().
     */
    private RendererPerformanceData(final double framesPerSecond, final int totalDroppedFrames, final int lastDecodedSampleBitrate,
                                    @Nonnull final MutableRendererPerformanceData performanceData, @Nonnull final List<Buffer> rendererBuffers) {
        mFramesPerSecond = framesPerSecond;
        mTotalDroppedFrames = totalDroppedFrames;
        mLastDecodedSampleBitrate = lastDecodedSampleBitrate;
        mPerformanceData = Preconditions.checkNotNull(performanceData, "performanceData");
        mRendererBuffers = Preconditions.checkNotNull(rendererBuffers, "rendererBuffers");
    }

    /**
     * This will return the average if no FPS was set during instantiation, otherwise it will return the FPS that was
     * passed into the constructor
     *
     * @return rendered frames divided by total play time in seconds or the constructor set frames per second number
     */
    public double getAverageFramesPerSecond() {
        // Zero counts as set. Only a negative value, which only the MutableRendererPerformanceData
        // constructor supplies, falls through to the derived average.
        if (mFramesPerSecond >= 0) {
            return mFramesPerSecond;
        }
        // Duration is in milliseconds, and dividing by 1000.0 forces double arithmetic. Example:
        // 3000 rendered frames over 120000 ms gives 3000 / 120.0 = 25.0 fps. A zero duration
        // returns 0 instead of a double division by zero.
        return mPerformanceData.getTotalPlaybackDuration() != 0 ?
                mPerformanceData.getTotalRenderNum() / (mPerformanceData.getTotalPlaybackDuration()/1000.0)
                : 0;
    }

    /**
     * This will return the total drop number if no total drop number was set during instantiation, otherwise it will return
     * the total number of drops that was passed into the constructor
     *
     * @return total dropped number from start of playback or a constructor set number
     */
    public int getTotalRenderDropNum() {
        // As with fps, 0 is a real value. Only a negative count defers to the running total in
        // mPerformanceData.
        if (mTotalDroppedFrames >= 0) {
            return mTotalDroppedFrames;
        }
        return mPerformanceData.getTotalRenderDropNum();
    }

    /**
     * Returns the average decoded sample bitrate since we last polled new renderer performance data
     *
     * @return Decoded sample bitrate or -1 if not set
     */
    public int getLastDecodedSampleBitrate() {
        // This value is never derived from mPerformanceData. It is -1 unless the four-argument
        // constructor supplied it.
        return mLastDecodedSampleBitrate;
    }

    /**
     * Returns the time that a statistic was last measured. This time is measured in milliseconds
     * relative to when the playback schemes have been initialized.
     *
     * @return Last time statistics were measured
     */
    public int getLastTime() {
        return mPerformanceData.getLastTime();
    }

    /**
     * Returns the amount of frames dropped by the source media since we last polled new renderer performance data
     *
     * @return Source drop number or -1 if not set
     */
    public int getSourceDropNum() {
        return mPerformanceData.getSourceDropNum();
    }

    /**
     * Returns the amount of frames dropped by the video decoder since we last polled new renderer performance data
     *
     * @return Codec drop number or -1 if not set
     */
    public int getCodecDropNum() {
        return mPerformanceData.getCodecDropNum();
    }

    /**
     * Returns the amount of frames dropped by the render since we last polled new renderer performance data
     *
     * @return Render drop number or -1 if not set
     */
    public int getRenderDropNum() {
        return mPerformanceData.getRenderDropNum();
    }

    /**
     * Returns the amount of media samples decoded since we last polled new renderer performance data
     *
     * @return Decoded number or -1 if not set
     */
    public int getDecodedNum() {
        return mPerformanceData.getDecodedNum();
    }

    /**
     * Returns the amount of media samples rendered since we last polled new renderer performance data
     *
     * @return Render number or -1 if not set
     */
    public int getRenderNum() {
        return mPerformanceData.getRenderNum();
    }

    /**
     * Returns the average time in milliseconds spent on waiting media sample from the source media
     * since last stats update
     *
     * @return Source media sample wait time or -1 if not set
     */
    public int getSourceTimeNum() {
        return mPerformanceData.getSourceTimeNum();
    }

    /**
     * Returns the average time in milliseconds spent waiting on media samples to be decoded since
     * we last polled new renderer performance data
     *
     * @return Codec time spent or -1 if not set
     */
    public int getCodecTimeNum() {
        return mPerformanceData.getCodecTimeNum();
    }

    /**
     * Returns the average time in milliseconds spent waiting on media frames to be rendered since
     * we last polled new renderer performance data
     *
     * @return Render time spent or -1 if not set
     */
    public int getRenderTimeNum() {
        return mPerformanceData.getRenderTimeNum();
    }

    /**
     * Returns the average time in milliseconds that media arrived from the source media player
     * before render time output since we last polled new renderer performance data
     *
     * @return Av video jitter or -1 if not set
     */
    public int getJitterNum() {
        return mPerformanceData.getJitterNum();
    }

    /**
     * Returns the amount of codec errors or crashes since we last polled new renderer performance data
     *
     * @return Codec error or crash number or -1 if not set
     */
    public int getCodecErrorsNum() {
        return mPerformanceData.getCodecErrorsNum();
    }

    /**
     * Returns the average cpu load in a device since we last polled new renderer performance data
     *
     * @return Cpu load percentage or -1 if not set
     */
    public int getCpuLoad() {
        return mPerformanceData.getCpuLoad();
    }

    /**
     * Returns the average cpu frequency since we last polled new renderer performance data
     *
     * @return Cpu frequency or -1 if not set
     */
    public int getFrequency() {
        return mPerformanceData.getFrequency();
    }

    /**
     * Returns the max cpu frequency since we last polled new renderer performance data
     *
     * @return Cpu max frequency or -1 if not set
     */
    public int getMaxFrequency() {
        return mPerformanceData.getMaxFrequency();
    }

    /**
     * Returns the worst time it took to decode a frame in milliseconds since we last polled new
     * renderer performance data
     *
     * @return Worst time it took to decode a sample or -1 if not set
     */
    public int getWorstDecodeTime() {
        return mPerformanceData.getWorstDecodeTime();
    }

    /**
     * Returns the worst time it took to render a frame in milliseconds since we last polled new
     * renderer performance data
     *
     * @return Worst time it took to render a sample or -1 if not set
     */
    public int getWorstRenderTime() {
        return mPerformanceData.getWorstRenderTime();
    }

    /**
     * Returns the average time it took to decode a frame in milliseconds since we last polled new
     * renderer performance data
     *
     * @return Average time it took to decode a sample or -1 if not set
     */
    public int getAverageDecodeTime() {
        return mPerformanceData.getAverageDecodeTime();
    }

    /**
     * Returns the average time it took to render a frame in milliseconds since we last polled new
     * renderer performance data
     *
     * @return Average time it took to render a sample or -1 if not set
     */
    public int getAverageRenderTime() {
        return mPerformanceData.getAverageRenderTime();
    }

    /**
     * Returns the total cpu load in a device since we last polled new renderer performance data
     *
     * @return Total cpu load or -1 if not set
     */
    public int getTotalCPULoad() {
        return mPerformanceData.getTotalCPULoad();
    }

    /**
     * Returns the total duration in milliseconds spent on playback since the playback started
     *
     * @return Total duration of playback or -1 if not set
     */
    public int getTotalPlaybackDuration() {
        return mPerformanceData.getTotalPlaybackDuration();
    }

    /**
     * Returns the total amount of frames dropped by the source media since the playback started
     *
     * @return Total source drop number or -1 if not set
     */
    public int getTotalSourceDropNum() {
        return mPerformanceData.getTotalSourceDropNum();
    }

    /**
     * Returns the total amount of frames dropped by the video decoder since the playback started
     *
     * @return Total codec drop number or -1 if not set
     */
    public int getTotalCodecDropNum() {
        return mPerformanceData.getTotalCodecDropNum();
    }

    /**
     * Returns the total amount of media samples decoded since the playback started
     *
     * @return Total decoded number or -1 if not set
     */
    public int getTotalDecodedNum() {
        return mPerformanceData.getTotalDecodedNum();
    }

    /**
     * Returns the total amount of media samples rendered since the playback started
     *
     * @return Total render number or -1 if not set
     */
    public int getTotalRenderNum() {
        return mPerformanceData.getTotalRenderNum();
    }

    /**
     * Returns if the performance has been detected to be low performing since the playback started
     *
     * @return True if playback performed low performing measured by render time rate and jitter or false if it has been normal
     */
    public boolean isLowPerformanceDetected() {
        return mPerformanceData.isLowPerformanceDetected();
    }

    /**
     * Returns the same list instance given at construction, not a copy.
     */
    @Nonnull
    public List<Buffer> getRendererBuffers() {
        return mRendererBuffers;
    }
}
