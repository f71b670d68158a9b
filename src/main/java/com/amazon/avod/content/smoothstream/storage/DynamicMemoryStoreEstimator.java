package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A Class that calculates the expected amount of Memory that will be used by the {@link DynamicMemoryStore} 
 * based on the values and configurations provided in by the {@code ContentSessionContext}, {@code MediaQualityConfig}, 
 * {@code SmoothStreamingPlaybackConfig}, and {@code DynamicMemoryStoreConfig}.
 * <p/>
 * To use the class, create an instance of it with the parameters required for calculation and callee can invoke 
 * {@link #getNativeMemoryAllocationMinInMegabytes()} method that will calculate the amount of memory the to be used 
 * by the {@link DynamicMemoryStore}.
 */
public class DynamicMemoryStoreEstimator {
    private final ContentSessionContext mContentSessionContext;
    private final String mVideoFourCC;
    private final MediaQualityConfig mMediaQualityConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;
    private final int mPastAndFutureBufferSizeSeconds;
    private final QualityLevelClamper mClamper;
    
    /**
     * Creates a DynamicMemoryStoreEstimator object with the parameters needed to estimate the amount of memory to be
     * used by {@link DynamicMemoryStore}.
     * 
     * @param contentSessionContext
     *            ContentSessionContext - context for current content session
     * @param mediaQualityConfig
     *            MediaQualityConfig
     * @param playbackConfig
     *            SmoothStreamingPlaybackConfig
     * @param dynamicMemoryStoreConfig
     *            DynamicMemoryStoreConfig
     */
    public DynamicMemoryStoreEstimator(@Nonnull final ContentSessionContext contentSessionContext,
                    @Nonnull final MediaQualityConfig mediaQualityConfig,
                    @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                    @Nonnull final DynamicMemoryStoreConfig dynamicMemoryStoreConfig) {
        mContentSessionContext = Preconditions.checkNotNull(contentSessionContext, "contentSessionContext");
        
        // The fourCC and buffer seconds are read once here, so later config changes are not seen
        // by this instance.
        mVideoFourCC = mContentSessionContext.getStreamSelections().getVideoStream().getFourCC();
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "smoothStreamingPlaybackConfig");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(dynamicMemoryStoreConfig,
                        "dynamicMemoryStoreConfig");
        
        mPastAndFutureBufferSizeSeconds = mPlaybackConfig.getStreamingFutureBufferSizeSeconds(null)
                        + mPlaybackConfig.getStreamingPastBufferSizeSeconds(null);
        mClamper = contentSessionContext.getClamper();
    }
    
    /**
     * Gets the minimum amount of Memory that will be allocated by the {@link DynamicMemoryStore}
     * 
     * @return an integer representing megabytes of memory
     */
    @Nonnegative
    public int getNativeMemoryAllocationMinInMegabytes() {
        
        final QualityLevel videThresholdQualityLevel = mContentSessionContext.getManifest().getHighestVideoQualityLevel();
        
        // With no video quality level in the manifest, the fixed config minimum is returned as is,
        // with no audio allowance added.
        if (videThresholdQualityLevel == null) {
            return mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes();
        }
        
        final int videoThresholdCap = videThresholdQualityLevel.getBitrate();
        final MediaQuality mediaQuality = mContentSessionContext.getState().getMediaQuality();
        final int mediaQualityCap = mMediaQualityConfig.getVideoStreamingBitrateCap(mediaQuality, 
                        mContentSessionContext.getMaxResolution(), mVideoFourCC);
        final int clampedLimit = mClamper.getHighestPlayableQuality().getBitrate();

        int targetBitrate;
        // Both branches reduce to the minimum of the manifest top bitrate, the media quality cap
        // and the clamper limit. Example: 8000000, 6000000 and 5000000 give 5000000.
        if (videoThresholdCap <= mediaQualityCap) { // only using video bitrate, but clamp it at the highestPlayableQuality
            targetBitrate = (videoThresholdCap > clampedLimit ? clampedLimit : videoThresholdCap);
        } else {
            targetBitrate = (mediaQualityCap <= clampedLimit ? mediaQualityCap : clampedLimit);
        }
        
        final int videoNativeMemoryAllocation = calculateBaseMemoryAllocationInMegabytes(targetBitrate);
        
        // A fixed audio allowance from config is added on top of the video estimate.
        return videoNativeMemoryAllocation + mDynamicMemoryStoreConfig.getNativeMemoryAllocationForAudioInMegabytes();
    }
    
    /**
     * Calculates the amount of memory based on bit rate provided and past/future buffers amount
     * 
     * @param highestMaxBitRate
     *            int - the highest desired bit rate for the media
     * @return int - the desired amount of memory in megabytes
     */
    @Nonnegative
    private int calculateBaseMemoryAllocationInMegabytes(final int highestMaxBitRate) {
        // The product is taken in long so it cannot overflow int. Example: 20000000 bps times 240
        // s is 4.8e9, above Integer.MAX_VALUE. The megabyte result is then cast back to int.
        final long bits = (long) highestMaxBitRate * mPastAndFutureBufferSizeSeconds;
        return (int) DataUnit.BITS.toMegaBytes(bits);
    }
}
