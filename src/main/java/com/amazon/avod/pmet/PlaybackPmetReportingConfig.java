/*
 * Holds playback PMET reporting switches, a reporting interval and pivot whitelists as
 * configuration values with built-in defaults, and hands them out from one lazily created shared
 * instance. Most getters return their single value directly. Buffering-event and playback-sessions
 * reporting are different: each is on if its own flag is on or a weblab check passes, and that
 * weblab check is itself gated by a separate flag.
 */
package com.amazon.avod.pmet;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Server side configuration for Playback PMET reporting.
 */
public class PlaybackPmetReportingConfig extends MediaConfigBase {
    /**
     * Default CDN pivot names, joined with commas to form the default of mPmetCdnPivotsWhitelist,
     * so editing this set changes only the fallback and not a value supplied by configuration.
     */
    private static final ImmutableSet<String> PMET_CDN_PIVOTS_WHITELIST = ImmutableSet.of("Cloudfront", "Akamai", "Limelight", "Level3");

    /**
     * Default origin pivot names, used the same way for mPmetOriginPivotsWhitelist; ImmutableSet
     * keeps this declaration order, which is the order the names take in the joined default
     * string.
     */
    private static final ImmutableSet<String> PMET_ORIGIN_PIVOTS_WHITELIST = ImmutableSet.of(
                                                                                         "IAD_US_IAD_1", "IAD_US_IAD_2",
                                                                                         "PDX_US_IAD_1", "PDX_US_IAD_2",
                                                                                         "IAD_ROW_IAD_1", "IAD_ROW_IAD_2",
                                                                                         "DUB_ROW_IAD_1", "DUB_ROW_IAD_2",
                                                                                         "MIDAS_IAD_IAD_1", "MIDAS_IAD_IAD_2",
                                                                                         "MIDAS_PDX_PDX_1", "MIDAS_PDX_PDX_2",
                                                                                         "MIDAS_DUB_PDX_1", "MIDAS_DUB_PDX_2",
                                                                                         "MIDAS_FRA_IAD_2", "MIDAS_FRA_IAD_1",
                                                                                         "MIDAS_NRT_IAD_1", "MIDAS_NRT_IAD_2",
                                                                                         "OTTB_IAD_1", "OTTB_IAD_2");

    /**
     * Defaults to false, so buffering-event reporting is off unless this is configured on or the
     * weblab check passes.
     */
    private final ConfigurationValue<Boolean> mIsBufferingEventPmetReportingEnabled = newBooleanConfigValue(
            "playback_isBufferingEventPmetReportingEnabled", /* defaultValue */ false);

    /**
     * Gates the weblab lookup; when false, buffering-event and playback-sessions reporting can
     * only be enabled by their own flags.
     */
    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingWeblabEnabled = newBooleanConfigValue(
            "playback_isPlaybackSessionsPmetReportingWeblabEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingEnabled = newBooleanConfigValue(
            "playback_isPlaybackSessionsPmetReportingEnabled", /* defaultValue */ false);

    /**
     * Interval in minutes, default 5, returned unchanged and without any range check by
     * getPlaybackSessionsReportingEventDefaultIntervalMins.
     */
    private final ConfigurationValue<Integer> mPlaybackSessionsReportingEventDefaultInterval = newIntConfigValue(
                                                                                                "playbackSessionsReportingEventDefaultIntervalMins", /* defaultValue */ 5);

    private final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingHighPriority = newBooleanConfigValue(
                                                                                            "playback_isPlaybackSessionsPmetReportingHighPriority", /* defaultValue */ false);

    private final ConfigurationValue<Boolean> mIsPmetReportingCdnOriginPivotsEnabled = newBooleanConfigValue(
                                                                                       "playback_isPmetReportingCdnOriginPivotsEnabled", /* defaultValue */ true);

    /**
     * The comma used to join the default is also passed as the separator, so the default string
     * splits back into the entries of the constant set.
     */
    private final ConfigurationValue<Set<String>> mPmetCdnPivotsWhitelist = newStringSetConfigValue(
    "playback_pmetCdnPivotsWhitelist", /* defaultValue */ Joiner.on(",").join(PMET_CDN_PIVOTS_WHITELIST), ",");

    private final ConfigurationValue<Set<String>> mPmetOriginPivotsWhitelist = newStringSetConfigValue(
    "playback_pmetOriginPivotsWhitelist", /* defaultValue */ Joiner.on(",").join(PMET_ORIGIN_PIVOTS_WHITELIST), ",");

