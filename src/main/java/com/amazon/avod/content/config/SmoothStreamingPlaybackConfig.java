/*
 * Declares every streaming and download setting as a field built through the MediaConfigBase
 * factory methods, each from a key string and a default, and exposes them through getters on the
 * shared INSTANCE. Getters call getValue() on each use and keep no state of their own, so they
 * return whatever the config value yields at that moment. Three getters choose between a live and
 * a VOD value by a flag, while the three-argument cache size getter and the retry delay getter
 * pick one of several values by the kind of playback or session. Time settings come back as
 * TimeSpan, with milliseconds as the unit passed for each.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.FragmentValidationMode;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.urlvending.FailoverMap;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-overridable settings of streaming and downloading content: buffer sizes, timeouts, retries,
 * memory and store choices. The heuristics passed to the buffer and cache size getters may be null;
 * the configured values apply to every heuristics.
 */
public class SmoothStreamingPlaybackConfig extends MediaConfigBase {
    /**
     * Built once when the class loads; with the package-private constructor, code outside the
     * package uses this one instance rather than making its own.
     */
    public static final SmoothStreamingPlaybackConfig INSTANCE = new SmoothStreamingPlaybackConfig();

    /**
     * The second argument of each boolean setting is its default, so with no override, listing
     * languages across audio formats, fragment repair on WAN and the file-backed content store map
     * are off, while baseline deletion in live streaming and multi-period support for legacy live
     * streams are on.
     */
    private final ConfigurationValue<Boolean> mAllowListingLanguagesAcrossAudioFormats = newBooleanConfigValue("playback_allowListingLanguagesAcrossAudioFormats", false);
    private final ConfigurationValue<Boolean> mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming = newBooleanConfigValue("playback_deleteBaselineAfterDownloadingUpgradeInLiveStreaming", true);
    private final ConfigurationValue<Boolean> mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback = newBooleanConfigValue("playback_enableFragmentBasedAudioStreamSelectionForProgressivePlayback", false);
    private final ConfigurationValue<Boolean> mFragmentRepairEnabledOnWAN = newBooleanConfigValue("playback_fragmentRepairEnabledOnWAN", false);
    private final ConfigurationValue<Boolean> mIsFilebackedContentStoreMapNeeded = newBooleanConfigValue("playback_isFilebackedContentStoreMapNeeded", false);
    private final ConfigurationValue<Boolean> mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled = newBooleanConfigValue("playback_multiPeriodManifestSupportForLegacyLiveStreamsEnabled", true);
    private final ConfigurationValue<Boolean> mNativeMemoryAllocationReopenVramLibrary = newBooleanConfigValue("playback_nativeMemoryAllocationReopenVramLibrary", false);
    private final ConfigurationValue<Boolean> mUseDashFragmentParserForSmoothStream = newBooleanConfigValue("playback_useDashFragmentParserForSmoothStream", true);
    private final ConfigurationValue<Boolean> mAudioAdaptationSetSwitchingEnabled = newBooleanConfigValue("playback_audioAdaptationSetSwitchingEnabled", true);
    /**
     * Detailed content debug info has its own flag, also off by default, and is read independently
     * of the general debug flag on the line above.
     */
    private final ConfigurationValue<Boolean> mContentDebugInfoEnabled = newBooleanConfigValue("playback_contentDebugInfoEnabled", false);
    private final ConfigurationValue<Boolean> mDetailedContentDebugInfoEnabled = newBooleanConfigValue("playback_detailedContentDebugInfoEnabled", false);
    private final ConfigurationValue<Boolean> mHttpsFallbackAllowed = newBooleanConfigValue("playback_httpsFallbackAllowed", true);
    /**
     * Off by default; the drive size, 64 MB by default, is a separate setting read through
     * getInMemoryDriveSizeInMb() whatever this flag holds.
     */
    private final ConfigurationValue<Boolean> mInMemoryDriveEnabled = newBooleanConfigValue("playback_inMemoryDriveEnabled", false);
    private final ConfigurationValue<Boolean> mManifestDownloadCompressionEnabled = newBooleanConfigValue("playback_manifestDownloadCompressionEnabled", true);
    /**
     * Exponential backoff for manifest retries is off by default; its minimum, maximum and growth
     * factor are the 500 ms, 8000 ms and 2.0 defaults declared further down.
     */
    private final ConfigurationValue<Boolean> mManifestRetryWithExponentialBackoffAllowed = newBooleanConfigValue("playback_manifestRetryWithExponentialBackoffAllowed", false);
    private final ConfigurationValue<Boolean> mPlayerRestartForManifestDownloadFailureAllowed = newBooleanConfigValue("playback_playerRestartForManifestDownloadFailureAllowed", true);
    private final ConfigurationValue<Boolean> mRequestEncodedDashManifest = newBooleanConfigValue("playback_requestEncodedDashManifest", false);
    private final ConfigurationValue<Boolean> mShouldFatalOnNativeMemAllocFailures = newBooleanConfigValue("playback_fatalOnNativeMemAllocFailures", false);
    private final ConfigurationValue<Boolean> mShouldFetchVodPsshFromInitFragment = newBooleanConfigValue("playback_fetchVodPsshFromInitFragment", false);
    private final ConfigurationValue<Boolean> mShouldHonorClientStreamPreference = newBooleanConfigValue("playback_honorClientStreamPreference", true);
    private final ConfigurationValue<Boolean> mShouldReportInvalidResolutionSwitch = newBooleanConfigValue("playback_reportInvalidResolutionSwitch", true);
    private final ConfigurationValue<Boolean> mShouldSelectLowerAudioBitrates = newBooleanConfigValue("playback_selectLowerAudioBitrates", false);
    private final ConfigurationValue<Boolean> mShouldUseManifestContentStore = newBooleanConfigValue("playback_useManifestContentStore", false);
    private final ConfigurationValue<Boolean> mShouldValidateMinimalStreamCountPerPeriod = newBooleanConfigValue("playback_validateMinimalStreamCountPerPeriod", true);
    private final ConfigurationValue<Boolean> mShouldValidateProtectionHeaderBeforeUsing = newBooleanConfigValue("playback_validateProtectionHeaderBeforeUsing", true);
    private final ConfigurationValue<Boolean> mUseMultiPeriodForSegmentTemplateBasedManifest = newBooleanConfigValue("playback_useMultiPeriodForSegmentTemplateBasedManifest", true);
    /**
     * Defaults: a bandwidth average count of 10, 2 requests per concurrent download task and 50 MB
     * of disk space overhead.
     */
    private final ConfigurationValue<Integer> mBandwidthAverageCount = newIntConfigValue("playback_bandwidthAverageCount", 10);
    private final ConfigurationValue<Integer> mConcurrentDownloadTaskNumberOfRequests = newIntConfigValue("playback_concurrentDownloadTaskNumberOfRequests", 2);
    private final ConfigurationValue<Integer> mDiskSpaceOverheadMegs = newIntConfigValue("playback_diskSpaceOverheadMegs", 50);
    /**
     * Defaults to 128000; the start audio bitrate selection mode declared below also defaults to
     * FIXED.
     */
    private final ConfigurationValue<Integer> mFixedStaticAudioBitrate = newIntConfigValue("playback_fixedStaticAudioBitrate", 128000);
    /**
     * Heap allocator flags and spill ratio both default to 0 and fragmentation headroom to 10; the
     * two ratios are whole percents, so 10 stands for one tenth.
     */
    private final ConfigurationValue<Integer> mHeapAllocatorFlags = newIntConfigValue("playback_heapAllocatorFlags", 0);
    private final ConfigurationValue<Integer> mHeapFragmentationHeadroomInPercents = newIntConfigValue("playback_heapFragmentationHeadroomInPercents", 10);
    private final ConfigurationValue<Integer> mHeapSpillRatioInPercents = newIntConfigValue("playback_heapSpillRatioInPercents", 0);
    private final ConfigurationValue<Integer> mInMemoryDriveSizeInMb = newIntConfigValue("playback_inMemoryDriveSizeInMb", 64);
    /**
     * Defaults to 1500 kbps, which is 1500000 bits per second.
     */
    private final ConfigurationValue<Integer> mInitalBandwidthEstimateKbps = newIntConfigValue("playback_initalBandwidthEstimateKbps", 1500);
    private final ConfigurationValue<Integer> mManifestRefreshThreads = newIntConfigValue("playback_manifestRefreshThreads", 2);
    private final ConfigurationValue<Integer> mMemstoreReservedMemoryInMegaBytes = newIntConfigValue("playback_memstoreReservedMemoryInMegaBytes", 16);
    /**
     * Native memory allocation defaults span a 50 MB minimum to a 200 MB maximum, a 150 MB range,
     * and the retry fallback defaults to 50 MB, equal to the minimum.
     */
    private final ConfigurationValue<Integer> mNativeMemoryAllocationMaxInMegabytes = newIntConfigValue("playback_nativeMemoryAllocationMaxInMegabytes", 200);
    private final ConfigurationValue<Integer> mNativeMemoryAllocationMinInMegabytes = newIntConfigValue("playback_nativeMemoryAllocationMinInMegabytes", 50);
    private final ConfigurationValue<Integer> mNativeMemoryAllocationRetryFallbackInMegabytes = newIntConfigValue("playback_nativeMemoryAllocationRetryFallbackInMegabytes", 50);
    /**
     * Tries and retries by default: 3 PSSH fragment download tries, 10 retries before ending a
     * progressive download and 3 streaming audio tries before removing the timeout.
     */
    private final ConfigurationValue<Integer> mNumberOfPsshFragmentDownloadTries = newIntConfigValue("playback_numberOfPsshFragmentDownloadTries", 3);
    private final ConfigurationValue<Integer> mNumberOfRetriesBeforeEndingProgressiveDownload = newIntConfigValue("playback_numberOfRetriesBeforeEndingProgressiveDownload", 10);
    private final ConfigurationValue<Integer> mStreamingAudioMaxTriesBeforeRemovingTimeout = newIntConfigValue("playback_streamingAudioMaxTriesBeforeRemovingTimeout", 3);
    /**
     * Every time setting passes TimeUnit.MILLISECONDS and a TimeSpan default built from
     * milliseconds, matching the Millis suffix of each key, and its getter returns a TimeSpan.
     */
    private final TimeConfigurationValue mDashAudioVideoDownloadSynchronizationThreshold = newTimeConfigurationValue("playback_dashAudioVideoDownloadSynchronizationThresholdMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mDashFixedBitrateDownloadTimeout = newTimeConfigurationValue("playback_dashFixedBitrateDownloadTimeoutMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    /**
     * Fixed fragment downloads default to 30000 ms, three times the 10000 ms fixed-bitrate DASH
     * download timeout above.
     */
    private final TimeConfigurationValue mDownloadFixedFragmentTimeout = newTimeConfigurationValue("playback_downloadFixedFragmentTimeoutMillis", TimeSpan.fromMilliseconds(30000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mLiveCacheTickerInterval = newTimeConfigurationValue("playback_liveCacheTickerIntervalMillis", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);
    /**
     * The live manifest timeout defaults to 4000 ms, shorter than the 10000 ms default for other
     * manifest downloads on the next line.
     */
    private final TimeConfigurationValue mLiveManifestDownloadTimeout = newTimeConfigurationValue("playback_liveManifestDownloadTimeoutMillis", TimeSpan.fromMilliseconds(4000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mManifestDownloadTimeout = newTimeConfigurationValue("playback_manifestDownloadTimeoutMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mPsshFragmentDownloadTimeout = newTimeConfigurationValue("playback_psshFragmentDownloadTimeoutMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mLogFragmentInfoAfterTime = newTimeConfigurationValue("playback_logFragmentInfoAfterTimeMillis", TimeSpan.fromMilliseconds(5000), TimeUnit.MILLISECONDS);
    /**
     * Minimum 500 ms, maximum 8000 ms: starting at the minimum and multiplying by the 2.0 growth
     * factor gives 1000, 2000, 4000 and then 8000 ms, so the maximum is reached at the fifth
     * delay.
     */
    private final TimeConfigurationValue mManifestDownloadRetryMaxBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMaxBackoffMillis", TimeSpan.fromMilliseconds(8000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mManifestDownloadRetryMinBackoffMillis = newTimeConfigurationValue("playback_manifestDownloadRetryMinBackoffMillis", TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);
    /**
     * Maximum retry delay defaults to 30000 ms, thirty times the 1000 ms streaming retry backoff.
     */
    private final TimeConfigurationValue mMaximumRetryDelay = newTimeConfigurationValue("playback_maximumRetryDelayMillis", TimeSpan.fromMilliseconds(30000), TimeUnit.MILLISECONDS);
    /**
     * Progressive playback requires 10000 ms of cache by default, more than the 4000 ms streaming,
     * 4000 ms live and 2000 ms ad-inserted and resume defaults declared below.
     */
    private final TimeConfigurationValue mRequiredCacheSizeForProgressivePlayback = newTimeConfigurationValue("playback_requiredCacheSizeForProgressivePlaybackMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    /**
     * Stopping the DASH downloader is allowed 5000 ms and subtitles lead by 2000 ms by default.
     */
    private final TimeConfigurationValue mStopDashDownloaderTimeout = newTimeConfigurationValue("playback_stopDashDownloaderTimeoutMillis", TimeSpan.fromMilliseconds(5000), TimeUnit.MILLISECONDS);
    /**
     * Fragment timeout bounds default to 4000 ms and 30000 ms; the streaming timeout scaling
     * factor below defaults to 1.0, which leaves a value multiplied by it unchanged.
     */
    private final TimeConfigurationValue mStreamingMaxFragmentTimeout = newTimeConfigurationValue("playback_streamingMaxFragmentTimeoutMillis", TimeSpan.fromMilliseconds(30000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mStreamingMinFragmentTimeout = newTimeConfigurationValue("playback_streamingMinFragmentTimeoutMillis", TimeSpan.fromMilliseconds(4000), TimeUnit.MILLISECONDS);
    /**
     * Streaming retry backoff, 1000 ms by default, is what getRetryDelayBackoff returns for any
     * session type that is not a download.
     */
    private final TimeConfigurationValue mStreamingRetryDelayBackoff = newTimeConfigurationValue("playback_streamingRetryDelayBackoffMillis", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mSubtitleLeadTime = newTimeConfigurationValue("playback_subtitleLeadTimeMillis", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);
    /**
     * Live and VOD pairs: the getters take an isLiveStream flag and read the Live field when it is
     * true and the Vod field otherwise; exact audio fragment consumption defaults on for live and
     * off for VOD, the legacy performance monitor the reverse.
     */
    private final ConfigurationValue<Boolean> mConsumeExactAudioFragmentLive = newBooleanConfigValue("playback_consumeExactAudioFragmentLive", true);
    private final ConfigurationValue<Boolean> mConsumeExactAudioFragmentVod = newBooleanConfigValue("playback_consumeExactAudioFragmentVod", false);
    private final ConfigurationValue<Boolean> mUseLegacyPerformanceMonitorLive = newBooleanConfigValue("playback_useLegacyPerformanceMonitorLive", false);
    private final ConfigurationValue<Boolean> mUseLegacyPerformanceMonitorVod = newBooleanConfigValue("playback_useLegacyPerformanceMonitorVod", true);
    private final ConfigurationValue<Boolean> mFailoverManagerBasedCDNSwitchingEnabled = newBooleanConfigValue("playback_failoverManagerBasedCDNSwitchingEnabled", true);
    /**
     * Manifest download tries default to 5 for live and 3 for VOD; the VOD key has no Vod suffix,
     * and it is the one read for every non-live stream.
     */
    private final ConfigurationValue<Integer> mNumberOfManifestDownloadTriesLive = newIntConfigValue("playback_numberOfLiveManifestDownloadTries", 5);
    private final ConfigurationValue<Integer> mNumberOfManifestDownloadTriesVod = newIntConfigValue("playback_numberOfManifestDownloadTries", 3);
    /**
     * Buffer sizes are whole seconds held as Integer rather than TimeSpan: 60 s of future buffer
     * and 10 s of past buffer by default.
     */
    private final ConfigurationValue<Integer> mStreamingFutureBufferSizeSeconds = newIntConfigValue("playback_streamingFutureBufferSizeSeconds", 60);
    private final ConfigurationValue<Integer> mStreamingPastBufferSizeSeconds = newIntConfigValue("playback_streamingPastBufferSizeSeconds", 10);
    /**
     * Default 0 ms; held as a Long, unlike the int settings, and returned as a plain number rather
     * than a TimeSpan.
     */
    private final ConfigurationValue<Long> mMinUpdatePeriodToEnableManifestRefreshThresholdMillis = newLongConfigValue("playback_minUpdatePeriodToEnableManifestRefreshThresholdMillis", 0);
    private final ConfigurationValue<Float> mManifestDownloadRetryBackoffGrowthFactor = newFloatConfigValue("playback_manifestDownloadRetryBackoffGrowthFactor", 2.0f);
    private final ConfigurationValue<Float> mStreamingTimeoutScalingFactor = newFloatConfigValue("playback_streamingTimeoutScalingFactor", 1.0f);
    /**
     * Both string settings are returned exactly as the config value yields them; nothing in this
     * class checks their form.
     */
    private final ConfigurationValue<String> mAudioStream = newStringConfigValue("playback_audioStream", "AACL");
    private final ConfigurationValue<String> mDefaultAudioLanguageForMultiPeriod = newStringConfigValue("playback_defaultAudioLanguageForMultiPeriod", "en");
    /**
     * Enum settings pass their enum class along with the default; the defaults are HEADER_ONLY
     * validation and FIXED start audio bitrate selection.
     */
    private final ConfigurationValue<FragmentValidationMode> mDownloadValidationMode =
            newEnumConfigValue("playback_downloadValidationMode", FragmentValidationMode.HEADER_ONLY, FragmentValidationMode.class);
    private final ConfigurationValue<StartAudioBitrateSelectionMode> mStartAudioBitrateSelectionMode =
            newEnumConfigValue("playback_startAudioBitrateSelectionMode", StartAudioBitrateSelectionMode.FIXED, StartAudioBitrateSelectionMode.class);
    /**
     * Parsed from JSON with FailoverMap.Parser, with FailoverMap.getDefaultInstance() as the
     * default.
     */
    private final ConfigurationValue<FailoverMap> mFailoverMap =
            newJacksonJsonConfigValue("playback_failoverMap", FailoverMap.getDefaultInstance(), new FailoverMap.Parser());
    /**
     * Cache-size defaults: 4000 ms for streaming, 2000 ms for ad-inserted, 4000 ms for live and
     * 2000 ms for resume; the three-argument streaming getter chooses among the first three.
     */
    private final TimeConfigurationValue mRequiredCacheSizeForStreamingPlayback =
            newTimeConfigurationValue("playback_requiredCacheSizeForStreamingPlaybackMillis", TimeSpan.fromMilliseconds(4000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mRequiredCacheSizeForAdInsertedPlayback =
            newTimeConfigurationValue("playback_requiredCacheSizeForAdInsertedPlaybackMillis", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mRequiredCacheSizeForLivePlayback =
            newTimeConfigurationValue("playback_requiredCacheSizeForLivePlaybackMillis", TimeSpan.fromMilliseconds(4000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mRequiredCacheSizeForResume =
            newTimeConfigurationValue("playback_requiredCacheSizeForResumeMillis", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);
    /**
     * Download retry delay, 5000 ms by default, is returned by getRetryDelayBackoff only when the
     * session type is a download.
     */
    private final TimeConfigurationValue mDownloadRetryDelay =
            newTimeConfigurationValue("playback_downloadRetryDelayMillis", TimeSpan.fromMilliseconds(5000), TimeUnit.MILLISECONDS);

    /**
     * Package-private, so code outside the package shares INSTANCE; classes in this package can
     * still build another instance.
     */
    SmoothStreamingPlaybackConfig() {
    }

    public boolean allowListingLanguagesAcrossAudioFormats() {
        return mAllowListingLanguagesAcrossAudioFormats.getValue();
    }

    public boolean deleteBaselineAfterDownloadingUpgradeInLiveStreaming() {
        return mDeleteBaselineAfterDownloadingUpgradeInLiveStreaming.getValue();
    }

    public boolean enableFragmentBasedAudioStreamSelectionForProgressivePlayback() {
        return mEnableFragmentBasedAudioStreamSelectionForProgressivePlayback.getValue();
    }

    public boolean fragmentRepairEnabledOnWAN() {
        return mFragmentRepairEnabledOnWAN.getValue();
    }

    public boolean getIsFilebackedContentStoreMapNeeded() {
        return mIsFilebackedContentStoreMapNeeded.getValue();
    }

    public boolean getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled() {
        return mMultiPeriodManifestSupportForLegacyLiveStreamsEnabled.getValue();
    }

    public boolean getNativeMemoryAllocationReopenVramLibrary() {
        return mNativeMemoryAllocationReopenVramLibrary.getValue();
    }

    public boolean getUseDashFragmentParserForSmoothStream() {
        return mUseDashFragmentParserForSmoothStream.getValue();
    }

    public boolean isAudioAdaptationSetSwitchingEnabled() {
        return mAudioAdaptationSetSwitchingEnabled.getValue();
    }

    public boolean isContentDebugInfoEnabled() {
        return mContentDebugInfoEnabled.getValue();
    }

    public boolean isDetailedContentDebugInfoEnabled() {
        return mDetailedContentDebugInfoEnabled.getValue();
    }

    public boolean isHttpsFallbackAllowed() {
        return mHttpsFallbackAllowed.getValue();
    }

    /**
     * Returns only the on/off flag; the drive size is read separately through
     * getInMemoryDriveSizeInMb().
     */
    public boolean isInMemoryDriveEnabled() {
        return mInMemoryDriveEnabled.getValue();
    }

    public boolean isManifestDownloadCompressionEnabled() {
        return mManifestDownloadCompressionEnabled.getValue();
    }

    public boolean isManifestRetryWithExponentialBackoffAllowed() {
        return mManifestRetryWithExponentialBackoffAllowed.getValue();
    }

    public boolean isPlayerRestartForManifestDownloadFailureAllowed() {
        return mPlayerRestartForManifestDownloadFailureAllowed.getValue();
    }

    public boolean requestEncodedDashManifest() {
        return mRequestEncodedDashManifest.getValue();
    }

    public boolean shouldFatalOnNativeMemAllocFailures() {
        return mShouldFatalOnNativeMemAllocFailures.getValue();
    }

    public boolean shouldFetchVodPsshFromInitFragment() {
        return mShouldFetchVodPsshFromInitFragment.getValue();
    }

    public boolean shouldHonorClientStreamPreference() {
        return mShouldHonorClientStreamPreference.getValue();
    }

    public boolean shouldReportInvalidResolutionSwitch() {
        return mShouldReportInvalidResolutionSwitch.getValue();
    }

    public boolean shouldSelectLowerAudioBitrates() {
        return mShouldSelectLowerAudioBitrates.getValue();
    }

    public boolean shouldUseManifestContentStore() {
        return mShouldUseManifestContentStore.getValue();
    }

    public boolean shouldValidateMinimalStreamCountPerPeriod() {
        return mShouldValidateMinimalStreamCountPerPeriod.getValue();
    }

    public boolean shouldValidateProtectionHeaderBeforeUsing() {
        return mShouldValidateProtectionHeaderBeforeUsing.getValue();
    }

    public boolean useMultiPeriodForSegmentTemplateBasedManifest() {
        return mUseMultiPeriodForSegmentTemplateBasedManifest.getValue();
    }

    public int getBandwidthAverageCount() {
        return mBandwidthAverageCount.getValue();
    }

    public int getConcurrentDownloadTaskNumberOfRequests() {
        return mConcurrentDownloadTaskNumberOfRequests.getValue();
    }

    public int getDiskSpaceOverheadMegs() {
        return mDiskSpaceOverheadMegs.getValue();
    }

    /**
     * The FourCC of the default audio format, used when the preferred format is not in the manifest.
     */
    public String getAudioStream() {
        return mAudioStream.getValue();
    }

    public int getFixedStaticAudioBitrate() {
        return mFixedStaticAudioBitrate.getValue();
    }

    public int getHeapAllocatorFlags() {
        return mHeapAllocatorFlags.getValue();
    }

    public int getHeapFragmentationHeadroomInPercents() {
        return mHeapFragmentationHeadroomInPercents.getValue();
    }

    public int getHeapSpillRatioInPercents() {
        return mHeapSpillRatioInPercents.getValue();
    }

    public int getInMemoryDriveSizeInMb() {
        return mInMemoryDriveSizeInMb.getValue();
    }

    public int getInitalBandwidthEstimateKbps() {
        return mInitalBandwidthEstimateKbps.getValue();
    }

    public int getManifestRefreshThreads() {
        return mManifestRefreshThreads.getValue();
    }

    public int getMemstoreReservedMemoryInMegaBytes() {
        return mMemstoreReservedMemoryInMegaBytes.getValue();
    }

    public int getNativeMemoryAllocationMaxInMegabytes() {
        return mNativeMemoryAllocationMaxInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationMinInMegabytes() {
        return mNativeMemoryAllocationMinInMegabytes.getValue();
    }

    public int getNativeMemoryAllocationRetryFallbackInMegabytes() {
        return mNativeMemoryAllocationRetryFallbackInMegabytes.getValue();
    }

    public int getNumberOfPsshFragmentDownloadTries() {
        return mNumberOfPsshFragmentDownloadTries.getValue();
    }

    public int getNumberOfRetriesBeforeEndingProgressiveDownload() {
        return mNumberOfRetriesBeforeEndingProgressiveDownload.getValue();
    }

    public int getStreamingAudioMaxTriesBeforeRemovingTimeout() {
        return mStreamingAudioMaxTriesBeforeRemovingTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getDashAudioVideoDownloadSynchronizationThreshold() {
        return mDashAudioVideoDownloadSynchronizationThreshold.getValue();
    }

    @Nonnull
    public TimeSpan getDashFixedBitrateDownloadTimeout() {
        return mDashFixedBitrateDownloadTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getDownloadFixedFragmentTimeout() {
        return mDownloadFixedFragmentTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getLiveCacheTickerInterval() {
        return mLiveCacheTickerInterval.getValue();
    }

    @Nonnull
    public TimeSpan getLiveManifestDownloadTimeout() {
        return mLiveManifestDownloadTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getManifestDownloadTimeout() {
        return mManifestDownloadTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getPsshFragmentDownloadTimeout() {
        return mPsshFragmentDownloadTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getLogFragmentInfoAfterTime() {
        return mLogFragmentInfoAfterTime.getValue();
    }

    @Nonnull
    public TimeSpan getManifestDownloadRetryMaxBackoffMillis() {
        return mManifestDownloadRetryMaxBackoffMillis.getValue();
    }

    @Nonnull
    public TimeSpan getManifestDownloadRetryMinBackoffMillis() {
        return mManifestDownloadRetryMinBackoffMillis.getValue();
    }

    @Nonnull
    public TimeSpan getMaximumRetryDelay() {
        return mMaximumRetryDelay.getValue();
    }

    @Nonnull
    public TimeSpan getRequiredCacheSizeForProgressivePlayback() {
        return mRequiredCacheSizeForProgressivePlayback.getValue();
    }

    @Nonnull
    public TimeSpan getStopDashDownloaderTimeout() {
        return mStopDashDownloaderTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getStreamingMaxFragmentTimeout() {
        return mStreamingMaxFragmentTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getStreamingMinFragmentTimeout() {
        return mStreamingMinFragmentTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getStreamingRetryDelayBackoff() {
        return mStreamingRetryDelayBackoff.getValue();
    }

    @Nonnull
    public TimeSpan getSubtitleLeadTime() {
        return mSubtitleLeadTime.getValue();
    }

    /**
     * Picks the live or VOD flag by isLiveStream; with defaults, live returns true and VOD false.
     */
    public boolean shouldConsumeExactAudioFragment(final boolean isLiveStream) {
        return (isLiveStream ? mConsumeExactAudioFragmentLive : mConsumeExactAudioFragmentVod).getValue();
    }

    /**
     * Same live/VOD choice; with defaults, live returns false and VOD true.
     */
    public boolean shouldUseLegacyPerformanceMonitor(final boolean isLiveStream) {
        return (isLiveStream ? mUseLegacyPerformanceMonitorLive : mUseLegacyPerformanceMonitorVod).getValue();
    }

    /**
     * @param adsTrackingEndpoint the ads tracking endpoint of the stream's first URL (may be null).
     */
    public boolean isFailoverManagerBasedCDNSwitchingEnabled(@Nullable final String adsTrackingEndpoint) {
        return mFailoverManagerBasedCDNSwitchingEnabled.getValue();
    }

    /**
     * With defaults, true gives 5 tries and false gives 3.
     */
    public int getNumberOfManifestDownloadTries(final boolean isLiveStream) {
        return (isLiveStream ? mNumberOfManifestDownloadTriesLive : mNumberOfManifestDownloadTriesVod).getValue();
    }

    public int getStreamingFutureBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        return mStreamingFutureBufferSizeSeconds.getValue();
    }

    public int getStreamingPastBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        return mStreamingPastBufferSizeSeconds.getValue();
    }

    public long getMinUpdatePeriodToEnableManifestRefreshThresholdMillis() {
        return mMinUpdatePeriodToEnableManifestRefreshThresholdMillis.getValue();
    }

    public float getManifestDownloadRetryBackoffGrowthFactor() {
        return mManifestDownloadRetryBackoffGrowthFactor.getValue();
    }

    public float getStreamingTimeoutScalingFactor() {
        return mStreamingTimeoutScalingFactor.getValue();
    }

    @Nonnull
    public String getDefaultAudioLanguageForMultiPeriod() {
        return mDefaultAudioLanguageForMultiPeriod.getValue();
    }

    @Nonnull
    public FragmentValidationMode getDownloadValidationMode() {
        return mDownloadValidationMode.getValue();
    }

    @Nonnull
    public StartAudioBitrateSelectionMode getStartAudioBitrateSelectionMode() {
        return mStartAudioBitrateSelectionMode.getValue();
    }

    @Nonnull
    public FailoverMap getFailoverMap() {
        return mFailoverMap.getValue();
    }

    /**
     * Single-argument form, 4000 ms by default; the three-argument form falls back to it for
     * content that is neither ad-inserted nor live.
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(@Nullable final Heuristics heuristics) {
        return mRequiredCacheSizeForStreamingPlayback.getValue();
    }

    /**
     * Ad-inserted playback needs the ad-inserted size, other live playback the live size.
     */
    @Nonnull
    public TimeSpan getRequiredCacheSizeForStreamingPlayback(@Nullable final Heuristics heuristics,
            final boolean isAdInserted, final boolean isLiveContent) {
        // Checked first, so ad-inserted live content gets the ad-inserted size: isAdInserted true
        // and isLiveContent true give 2000 ms with defaults, not the 4000 ms live size.
        if (isAdInserted) {
            return mRequiredCacheSizeForAdInsertedPlayback.getValue();
        }
        // With isAdInserted false, isLiveContent true gives the live 4000 ms, while false goes to
        // the one-argument form, also 4000 ms by default, with the heuristics passed on unchanged.
        return isLiveContent ? mRequiredCacheSizeForLivePlayback.getValue() : getRequiredCacheSizeForStreamingPlayback(heuristics);
    }

    @Nonnull
    public TimeSpan getRequiredCacheSizeForResume(@Nullable final Heuristics heuristics) {
        // Resume requires 2000 ms by default, half the streaming default.
        return mRequiredCacheSizeForResume.getValue();
    }

    /**
     * Downloads wait longer between retries than playback does.
     */
    @Nonnull
    public TimeSpan getRetryDelayBackoff(@Nonnull final ContentSessionType sessionType) {
        // A null sessionType throws NullPointerException with the message sessionType before
        // isDownload() is called.
        Preconditions.checkNotNull(sessionType, "sessionType");
        // With defaults, a download session waits 5000 ms and any other session 1000 ms.
        return sessionType.isDownload() ? mDownloadRetryDelay.getValue() : mStreamingRetryDelayBackoff.getValue();
    }
}
