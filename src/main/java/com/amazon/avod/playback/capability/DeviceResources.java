/*
 * A process-wide holder for playback state that other components set and later read. Each mutable
 * field is volatile, so a write on one thread is seen by readers on others, but there is no
 * locking, so related values set one at a time may be read in a mixed state. Java heap figures are
 * computed on demand from the Runtime, while native heap figures are only what the last setter
 * stored. appendMemoryInformationToJsonObject and getMemoryUsageAsJsonString combine both kinds
 * into JSON.
 */
package com.amazon.avod.playback.capability;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the current playback uses of the device and how it is being played: Java and native heap
 * use, the content type, the heuristics in use and live stream timing. One instance for the
 * process; the playback components update it and reporting and diagnostics read it.
 */
public final class DeviceResources {
    /**
     * Built eagerly at class load with the process Runtime; the package-private constructor
     * accepts any Runtime, so another instance can be built within the package.
     */
    private static final DeviceResources INSTANCE = new DeviceResources(Runtime.getRuntime());
    /**
     * 1024 * 1024 = 1,048,576 bytes, so dividing a byte count by it gives mebibytes as a double.
     */
    private static final double BYTES_PER_MEGABYTE = 1024.0 * 1024.0;

    private final Runtime mRuntime;
    /**
     * Starts at Feature; the strategy strings start empty, the heuristic starts null, and the
     * numeric fields start at zero until set.
     */
    private volatile ContentType mContentType = ContentType.Feature;
    private volatile HeuristicAlgorithm mHeuristicAlgorithm;
    private volatile String mTimeoutStrategy = "";
    private volatile String mReviewProgressStrategy = "";
    private volatile String mTunneledPlaybackInfo = "";
    private volatile int mDelayBehindLiveHeadInSeconds;
    /**
     * Whole seconds: the setter truncates its double argument toward zero.
     */
    private volatile long mMinimumUpdatePeriodInSeconds;
    /**
     * The native heap fields are int, so a byte count above Integer.MAX_VALUE (about 2 GiB) cannot
     * be stored.
     */
    private volatile int mNativeHeapAvailableSizeInBytes;
    private volatile int mNativeHeapMaxSizeInBytes;
    private volatile int mNativeHeapUsedSizeInBytes;

    DeviceResources(@Nonnull final Runtime runtime) {
        mRuntime = Preconditions.checkNotNull(runtime, "runtime");
    }

    @Nonnull
    public static DeviceResources getInstance() {
        return INSTANCE;
    }

    public double getCurrentApplicationMemoryUsageInMB() {
        // Used heap is the heap currently allocated minus its free part; for example, a total of
        // 64 MiB with 16 MiB free gives 48.0. Heap the VM could still allocate beyond totalMemory
        // is not counted.
        return (mRuntime.totalMemory() - mRuntime.freeMemory()) / BYTES_PER_MEGABYTE;
    }

    public double getApplicationMaxHeapSizeMaxHeapSizeInMB() {
        // Runtime.maxMemory returns Long.MAX_VALUE when the VM has no inherent limit, which would
        // make this figure huge.
        return mRuntime.maxMemory() / BYTES_PER_MEGABYTE;
    }

    /**
     * Adds the Java and native heap use to a JSON object (a QoS note).
     */
    public void appendMemoryInformationToJsonObject(@Nonnull final JSONObject json) {
        // A JSONException from any put is logged and swallowed, leaving the keys put before it in
        // the object; the caller sees no error.
        try {
            json.put("javaHeapUsedMB", getCurrentApplicationMemoryUsageInMB());
            json.put("javaHeapMaxMB", getApplicationMaxHeapSizeMaxHeapSizeInMB());
            // The native figures are the last values set, or zero if no setter has run, not fresh
            // readings.
            json.put("nativeHeapUsedBytes", mNativeHeapUsedSizeInBytes);
            json.put("nativeHeapMaxBytes", mNativeHeapMaxSizeInBytes);
            json.put("nativeHeapAvailableBytes", mNativeHeapAvailableSizeInBytes);
        } catch (final JSONException e) {
            DLog.exceptionf(e, "Unable to add memory information");
        }
    }

