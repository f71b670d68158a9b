/*
 * Holds the media playback settings as one shared instance built when the class loads. The fixed
 * lookup tables translate a FourCC code into candidate MIME types, and a DRM content MIME type
 * into an ordered list of crypto scheme UUIDs. Alongside them is a long run of named
 * ConfigurationValue settings, each created from a key and a default through factory methods
 * inherited from MediaConfigBase. Callers reach everything through getInstance(). The table
 * lookups return immutable lists and fall back to an empty list on a miss. The settings getters
 * read their ConfigurationValue on each call instead of keeping a copy, and the HEVC, DDP and
 * DrmScheme helpers all chain onto the two table lookups.
 */
package com.amazon.avod.media.playback;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.DashConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Config file for the media namespace.
 */
public class MediaDefaultConfiguration extends MediaConfigBase {
    /**
     * INSTANCE is declared before the String constants, but those are compile-time constants that
     * Java inlines, so they are usable while this constructor runs during class initialization; a
     * non-constant static field added below this line would still be null at that point.
     */
    private static final MediaDefaultConfiguration INSTANCE = new MediaDefaultConfiguration();
    /**
     * Serves as a key in mMimeTypeByFourCC and as the code getHevcMimeTypes looks up, so it must
     * stay lowercase to match the lowercased lookup.
     */
    public static final String PRIMARY_HEVC_FOUR_CC = "hvc1";
    /**
     * Used only as one of the three default entries of mHdrSupportFeatureNames.
     */
    private static final String SAMSUNG_HDR_FEATURE_NAME = "com.samsung.feature.hdr_capable";
    private static final String SONY_HDR_FEATURE_NAME = "com.sony.dtv.hardware.hdr";
    private static final String LG_HDR_FEATURE_NAME = "com.lg.feature.hdr_capable";

    /**
     * Instance field initializers run before the constructor body, so this is set before any
     * setting is created; only isWidevineEnabled reads it.
     */
    private final DashConfig mDashConfig = DashConfig.getInstance();
    /**
     * Keyed by the exact MIME type string, with each value in order of preference; lookups here do
     * no case folding.
     */
    private final Map<String, ImmutableList<UUID>> mCryptoSchemes;
    /**
     * Every key is lowercase because getMimeTypesByFourCC lowercases its argument before the
     * lookup; a key added with an uppercase letter could never be found.
     */
    private final Map<String, ImmutableList<String>> mMimeTypeByFourCC;

    /**
     * Maps to two MIME types, with eac3 listed before ac3, and is the code
     * getDolbyDigitalPlusMimeTypes looks up.
     */
    public static final String DDP_FOUR_CC = "ec-3";
    /**
     * Maps to the same two MIME types, in the same order, as DDP_FOUR_CC.
     */
    public static final String ATMO_FOUR_CC = "atmo";

