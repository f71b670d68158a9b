package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.VideoQualityConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DLog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * SmoothStreamingHeuristicConfig holds the configuration parameters for the quality heuristic.
 */
public class SmoothStreamingHeuristicConfig extends VideoQualityConfig {
    /**
     * Passed to the superclass as the config prefix. Every key in this class starts with
     * "heuristic_".
     */
    protected static final String PREFIX = "heuristic";
    /**
     * Separator for list settings such as the blacklisted component class names. A value of "A;B"
     * yields the two names A and B.
     */
    protected static final String CONFIG_LIST_SPLITTER = ";";

    /**
     * Set only inside the synchronized getInstance, and null until the first call.
     */
    private static SmoothStreamingHeuristicConfig INSTANCE;

    /**
     * The device configuration is used only on the first call. Later calls return the existing
     * instance whatever argument they pass. The method is synchronized so concurrent first calls
     * build only one instance.
     */
    public static synchronized SmoothStreamingHeuristicConfig getInstance(final DeviceConfiguration deviceConfig) {
        if (null == INSTANCE) {
            INSTANCE = new SmoothStreamingHeuristicConfig(deviceConfig);
        }
        return INSTANCE;
    }

    /**
     * Should the output heuristic attempt to scale up/down
     */
    private final ConfigurationValue<Boolean> mEnableMultiBitrateSwitch = newBooleanConfigValue("heuristic_enableMultiBitrateSwitch", true);

    /**
     * The high threshold of buffered content, in seconds.
     */
    private final ConfigurationValue<Integer> mHighThreshhold = newIntConfigValue("heuristic_highThreshhold", 15);

    /**
     * The period (in seconds) the input heuristic should evaluate.
     */
    private final ConfigurationValue<Integer> mLookForwardDuration = newIntConfigValue("heuristic_lookForwardDuration", 120);

    /**
     * Lookup factor applied to the SSPK bandwidth.
     */
    private final ConfigurationValue<Float> mSSPKBandwdithLookupFactor = newFloatConfigValue("heuristic_sspk_lookupFactor", 0.80f);
    /**
     * This value changes the bandwidth used for result lookup. 0.8 means that we calculate the the average bandwidth for lookup = 0.8 * calculated average
     */
    private final ConfigurationValue<Float> mLookupFactor = newFloatConfigValue("heuristic_lookupFactor", 0.80f);

    /**
     * The low threshold of buffered content, in seconds.
     */
    private final ConfigurationValue<Integer> mLowThreshhold = newIntConfigValue("heuristic_lowThreshhold", 5);

    /**
     * Bitrate factor applied in trick mode.
     */
    private final ConfigurationValue<Float> mTrickmodeBitrateFactor = newFloatConfigValue("heuristic_trickModeBitrateFactor", 0.7692308f);

    /**
     * Amount of content that needs to be re-buffered before a quality downswitch is allowed.
     */
    private final TimeConfigurationValue mNoDownshiftBufferDurationSeconds = newTimeConfigurationValue("heuristic_noDownshiftBufferDurationSeconds",
            TimeSpan.fromSeconds(15), TimeUnit.SECONDS);

    /**
     * Amount of elapsed content before a quality upshift is allowed.
     */
    private final TimeConfigurationValue mNoUpshiftBufferDurationSeconds = newTimeConfigurationValue("heuristic_noUpshiftBufferDurationSeconds",
            TimeSpan.fromSeconds(10), TimeUnit.SECONDS);

    /**
     * For output heuristics features we track the min/max quality variants chosen by the algorithm. This count controls
     * how many of the last output variants are considered to be used for this purpose.
     */
    private final ConfigurationValue<Integer> mHeuristicOutputQualityPessimisticAverageCount = newIntConfigValue("heuristic_outputQualityPessimisticAverageCount", 3);

    /**
     * Factor used to determine the time that should elapse before the video bitrate downswitch is processed.
     * It is used on the next retriable OOB video fragment to be downshifted.
     */
    private final ConfigurationValue<Float> mStreamingFragmentRetryDownswitchFactor = newFloatConfigValue("heuristic_streamingFragmentRetryDownswitchFactor", 0.5f);

    /**
     * When we have enough buffered in the player, we go for HD even if we are close to the lowest HD level.
     * This value (in seconds) sets the threshold by which to determine this.
     */
    private final TimeConfigurationValue mBufferedTimeRequiredToGoAboveLowestHD = newTimeConfigurationValue("heuristic_bufferedTimeRequiredToGoAboveLowestHDSeconds",
                                                                                                            TimeSpan.fromSeconds(25), TimeUnit.SECONDS);

    /**
     * Threshold value (in seconds) that controls a specific behavior of the output heuristic. This behavior won't allow
     * the heuristic to downswitch for a threshold amount of time, given it's been upswitched at low bandwidth in the recent past.
     */
    private final TimeConfigurationValue mLowBufferControlDuration = newTimeConfigurationValue("heuristic_lowBufferControlDuration", TimeSpan.fromSeconds(3), TimeUnit.SECONDS);

    /**
     * Blacklsited components are a means to disable portions of the heuristic.
     */
    private final ConfigurationValue<Set<String>> mBlacklistedComponentClassNames = newStringSetConfigValue("heuristic_blackListedComponentClassNames",
                                                                                                             "MinimalizingBitrateSelectionComponent",
                                                                                                              CONFIG_LIST_SPLITTER);

    /**
     * Factor used when making downshift comparison decisions, default value 1.0f indicates no change to observed value.
     */
    private final ConfigurationValue<Float> mDownshiftBitrateFactor = newFloatConfigValue("heuristic_downshiftBitrateFactor", 1.0f);