    /**
     * The per-feature reporting switches from here down default to true, except the
     * secondary-metrics title id pivot flag.
     */
    private final ConfigurationValue<Boolean> mIsFragmentDownloadPmetReportingEnabled = newBooleanConfigValue(
    "playback_isFragmentDownloadPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsSubtitleErrorPmetReportingEnabled = newBooleanConfigValue(
    "playback_isSubtitleErrorPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsSubtitleMetricsPmetReportingEnabled = newBooleanConfigValue(
            "playback_isSubtitleMetricsPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsAdErrorPmetReportingEnabled = newBooleanConfigValue(
    "playback_isAdErrorPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsManifestDownloadPmetReportingEnabled = newBooleanConfigValue(
    "playback_isManifestDownloadPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsFragmentQualityPmetReportingEnabled = newBooleanConfigValue(
    "playback_isFragmentQualityPmetReportingEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsPmetReportingCoreMetricsTitleIdPivotEnabled = newBooleanConfigValue(
    "playback_isPmetReportingCoreMetricsTitleIdPivotEnabled", /* defaultValue */ true);

    private final ConfigurationValue<Boolean> mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled = newBooleanConfigValue(
    "playback_isPmetReportingSecondaryMetricsTitleIdPivotEnabled", /* defaultValue */ false);

    private final ConfigurationValue<Set<String>> mPmetTitleIdPivotsWhitelist = newStringSetConfigValue(
                                                                                "playback_pmetTitleIdPivotsWhitelist", /* defaultValue */ "", ",");

    /**
     * Class to use as singleton holder.
     */
    private static class SingletonHolder {
        /**
         * Built by JVM class initialization the first time getInstance touches SingletonHolder, so
         * construction is deferred until first use and happens once.
         */
        private static final PlaybackPmetReportingConfig INSTANCE = new PlaybackPmetReportingConfig();
    }

    /**
     * @return Singleton instance of the {@link PlaybackPmetReportingConfig}.
     */
    public static PlaybackPmetReportingConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private PlaybackPmetReportingConfig() { }

    public boolean isBufferingEventPmetReportingEnabled() {
        // Short-circuit OR means the weblab is consulted only when the local flag is false; for
        // example, flag false, weblab gate true and treatment T1 gives true.
        return mIsBufferingEventPmetReportingEnabled.getValue() || isPlaybackSessionsPmetReportingEnabledViaWeblab();
    }

    public boolean isPlaybackSessionsPmetReportingEnabled() {
        // Uses the same weblab check as buffering events, so one weblab treatment turns on both
        // kinds of reporting together.
        return mIsPlaybackSessionsPmetReportingEnabled.getValue() || isPlaybackSessionsPmetReportingEnabledViaWeblab();
    }

    /**
     * Returns true only when the gate flag is on, the client SDK weblab map has an entry for the
     * fixed key, and that entry's current treatment is anything other than C; a missing weblab or
     * treatment C gives false.
     */
    private boolean isPlaybackSessionsPmetReportingEnabledViaWeblab() {
        if (mIsPlaybackSessionsPmetReportingWeblabEnabled.getValue()) {
            final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_240262");
            // The null check covers a key that is absent from the active client SDK weblab map.
            return weblab != null && weblab.getCurrentTreatment() != WeblabTreatment.C;
        }
        return false;
    }

    public int getPlaybackSessionsReportingEventDefaultIntervalMins() {
        return mPlaybackSessionsReportingEventDefaultInterval.getValue();
    }

    public boolean isPlaybackSessionsPmetReportingHighPriority() {
        return mIsPlaybackSessionsPmetReportingHighPriority.getValue();
    }

    public boolean isPmetReportingCdnOriginPivotsEnabled() {
        return mIsPmetReportingCdnOriginPivotsEnabled.getValue();
    }

    @Nonnull
    public Set<String> getPmetCdnPivotsWhitelist() {
        return mPmetCdnPivotsWhitelist.getValue();
    }

    @Nonnull
    public Set<String> getPmetOriginPivotsWhitelist() {
        return mPmetOriginPivotsWhitelist.getValue();
    }

    public boolean isFragmentDownloadPmetReportingEnabled() {
        return mIsFragmentDownloadPmetReportingEnabled.getValue();
    }

    public boolean isSubtitleErrorPmetReportingEnabled() {
        return mIsSubtitleErrorPmetReportingEnabled.getValue();
    }

    public boolean isAdErrorPmetReportingEnabled() {
        return mIsAdErrorPmetReportingEnabled.getValue();
    }

    public boolean isSubtitleMetricsPmetReportingEnabled() {
        return mIsSubtitleMetricsPmetReportingEnabled.getValue();
    }

    public boolean isManifestDownloadPmetReportingEnabled() {
        return mIsManifestDownloadPmetReportingEnabled.getValue();
    }

    public boolean isFragmentQualityPmetReportingEnabled() {
        return mIsFragmentQualityPmetReportingEnabled.getValue();
    }

    public boolean isPmetReportingCoreMetricsTitleIdPivotEnabled() {
        return mIsPmetReportingCoreMetricsTitleIdPivotEnabled.getValue();
    }

    public boolean isPmetReportingSecondaryMetricsTitleIdPivotEnabled() {
        return mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled.getValue();
    }

    @Nonnull
    public Set<String> getPmetTitleIdPivotsWhitelist() {
        return mPmetTitleIdPivotsWhitelist.getValue();
    }

}