    /**
     * Maps to the single MIME type video/dolby-vision.
     */
    public static final String DOLBY_VISION_FOURCC = "dvhe";
    /**
     * Defaults to Long.MIN_VALUE (see the constructor), the smallest possible long.
     */
    private final ConfigurationValue<Long> mMinimumFirmwareVersionNumEnableHEVC;
    private final ConfigurationValue<Boolean> mIsWidevineFieldProvisioningEnabled;
    private final ConfigurationValue<Boolean> mIsDisplaySecurityFlagEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsMediaDrmHdcpLevelEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsNonBlockingAudioRenderingEnabled;
    private final ConfigurationValue<Boolean> mIsAudioTrackLatencyComputationEnabled;
    private final ConfigurationValue<Boolean> mIsAudioTimestampApiEnabled;
    private final ConfigurationValue<Boolean> mIsAdjustedTimeFrameReleaseEnabled;
    private final ConfigurationValue<Boolean> mIsAudioStallingOptimizationEnabled;
    private final ConfigurationValue<Boolean> mNewGetBufferApiEnabled;
    private final ConfigurationValue<Integer> mMaxConcurrentSampleCount;
    private final ConfigurationValue<Integer> mTickIntervalMillis;
    private final ConfigurationValue<Boolean> mShouldValidateVideoDecodingCadence;
    private final ConfigurationValue<Long> mVideoDecodingCadenceThresholdInMillis;
    private final ConfigurationValue<Long> mVideoDecodingCadenceLoggingThresholdInMillis;
    private final ConfigurationValue<Integer> mAsyncWatchdogTickIntervalMillis;
    private final ConfigurationValue<Integer> mAudioTrackBufferMultiplicationFactor;
    private final ConfigurationValue<Long> mPassThroughAudioTrackTrackBufferSizeUs;
    private final ConfigurationValue<Long> mTunnelModeAudioTrackTrackBufferSizeUs;
    private final ConfigurationValue<Long> mAudioTrackBufferMinSizeUs;
    private final ConfigurationValue<Long> mAudioTrackBufferMaxSizeUs;
    private final ConfigurationValue<Boolean> mWaitForAudioStartupEnabled;
    private final ConfigurationValue<Long> mAvSyncRenderThresholdV21Us;
    private final ConfigurationValue<Boolean> mIsHDMIAudioPassthroughEnabled;
    private final ConfigurationValue<Boolean> mIsOpticalAudioPassthroughEnabled;
    private final ConfigurationValue<List<String>> mDefaultSupportedAudioCodecs;
    private final ConfigurationValue<List<String>> mMediaCodecSupportedAudioCodecs;
    private final ConfigurationValue<Boolean> mOverrideHDRDeviceCapability;
    private final ConfigurationValue<List<String>> mHdrSupportFeatureNames;
    private final ConfigurationValue<Boolean> mIsSamsungSmartFittingEnabled;
    private final ConfigurationValue<Boolean> mIsHdr10Supported;
    private final ConfigurationValue<Boolean> mIsDolbyVisionHdrSupported;
    private final ConfigurationValue<Boolean> mWidevineMultiKeyDecryptionEnabled;
    private final ConfigurationValue<Long> mSanityEvaluationTimeoutMillis;
    private final ConfigurationValue<Boolean> mShouldReportAVSyncStats;
    /**
     * TimeConfigurationValue fields take a TimeSpan default plus the TimeUnit named in their key,
     * unlike the plain numeric ConfigurationValue fields.
     */
    private final TimeConfigurationValue mAVSyncThreshold;
    private final ConfigurationValue<Boolean> mIsTunnelModeNewWriteAPIForAudioBufferEnabled;
    private final ConfigurationValue<Boolean> mIsTunnelModeNonBlockingAudioRenderingEnabled;
    private final ConfigurationValue<Float> mTunnelModeAudioTrackSizeScaleFactor;
    private final ConfigurationValue<Boolean> mIsMediaCodecZeroMemCopyMediaSourceEnabled;
    private final TimeConfigurationValue mBufferedTimeThrottle;
    private final ConfigurationValue<Boolean> mIsOmxIlZeroMemCopyEnabled;
    private final ConfigurationValue<Boolean> mIsMemStoreBasedRendererZeroMemCopyAllowed;
    private final ConfigurationValue<Boolean> mPersistRendererSchemeFailuresAcrossAppRestarts;
    private final ConfigurationValue<Boolean> mShouldFlushBeforeAudioTrackStop;
    private final ConfigurationValue<Boolean> mShouldRetryOnAudioTrackCreationFailure;
    private final ConfigurationValue<Integer> mNumTriesForAudioTrackCreationFailure;
    private final TimeConfigurationValue mBackoffTimeForRetriesOnAudioTrackCreationFailure;
    private final ConfigurationValue<Boolean> mIsAsynchronousModeEnabled;
    private final ConfigurationValue<Integer> mAsyncTaskRetryIntervalMillis;
    private final ConfigurationValue<Integer> mAsyncBlockingQueueSize;
    private final TimeConfigurationValue mAsyncBlockingQueuePollTimeout;
    private final ConfigurationValue<Boolean> mIsDynamicVideoSurfaceResizeEnabled;
    private final ConfigurationValue<Boolean> mIsFrameDropSimulationEnabled;
    private final ConfigurationValue<Integer> mNumSimulatedFrameDrops;
    private final ConfigurationValue<Boolean> mAreTunnelModePipelineStatsEnabled;
    private final ConfigurationValue<Boolean> mIsHEAACV2EvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsVideoSurfaceHotSwapSupported;
    private final ConfigurationValue<Boolean> mIsBackgroundAudioPlaybackSupported;
    private final ConfigurationValue<Integer> mMinCompressionRatioAVC;
    private final ConfigurationValue<Integer> mMinCompressionRatioHEVC;
    private final ConfigurationValue<Boolean> mIsDolbyOverBluetoothAudioOutputSupported;

    /**
     * Returns the one instance created during class initialization; the private constructor
     * prevents any other.
     */
    @Nonnull
    public static MediaDefaultConfiguration getInstance() {
        return INSTANCE;
    }