    @Nonnull
    public String getMemoryUsageAsJsonString() {
        // A new object is made on each call, so the string holds only the memory keys.
        final JSONObject json = new JSONObject();
        appendMemoryInformationToJsonObject(json);
        return json.toString();
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    public void setContentType(@Nonnull final ContentType contentType) {
        // Null is rejected, so getContentType never returns null.
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    @Nullable
    public HeuristicAlgorithm getHeuristicAlgorithm() {
        return mHeuristicAlgorithm;
    }

    /**
     * Null is allowed and is also the starting value, so readers must handle a missing heuristic.
     */
    public void setHeuristicAlgorithm(@Nullable final HeuristicAlgorithm heuristicAlgorithm) {
        mHeuristicAlgorithm = heuristicAlgorithm;
    }

    @Nonnull
    public String getTimeoutStrategy() {
        return mTimeoutStrategy;
    }

    public void setTimeoutStrategy(@Nonnull final String timeoutStrategy) {
        // Rejects null; an empty string is accepted and is also the starting value, as for the
        // other strategy.
        mTimeoutStrategy = Preconditions.checkNotNull(timeoutStrategy, "timeoutStrategy");
    }

    @Nonnull
    public String getReviewProgressStrategy() {
        return mReviewProgressStrategy;
    }

    public void setReviewProgressStrategy(@Nonnull final String reviewProgressStrategy) {
        mReviewProgressStrategy = Preconditions.checkNotNull(reviewProgressStrategy, "reviewProgressStrategy");
    }

    /**
     * @return how the video is rendered in tunneled mode, as the tunneled playback evaluator set it.
     */
    @Nonnull
    public String getTunneledPlaybackInfo() {
        return mTunneledPlaybackInfo;
    }

    public void setTunneledPlaybackInfo(@Nonnull final String tunneledPlaybackInfo) {
        // Rejects null; empty, the starting value, is accepted.
        mTunneledPlaybackInfo = Preconditions.checkNotNull(tunneledPlaybackInfo, "tunneledPlaybackInfo");
    }

    public int getDelayBehindLiveHeadInSeconds() {
        return mDelayBehindLiveHeadInSeconds;
    }

    public void setDelayBehindLiveHeadInSeconds(final int delayBehindLiveHeadInSeconds) {
        // Stored as given, with no sign or range check.
        mDelayBehindLiveHeadInSeconds = delayBehindLiveHeadInSeconds;
    }

    /**
     * @return the live manifest's minimum update period, in whole seconds.
     */
    public long getMinimumUpdatePeriodInSeconds() {
        return mMinimumUpdatePeriodInSeconds;
    }

    public void setMinimumUpdatePeriodInSeconds(final double minimumUpdatePeriodInSeconds) {
        // The cast truncates toward zero, so 2.9 becomes 2 and 0.5 becomes 0; NaN becomes 0, and
        // values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
        mMinimumUpdatePeriodInSeconds = (long) minimumUpdatePeriodInSeconds;
    }

    public int getNativeHeapAvailableSizeInBytes() {
        return mNativeHeapAvailableSizeInBytes;
    }

    public void setNativeHeapAvailableSizeInBytes(final int nativeHeapAvailableSizeInBytes) {
        mNativeHeapAvailableSizeInBytes = nativeHeapAvailableSizeInBytes;
    }

    public int getNativeHeapMaxSizeInBytes() {
        return mNativeHeapMaxSizeInBytes;
    }

    public void setNativeHeapMaxSizeInBytes(final int nativeHeapMaxSizeInBytes) {
        mNativeHeapMaxSizeInBytes = nativeHeapMaxSizeInBytes;
    }

    public int getNativeHeapUsedSizeInBytes() {
        return mNativeHeapUsedSizeInBytes;
    }

    public void setNativeHeapUsedSizeInBytes(final int nativeHeapUsedSizeInBytes) {
        mNativeHeapUsedSizeInBytes = nativeHeapUsedSizeInBytes;
    }

    @Nonnull
    public String getDeviceProfileName() {
        // The name is not stored here: each call reads it from the third-party configuration
        // profile singleton.
        return ThirdPartyConfigurationProfile.getInstance().getDeviceProfileName();
    }
}
