/*
 * Plain holder of per-poll renderer counters and timings, alongside running totals. The fields are
 * protected with getters only, so only subclasses or code in this package can write them. Nothing
 * in the class computes, sums or resets a value; each one is whatever was last written.
 */
package com.amazon.avod.media.playback.support;

import javax.annotation.Nonnull;

/**
 * Renderer counters of the running playback, filled in by the renderer each time it is polled.
 */
public class MutableRendererPerformanceData {
    protected int mLastTime;
    protected int mSourceDropNum;
    protected int mCodecDropNum;
    protected int mRenderDropNum;
    protected int mDecodedNum;
    protected int mRenderNum;
    protected int mSourceTimeNum;
    protected int mCodecTimeNum;
    protected int mRenderTimeNum;
    protected int mJitterNum;
    protected int mCodecErrorsNum;
    protected int mCpuLoad;
    protected int mFrequency;
    protected int mMaxFrequency;
    protected int mWorstDecodeTime;
    protected int mWorstRenderTime;
    protected int mAverageDecodeTime;
    protected int mAverageRenderTime;
    /**
     * Each Total field sits beside a per-poll counterpart, such as mTotalSourceDropNum beside
     * mSourceDropNum. This class only stores the totals and never accumulates them.
     */
    protected int mTotalCPULoad;
    protected int mTotalPlaybackDuration;
    protected int mTotalSourceDropNum;
    protected int mTotalCodecDropNum;
    protected int mTotalRenderDropNum;
    protected int mTotalDecodedNum;
    protected int mTotalRenderNum;
    /**
     * Defaults to false until a writer sets it.
     */
    protected boolean mIsLowPerformanceDetected;

    /**
     * Every field starts at Java's default of zero or false, so a fresh instance reads as no
     * activity and no low performance.
     */
    public MutableRendererPerformanceData() {
    }

    /**
     * A copy of the given data, so later polls into the source don't change it.
     */
    public MutableRendererPerformanceData(@Nonnull final MutableRendererPerformanceData other) {
        // Every field has to be listed here. A field added to the class but left out of this copy
        // would read as zero or false in every snapshot.
        mLastTime = other.mLastTime;
        mSourceDropNum = other.mSourceDropNum;
        mCodecDropNum = other.mCodecDropNum;
        mRenderDropNum = other.mRenderDropNum;
        mDecodedNum = other.mDecodedNum;
        mRenderNum = other.mRenderNum;
        mSourceTimeNum = other.mSourceTimeNum;
        mCodecTimeNum = other.mCodecTimeNum;
        mRenderTimeNum = other.mRenderTimeNum;
        mJitterNum = other.mJitterNum;
        mCodecErrorsNum = other.mCodecErrorsNum;
        mCpuLoad = other.mCpuLoad;
        mFrequency = other.mFrequency;
        mMaxFrequency = other.mMaxFrequency;
        mWorstDecodeTime = other.mWorstDecodeTime;
        mWorstRenderTime = other.mWorstRenderTime;
        mAverageDecodeTime = other.mAverageDecodeTime;
        mAverageRenderTime = other.mAverageRenderTime;
        mTotalCPULoad = other.mTotalCPULoad;
        mTotalPlaybackDuration = other.mTotalPlaybackDuration;
        mTotalSourceDropNum = other.mTotalSourceDropNum;
        mTotalCodecDropNum = other.mTotalCodecDropNum;
        mTotalRenderDropNum = other.mTotalRenderDropNum;
        mTotalDecodedNum = other.mTotalDecodedNum;
        mTotalRenderNum = other.mTotalRenderNum;
        mIsLowPerformanceDetected = other.mIsLowPerformanceDetected;
    }

    /**
     * Getters return the stored value as is, so two reads with no write between them always agree.
     */
    public int getLastTime() {
        return mLastTime;
    }

    public int getSourceDropNum() {
        return mSourceDropNum;
    }

    public int getCodecDropNum() {
        return mCodecDropNum;
    }

    public int getRenderDropNum() {
        return mRenderDropNum;
    }

    public int getDecodedNum() {
        return mDecodedNum;
    }

    public int getRenderNum() {
        return mRenderNum;
    }

    public int getSourceTimeNum() {
        return mSourceTimeNum;
    }

    public int getCodecTimeNum() {
        return mCodecTimeNum;
    }

    public int getRenderTimeNum() {
        return mRenderTimeNum;
    }

    public int getJitterNum() {
        return mJitterNum;
    }

    public int getCodecErrorsNum() {
        return mCodecErrorsNum;
    }

    public int getCpuLoad() {
        return mCpuLoad;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public int getMaxFrequency() {
        return mMaxFrequency;
    }

    public int getWorstDecodeTime() {
        return mWorstDecodeTime;
    }

    public int getWorstRenderTime() {
        return mWorstRenderTime;
    }

    public int getAverageDecodeTime() {
        return mAverageDecodeTime;
    }

    public int getAverageRenderTime() {
        return mAverageRenderTime;
    }

    public int getTotalCPULoad() {
        return mTotalCPULoad;
    }

    public int getTotalPlaybackDuration() {
        return mTotalPlaybackDuration;
    }

    public int getTotalSourceDropNum() {
        return mTotalSourceDropNum;
    }

    public int getTotalCodecDropNum() {
        return mTotalCodecDropNum;
    }

    public int getTotalRenderDropNum() {
        return mTotalRenderDropNum;
    }

    public int getTotalDecodedNum() {
        return mTotalDecodedNum;
    }

    public int getTotalRenderNum() {
        return mTotalRenderNum;
    }

    public boolean isLowPerformanceDetected() {
        return mIsLowPerformanceDetected;
    }
}