    private MediaDefaultConfiguration() {
        // Each list is built once and shared between its aliases, so aacl, aach and ach2 all
        // return the same ImmutableList instance, as do avc1 and h264, and hvc1 and hev1.
        final ImmutableList<String> aacCodecList = ImmutableList.of("audio/mp4a-latm");
        final ImmutableList<String> h264CodecList = ImmutableList.of("video/avc");
        final ImmutableList<String> hevcCodecList = ImmutableList.of("video/hevc");
        final ImmutableList<String> dvhevcCodecList = ImmutableList.of("video/dolby-vision");

        // 'h264' is treated as an alias of 'avc1'.
        this.mMimeTypeByFourCC = ImmutableMap
                .<String, ImmutableList<String>>builder()
                .put("aacl", aacCodecList)
                .put("aach", aacCodecList)
                .put("ach2", aacCodecList)
                .put(DDP_FOUR_CC, ImmutableList.of("audio/eac3", "audio/ac3"))
                .put(ATMO_FOUR_CC, ImmutableList.of("audio/eac3", "audio/ac3"))
                .put("avc1", h264CodecList)
                .put("h264", h264CodecList)
                .put(PRIMARY_HEVC_FOUR_CC, hevcCodecList)
                .put("hev1", hevcCodecList) //secondary FourCC of HEVC
                .put(DOLBY_VISION_FOURCC, dvhevcCodecList)
                .build();

        /** The key is the mime type of the track, the value is its list of crypto schemes in order of preference. */
        this.mCryptoSchemes = ImmutableMap
                .<String, ImmutableList<UUID>>builder()
                /*
                 * Playready.
                 */
                .put("application/vnd.ms-playready.media.pyv", ImmutableList.of(
                        UUID.fromString("11ef8ba9-79d6-4ace-a3c8-27dcd51d2111"),
                        UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95")))
                /*
                 * Widevine.
                 */
                .put("application/video/wvm", ImmutableList.of(UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")))
                .build();

        // With Long.MIN_VALUE as the default, every firmware version number is greater than or
        // equal to it.
        mMinimumFirmwareVersionNumEnableHEVC = newLongConfigValue(
                "playback_minimumFirmwareVersionNumEnableHEVC", Long.MIN_VALUE);

        mIsWidevineFieldProvisioningEnabled =
                newBooleanConfigValue("playback_isWidevineFieldProvisioningEnabled", true);
        mIsDisplaySecurityFlagEvaluationEnabled =
                newBooleanConfigValue( "playback_isDisplaySecurityFlagEvaluationEnabled", true);
        mIsMediaDrmHdcpLevelEvaluationEnabled =
                newBooleanConfigValue("playback_isMediaDrmHdcpLevelEvaluationEnabled", false);
        mIsNonBlockingAudioRenderingEnabled =
                newBooleanConfigValue("playback_isNonBlockingAudioRenderingEnabled", true);
        mIsAudioTrackLatencyComputationEnabled =
                newBooleanConfigValue("playback_isAudioTrackLatencyComputationEnabled", true);
        // Each setting below pairs a string key with a default. The three-argument form
        // additionally passes an explicit ConfigType, while the two-argument form relies on
        // whatever MediaConfigBase uses by default.
        mIsAudioTimestampApiEnabled = newBooleanConfigValue("playback_isAudioTimestampApiEnabled", true);
        mIsAdjustedTimeFrameReleaseEnabled = newBooleanConfigValue("playback_isAdjustedTimeFrameReleaseEnabled", true);
        mIsAudioStallingOptimizationEnabled = newBooleanConfigValue("playback_isAudioStallingOptimizationEnabled", true);
        mNewGetBufferApiEnabled = newBooleanConfigValue("playback_newGetBufferApiEnabled", false);
        // Defaults to 4.
        mMaxConcurrentSampleCount = newIntConfigValue("playback_maxConcurrentSampleCount", 4);
        //DO NOT CHANGE THE DEFAULT TICK RATE. IF THIS MUST CHANGE FOR CERTAIN DEVICES, PROMOTE A DEVICE-SPECIFIC OVERRIDE.
        mTickIntervalMillis = newIntConfigValue("playback_tickIntervalMillis", 10);
        // The validation threshold defaults to 6000 ms and the separate logging threshold on the
        // next line to 1000 ms, so the logging threshold is six times smaller by default.
        mShouldValidateVideoDecodingCadence = newBooleanConfigValue("playback_shouldValidateVideoDecodingCadence", true);
        mVideoDecodingCadenceThresholdInMillis = newLongConfigValue("playback_videoDecodingThresholdInMillis", 6000L);
        mVideoDecodingCadenceLoggingThresholdInMillis = newLongConfigValue("playback_videoDecodingLoggingThresholdInMillis", 1000L, ConfigType.SERVER);
        // A 250 ms default works out to four watchdog ticks per second, against 100 ticks per
        // second for the 10 ms playback tick above.
        mAsyncWatchdogTickIntervalMillis = newIntConfigValue("playback_asyncWatchdogTickIntervalMillis", 250, ConfigType.SERVER);
        // Defaults to a factor of 4.
        mAudioTrackBufferMultiplicationFactor = newIntConfigValue("playback_audioTrackBufferMultiplicationFactor", 4);
        // The pass-through, tunnel-mode and minimum sizes all default to 250000 microseconds (250
        // ms), and the maximum to 750000 microseconds (750 ms), three times the minimum.
        mPassThroughAudioTrackTrackBufferSizeUs = newLongConfigValue("playback_passThroughAudioTrackBufferSizeUs", 250000L);
        // The key here is playback_passThroughTunnelModeAudioTrackBufferSizeUs, not a key that
        // starts with a tunnel-mode prefix, so an override must use this exact string.
        mTunnelModeAudioTrackTrackBufferSizeUs = newLongConfigValue("playback_passThroughTunnelModeAudioTrackBufferSizeUs", 250000L);
        mAudioTrackBufferMinSizeUs = newLongConfigValue("playback_audioTrackBufferMinSizeUs", 250000L);
        mAudioTrackBufferMaxSizeUs = newLongConfigValue("playback_audioTrackBufferMaxSizeUs", 750000L);
        mWaitForAudioStartupEnabled = newBooleanConfigValue("playback_waitForAudioStartupEnabled", true);
        // Defaults to 500000 microseconds, i.e. half a second.
        mAvSyncRenderThresholdV21Us = newLongConfigValue("playback_avSyncRenderThresholdV21Us", 500000L);
        mIsHDMIAudioPassthroughEnabled = newBooleanConfigValue("playback_isHDMIAudioPassthroughEnabled", true);
        mIsOpticalAudioPassthroughEnabled = newBooleanConfigValue("playback_isOpticalAudioPassthroughEnabled", true);
        // The default is built from AudioStreamType FourCC codes rather than literal strings, so
        // it follows whatever codes that enum reports.
        mDefaultSupportedAudioCodecs = newSemicolonDelimitedStringListConfigurationValue(
            "playback_defaultSupportedAudioCodecs", new String[] {AudioStreamType.AACL.getFourCC(), AudioStreamType.DDP.getFourCC()});
        // The default lists three AudioStreamType codes: AACH, AACHV2 and AACL, in that order.
        mMediaCodecSupportedAudioCodecs = newSemicolonDelimitedStringListConfigurationValue(
                "playback_mediaCodecSupportedAudioCodecs", new String[] {AudioStreamType.AACH.getFourCC(), AudioStreamType.AACHV2.getFourCC(), AudioStreamType.AACL.getFourCC()});
        // This key uses the mediacodec_ prefix rather than playback_, so an override must use that
        // prefix.
        mOverrideHDRDeviceCapability = newBooleanConfigValue("mediacodec_overrideHdrDeviceCapability", false);

        // The default list holds the three private feature-name constants declared at the top of
        // the class, in declaration order.
        mHdrSupportFeatureNames = newSemicolonDelimitedStringListConfigurationValue(
            "playback_hdrSupportFeatureNames", new String[] {SAMSUNG_HDR_FEATURE_NAME, SONY_HDR_FEATURE_NAME, LG_HDR_FEATURE_NAME});
        mIsSamsungSmartFittingEnabled = newBooleanConfigValue("playback_isSamsungSmartFittingEnabled", true);
        mIsHdr10Supported = newBooleanConfigValue("playback_isHdr10Supported", true);
        // The key ends in _2, so a value stored under the same key without that suffix is not read
        // here; the default is false, while HDR10 on the line above defaults to true.
        mIsDolbyVisionHdrSupported = newBooleanConfigValue("playback_isDolbyVisionHdrSupported_2", false);

        // This key uses the mediadrm_ prefix rather than playback_.
        mWidevineMultiKeyDecryptionEnabled = newBooleanConfigValue("mediadrm_widevineMultiKeyDecryptionEnabled", true);
        // Defaults to 5000 ms.
        mSanityEvaluationTimeoutMillis = newLongConfigValue("playback_sanityEvaluationTimeoutMillis", 5000L);
        mShouldReportAVSyncStats = newBooleanConfigValue("playback_shouldReportAVSyncStats", true);
        // The default of 100 ms equals 100000 microseconds, which matches the Us suffix of the key
        // and the MICROSECONDS unit passed alongside it.
        mAVSyncThreshold = newTimeConfigurationValue("playback_AVSyncThresholdUs",
                TimeSpan.fromMilliseconds(100), TimeUnit.MICROSECONDS);
        mIsTunnelModeNewWriteAPIForAudioBufferEnabled =
                newBooleanConfigValue("playback_isTunnelModeNewWriteAPIForAudioBufferEnabled", false);
        mIsTunnelModeNonBlockingAudioRenderingEnabled =
                newBooleanConfigValue("playback_isTunnelModeNonBlockingAudioRenderingEnabled", false);
        // Defaults to 1.0f.
        mTunnelModeAudioTrackSizeScaleFactor =
                newFloatConfigValue("playback_tunnelModeAudioTrackSizeScaleFactor", 1.0f);

        mIsMediaCodecZeroMemCopyMediaSourceEnabled =
                newBooleanConfigValue("playback_isMediaCodecZeroMemCopyMediaSourceEnabled", true);

        // The default of 30 seconds equals 30000000 microseconds, which matches the microsecs
        // suffix of the key.
        mBufferedTimeThrottle = newTimeConfigurationValue("playback_bytebuffer_throttle_bufferedtime_microsecs",
                TimeSpan.fromSeconds(30), TimeUnit.MICROSECONDS);
        // Controls whether OMX IL uses zero memory copy.
        mIsOmxIlZeroMemCopyEnabled =
                newBooleanConfigValue("playback_omxil_zeromem_copy_enabled", false);
        // Toggles zero memory copy for the mem store based renderer. Can also be set programmatically by the caller.
        mIsMemStoreBasedRendererZeroMemCopyAllowed =
                newBooleanConfigValue("playback_isMemStoreBasedRendererZeroMemCopyAllowed", false,
                        ConfigType.INTERNAL);
        mPersistRendererSchemeFailuresAcrossAppRestarts =
                newBooleanConfigValue("playback_persistRendererSchemeFailuresAcrossAppRestarts", true);
        mShouldFlushBeforeAudioTrackStop =
                newBooleanConfigValue("playback_shouldFlushBeforeAudioTrackStop", true);
        mShouldRetryOnAudioTrackCreationFailure =
                newBooleanConfigValue("playback_shouldRetryOnAudioTrackCreationFailure", true);
        // Defaults to 1 try, with a 400 ms backoff on the next setting; the backoff key carries an
        // InMillis suffix to match the MILLISECONDS unit.
        mNumTriesForAudioTrackCreationFailure =
                newIntConfigValue("playback_numTriesForAudioTrackCreationFailure", 1);
        mBackoffTimeForRetriesOnAudioTrackCreationFailure =
                newTimeConfigurationValue("playback_backoffTimeForRetriesOnAudioTrackCreationFailuresInMillis",
                        TimeSpan.fromMilliseconds(400), TimeUnit.MILLISECONDS);
        // Asynchronous mode defaults to off. The settings that follow tune it: a 10 ms task retry
        // interval, a queue size of 20, and a 100 ms poll timeout whose key suffix and unit are
        // both milliseconds.
        mIsAsynchronousModeEnabled =
                newBooleanConfigValue("playback_isAsynchronousModeEnabled", false);
        mAsyncTaskRetryIntervalMillis =
                newIntConfigValue("playback_asyncTaskRetryIntervalMillis", 10);
        mAsyncBlockingQueueSize =
                newIntConfigValue("playback_asyncBlockingQueueSize", 20);
        mAsyncBlockingQueuePollTimeout =
                newTimeConfigurationValue("playback_asyncBlockingQueuePollTimeoutMillis",
                        TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);
        mIsDynamicVideoSurfaceResizeEnabled =
                newBooleanConfigValue("playback_isDynamicVideoSurfaceResizeEnabled", true);
        mIsFrameDropSimulationEnabled =
                newBooleanConfigValue("playback_isFrameDropSimulationEnabled", false);
        // A count of 0 goes together with simulation being off by default.
        mNumSimulatedFrameDrops =
                newIntConfigValue("playback_numSimulatedFrameDrops", 0);
        // This setting and each one through the end of the constructor pass ConfigType.SERVER
        // explicitly.
        mAreTunnelModePipelineStatsEnabled =
                newBooleanConfigValue("playback_areTunnelModePipelineStatsEnabled", true, ConfigType.SERVER);
        mIsHEAACV2EvaluationEnabled =
                newBooleanConfigValue("playback_isHEAACV2EvaluationEnabled", false, ConfigType.SERVER);
        mIsVideoSurfaceHotSwapSupported =
                newBooleanConfigValue("playback_isVideoSurfaceHotSwapSupported", true, ConfigType.SERVER);
        mIsBackgroundAudioPlaybackSupported =
                newBooleanConfigValue("playback_isBackgroundAudioPlaybackSupported", false, ConfigType.SERVER);
        // The AVC default of 2 is half of the HEVC default of 4 on the next line.
        mMinCompressionRatioAVC = newIntConfigValue("playback_minCompressionRatioAVC", 2, ConfigType.SERVER);
        mMinCompressionRatioHEVC = newIntConfigValue("playback_minCompressionRatioHEVC", 4, ConfigType.SERVER);
        mIsDolbyOverBluetoothAudioOutputSupported = newBooleanConfigValue("playback_isDolbyOverBluetoothAudioOutputSupported", false, ConfigType.SERVER);
    }

    /**
     * Lowercases the code and then looks it up in the fixed map. For example, "HVC1" becomes
     * "hvc1" and yields the list holding video/hevc, while an unknown code yields an empty list
     * rather than null.
     */
    @Nonnull
    public List<String> getMimeTypesByFourCC(final @Nonnull String fourCC) {
        // A fixed Locale.US keeps the lowercasing independent of the device's locale, whose case
        // rules for some letters differ from English.
        final String fourCCLowerCase = fourCC.toLowerCase(Locale.US);

        if (mMimeTypeByFourCC.containsKey(fourCCLowerCase)) {
            // Returns the stored ImmutableList itself, so callers cannot modify the table through
            // it.
            return mMimeTypeByFourCC.get(fourCCLowerCase);
        }

        // Collections.emptyList is immutable as well, so both outcomes reject modification.
        return Collections.emptyList();
    }

    @Nonnull
    public List<UUID> getPreferredCryptoSchemes(final @Nonnull String mimeType) {
        if (mCryptoSchemes.containsKey(mimeType)) {
            return mCryptoSchemes.get(mimeType);
        }

        return Collections.emptyList();
    }

    @Nonnull
    public List<String> getHevcMimeTypes() {
        // Looks up only the primary code, which maps to the same list as the secondary hev1 code.
        return getMimeTypesByFourCC(PRIMARY_HEVC_FOUR_CC);
    }

    @Nonnull
    public List<String> getDolbyDigitalPlusMimeTypes() {
        // Yields eac3 followed by ac3, as listed in the table.
        return getMimeTypesByFourCC(DDP_FOUR_CC);
    }

    /**
     * Translates the enum into one of the two MIME type keys of mCryptoSchemes. Any other
     * DrmScheme value gets an empty list, and a null argument throws a NullPointerException
     * carrying the message drmScheme.
     */
    @Nonnull
    public List<UUID> getCryptoSchemes(@Nonnull final DrmScheme drmScheme) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        if (drmScheme == DrmScheme.PLAYREADY) {
            // This literal must match the key in the constructor character for character, because
            // getPreferredCryptoSchemes does no normalization.
            return getPreferredCryptoSchemes("application/vnd.ms-playready.media.pyv");
        }
        if (drmScheme == DrmScheme.WIDEVINE) {
            return getPreferredCryptoSchemes("application/video/wvm");
        }
        return Collections.emptyList();
    }

    /**
     * Unlike the getters below, this reads DashConfig instead of a ConfigurationValue held by this
     * class.
     */
    public boolean isWidevineEnabled() {
        return mDashConfig.isWidevineEnabled();
    }

    /**
     * This and the other settings getters call getValue() on each invocation, so no value is
     * cached in this class.
     */
    public boolean isWidevineFieldProvisioningEnabled() {
        return mIsWidevineFieldProvisioningEnabled.getValue();
    }

    public boolean isDisplaySecurityFlagEvaluationEnabled() {
        return mIsDisplaySecurityFlagEvaluationEnabled.getValue();
    }

    public boolean isMediaDrmHdcpLevelEvaluationEnabled() {
        return mIsMediaDrmHdcpLevelEvaluationEnabled.getValue();
    }

    public boolean isNonBlockingAudioRenderingEnabled() {
        return mIsNonBlockingAudioRenderingEnabled.getValue();
    }

    public boolean isAdjustedTimeFrameReleaseEnabled() {
        return mIsAdjustedTimeFrameReleaseEnabled.getValue();
    }

    public boolean isAudioStallingOptimizationEnabled() {
        return mIsAudioStallingOptimizationEnabled.getValue();
    }

    public boolean isNewGetBufferApiEnabled() {
        return mNewGetBufferApiEnabled.getValue();
    }

    public int getMaxConcurrentSampleCount() {
        return mMaxConcurrentSampleCount.getValue();
    }

    public int getTickIntervalMillis() {
        return mTickIntervalMillis.getValue();
    }

    public boolean shouldValidateVideoDecodingCadence() {
        return mShouldValidateVideoDecodingCadence.getValue();
    }

    public long getVideoDecodingCadenceThresholdInMillis() {
        return mVideoDecodingCadenceThresholdInMillis.getValue();
    }

    public long getVideoDecodingCadenceLoggingThresholdInMillis() {
        return mVideoDecodingCadenceLoggingThresholdInMillis.getValue();
    }

    public int getAsyncWatchdogTickIntervalMillis() {
        return mAsyncWatchdogTickIntervalMillis.getValue();
    }

    public boolean isAudioTrackLatencyComputationEnabled() {
        return mIsAudioTrackLatencyComputationEnabled.getValue();
    }

    public boolean isAudioTimestampApiEnabled() {
        return mIsAudioTimestampApiEnabled.getValue();
    }

    public int getAudioTrackBufferMultiplicationFactor() {
        return mAudioTrackBufferMultiplicationFactor.getValue();
    }

    /**
     * With the default unchanged, this returns Long.MIN_VALUE.
     */
    public long getMinimumFirmwareVersionNumEnableHEVC() {
        return mMinimumFirmwareVersionNumEnableHEVC.getValue();
    }

    /**
     * This value and the three sizes that follow are in microseconds, per their names and the Us
     * suffixes of their keys.
     */
    public long getPassThroughAudioTrackBufferSizeUs() {
        return mPassThroughAudioTrackTrackBufferSizeUs.getValue();
    }

    public long getTunnelModeAudioTrackBufferSizeUs() {
        return mTunnelModeAudioTrackTrackBufferSizeUs.getValue();
    }

    public long getAudioTrackBufferMinSizeUs() {
        return mAudioTrackBufferMinSizeUs.getValue();
    }

    public long getAudioTrackBufferMaxSizeUs() {
        return mAudioTrackBufferMaxSizeUs.getValue();
    }

    public boolean waitForAudioStartupEnabled() {
        return mWaitForAudioStartupEnabled.getValue();
    }

    public long getAvSyncRenderThresholdV21Us() {
        return mAvSyncRenderThresholdV21Us.getValue();
    }

    public boolean isHDMIAudioPassthroughEnabled() {
        return mIsHDMIAudioPassthroughEnabled.getValue();
    }

    public boolean isOpticalAudioPassthroughEnabled() {
        return mIsOpticalAudioPassthroughEnabled.getValue();
    }

    /**
     * Returns the list produced by the semicolon-delimited setting, either the configured value or
     * the two-entry default.
     */
    public List<String> getDefaultSupportedAudioCodecs() {
        return mDefaultSupportedAudioCodecs.getValue();
    }

    public List<String> getMediaCodecSupportedAudioCodecs() {
        return mMediaCodecSupportedAudioCodecs.getValue();
    }

    /**
     * Unlike the other boolean getters, this one is named with a get prefix; it returns false by
     * default.
     */
    public boolean getOverrideHDRDeviceCapability() {
        return mOverrideHDRDeviceCapability.getValue();
    }

    public List<String> getHdrFeatureNameList() {
        return mHdrSupportFeatureNames.getValue();
    }

    public boolean isSamsungSmartFittingEnabled() {
        return mIsSamsungSmartFittingEnabled.getValue();
    }

    public boolean isHdr10Supported() {
        return mIsHdr10Supported.getValue();
    }

    public boolean isDolbyVisionHdrSupported() {
        return mIsDolbyVisionHdrSupported.getValue();
    }

    public boolean isWidevineMultiKeyDecryptionEnabled() {
        return mWidevineMultiKeyDecryptionEnabled.getValue();
    }

    public long getSanityEvaluationTimeoutMillis() {
        return mSanityEvaluationTimeoutMillis.getValue();
    }

    public boolean isTunnelModeNewWriteAPIForAudioBufferEnabled() {
        return mIsTunnelModeNewWriteAPIForAudioBufferEnabled.getValue();
    }

    public boolean isTunnelModeNonBlockingAudioRenderingEnabled() {
        return mIsTunnelModeNonBlockingAudioRenderingEnabled.getValue();
    }

    public float getTunnelModeAudioTrackSizeScaleFactor() {
        return mTunnelModeAudioTrackSizeScaleFactor.getValue();
    }

    /**
     * This reads the same ConfigurationValue that the setter below writes through updateValue.
     */
    public boolean isMemStoreBasedRendererZeroMemCopyAllowed() {
        return mIsMemStoreBasedRendererZeroMemCopyAllowed.getValue();
    }

    /**
     * The only setter in this class. It passes the flag to updateValue on the setting whose key is
     * playback_isMemStoreBasedRendererZeroMemCopyAllowed, which is the one created with
     * ConfigType.INTERNAL.
     */
    public void setIsMemStoreBasedRendererZeroMemCopyAllowed(boolean newMujiConfigValue) {
        mIsMemStoreBasedRendererZeroMemCopyAllowed.updateValue(newMujiConfigValue);
    }

    public boolean isMediaCodecZeroMemCopyMediaSourceEnabled() {
        return mIsMediaCodecZeroMemCopyMediaSourceEnabled.getValue();
    }

    /**
     * Returns a TimeSpan, with a default of 100 ms.
     */
    public TimeSpan getAVSyncThreshold() {
        return mAVSyncThreshold.getValue();
    }

    public boolean shouldReportAVSyncStats() {
        return mShouldReportAVSyncStats.getValue();
    }

    /**
     * Returns a TimeSpan, with a default of 30 seconds, despite the MicroSecs in the method name.
     */
    public TimeSpan getBufferedTimeMicroSecsThrottle() {
        return mBufferedTimeThrottle.getValue();
    }

    public boolean isOmxIlZeroMemCopyEnabled() {
        return mIsOmxIlZeroMemCopyEnabled.getValue();
    }

    public boolean shouldPersistRendererSchemeFailuresAcrossAppRestarts() {
        return mPersistRendererSchemeFailuresAcrossAppRestarts.getValue();
    }

    public boolean shouldFlushBeforeAudioTrackStop() {
        return mShouldFlushBeforeAudioTrackStop.getValue();
    }

    public boolean shouldRetryOnAudioTrackCreationFailure() {
        return mShouldRetryOnAudioTrackCreationFailure.getValue();
    }

    /**
     * Defaults to 1; pair it with the 400 ms backoff returned by the getter below.
     */
    public int getNumTriesForAudioTrackCreationFailure() {
        return mNumTriesForAudioTrackCreationFailure.getValue();
    }

    @Nonnull
    public TimeSpan getBackoffTimeForRetriesOnAudioTrackCreationFailure() {
        return mBackoffTimeForRetriesOnAudioTrackCreationFailure.getValue();
    }

    public boolean isAsynchronousModeEnabled() {
        return mIsAsynchronousModeEnabled.getValue();
    }

    public int getAsyncTaskRetryIntervalMillis() {
        return mAsyncTaskRetryIntervalMillis.getValue();
    }

    /**
     * Defaults to 20.
     */
    public int getAsyncBlockingQueueSize() {
        return mAsyncBlockingQueueSize.getValue();
    }

    @Nonnull
    public TimeSpan getAsyncBlockingQueuePollTimeout() {
        return mAsyncBlockingQueuePollTimeout.getValue();
    }

    public boolean isDynamicVideoSurfaceResizeEnabled() {
        return mIsDynamicVideoSurfaceResizeEnabled.getValue();
    }

    public boolean isFrameDropSimulationEnabled() {
        return mIsFrameDropSimulationEnabled.getValue();
    }

    /**
     * Defaults to 0.
     */
    public int getNumSimulatedFrameDrops() {
        return mNumSimulatedFrameDrops.getValue();
    }

    public boolean areTunnelModePipelineStatsEnabled() {
        return mAreTunnelModePipelineStatsEnabled.getValue();
    }

    public boolean isHEAACV2EvaluationEnabled() {
        return mIsHEAACV2EvaluationEnabled.getValue();
    }

    public boolean isVideoSurfaceHotSwapSupported() {
        return mIsVideoSurfaceHotSwapSupported.getValue();
    }

    public boolean isBackgroundAudioPlaybackSupported() {
        return mIsBackgroundAudioPlaybackSupported.getValue();
    }

    /**
     * The default is 2 for AVC, against 4 for HEVC in the getter below.
     */
    public int getMinCompressionRatioAVC() {
        return mMinCompressionRatioAVC.getValue();
    }

    public int getMinCompressionRatioHEVC() {
        return mMinCompressionRatioHEVC.getValue();
    }

    public boolean isDolbyOverBluetoothAudioOutputSupported() {
        return mIsDolbyOverBluetoothAudioOutputSupported.getValue();
    }
}