    /**
     * Threshold for panic mode, where buffer is below this many seconds.
     */
    private final TimeConfigurationValue mPanicModeBufferThreshold = newTimeConfigurationValue("heuristic_panicModeBufferThreshold", TimeSpan.fromSeconds(3), TimeUnit.SECONDS);

    private final ConfigurationValue<ContentSessionConfiguration.ABRMode> mOverrideVideoAbrMode =
            newEnumConfigValue("heuristic_overrideVideoAbrMode", ContentSessionConfiguration.ABRMode.HEURISTIC, ContentSessionConfiguration.ABRMode.class);

    /**
     * Audio and video override modes have separate keys and different defaults: HEURISTIC for
     * video and LEGACY_FIXED_AUDIO_BIRATE for audio.
     */
    private final ConfigurationValue<ContentSessionConfiguration.ABRMode> mOverrideAudioAbrMode =
            newEnumConfigValue("heuristic_overrideAudioAbrMode", ContentSessionConfiguration.ABRMode.LEGACY_FIXED_AUDIO_BIRATE, ContentSessionConfiguration.ABRMode.class);

    /**
     * Defaults to 1, and no range check is applied before the value is returned.
     */
    private final ConfigurationValue<Integer> mOverrideVideoAbrInterval =
            newIntConfigValue("heuristic_overrideVideoAbrInterval", 1);

    /**
     * Private because this class should be accessed through getInstance.
     */
    private SmoothStreamingHeuristicConfig(final DeviceConfiguration deviceConfig) {
        super(deviceConfig, PREFIX);
    }

    /**
     * The deprecated getters still return the configured value through getValue on every call, so
     * deprecation changes no behaviour.
     */
    @Deprecated
    public boolean getEnableMultiBitrateSwitch() {
        return mEnableMultiBitrateSwitch.getValue();
    }

    @Deprecated
    public int getHighThreshhold() {
        return mHighThreshhold.getValue();
    }

    @Deprecated
    public int getLookForwardDuration() {
        return mLookForwardDuration.getValue();
    }

    /**
     * With the 0.80 default, an average of 5,000,000 becomes 4,000,000 for lookup.
     */
    @Deprecated
    public  float getLookupFactor() {
        return mLookupFactor.getValue();
    }

    /**
     * This is separate from the general lookup factor, though both default to 0.80.
     */
    @Deprecated
    public float getSSPKBandwidthLookupFactor() { return mSSPKBandwdithLookupFactor.getValue(); }

    @Deprecated
    public int getLowThreshhold() {
        return mLowThreshhold.getValue();
    }

    @Deprecated
    public float getTrickmodeBitrateFactor() {
        return mTrickmodeBitrateFactor.getValue();
    }

    /**
     * The key's value is read in seconds (TimeUnit.SECONDS), and the default is 15 s.
     */
    @Deprecated
    public TimeSpan getNoDownshiftBufferDuration() {
        return mNoDownshiftBufferDurationSeconds.getValue();
    }

    @Deprecated
    public TimeSpan getNoUpshiftBufferDuration() {
        return mNoUpshiftBufferDurationSeconds.getValue();
    }

    /**
     * Defaults to 3, so only the last three output variants are tracked.
     */
    @Deprecated
    public int getHeuristicOutputQualityPessimisticAverageCount() {
        return mHeuristicOutputQualityPessimisticAverageCount.getValue();
    }

    @Deprecated
    public float getStreamingFragmentRetryDownswitchFactor() {
        return mStreamingFragmentRetryDownswitchFactor.getValue();
    }

    /**
     * Returned as nanoseconds in a long. The 25 s default is 25,000,000,000 ns, far past the int
     * limit of about 2.1 s in nanoseconds.
     */
    @Deprecated
    public long getBufferedTimeRequiredToGoAboveLowestHDInNanos() {
        return mBufferedTimeRequiredToGoAboveLowestHD.getValue().getTotalNanoSeconds();
    }

    /**
     * The 3 s default comes back as 3,000,000,000 ns, which is already above Integer.MAX_VALUE.
     */
    @Deprecated
    public long getLowBufferControlDurationInNanos() {
        return mLowBufferControlDuration.getValue().getTotalNanoSeconds();
    }

    @Deprecated
    public Set<String> getBlacklistedComponentClassNames() {
        return mBlacklistedComponentClassNames.getValue();
    }

    @Deprecated
    public float getDownshiftBitrateFactor() {
        // Zero or negative values are logged and replaced by 1.0, so this getter only ever returns
        // a positive factor. A factor of 1.0 leaves the observed value unchanged.
        if (mDownshiftBitrateFactor.getValue() <= 0.0f) {
            DLog.logf("heuristic_downshiftBitrateFactor cannot be negative or 0, using 1 as default");
            return 1.0f;
        }

        return mDownshiftBitrateFactor.getValue();
    }

    /**
     * The panic threshold defaults to 3 s and is returned as 3,000,000,000 ns.
     */
    @Deprecated
    public long getPanicModeBufferThresholdInNanos() {
        return mPanicModeBufferThreshold.getValue().getTotalNanoSeconds();
    }

    public ContentSessionConfiguration.ABRMode getOverrideVideoAbrMode() {
        return mOverrideVideoAbrMode.getValue();
    }

    public ContentSessionConfiguration.ABRMode getOverrideAudioAbrMode() {
        return mOverrideAudioAbrMode.getValue();
    }

    public int getOverrideVideoAbrInterval() {
        return mOverrideVideoAbrInterval.getValue();
    }

}
