/*
 * Builds the extra parameters sent with a playback URL request. Query-string parameters are
 * rebuilt on each getQueryStringParams call from the service config, the device capabilities
 * reported by the PlaybackSupportEvaluator for the renderer scheme, the title's optional values
 * and android.os.Build fields. The POST body map is built once, at the end of the constructor. The
 * five PlaybackResourceConfig append flags are also read only in the constructor. The public
 * constructor fills the config and system dependencies from shared singletons, while the
 * package-private one takes them all explicitly.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates additional information about the client for playback url requests
 */
public class PlaybackUrlsInformation implements AdditionalParams {

    /**
     * Joins lists with commas and writes null elements as empty strings, so a list [a, null, b]
     * becomes "a,,b". It is used for HDR formats, video codecs and bitrate adaptations.
     */
    private final Joiner mJoiner = Joiner.on(",").useForNull("");
    private final MediaSystem mMediaSystem;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    private final AVODServiceConfig mAVODServiceConfig;
    /**
     * This flag and the four below are copied from PlaybackResourceConfig in the constructor, so
     * later config changes do not reach an existing instance.
     */
    private final boolean mShouldAppendPlayerVersionParams;
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final QoSConfig mQoSConfig;

    private final String mTitleId;
    private final Optional<String> mAudioTrackId;
    private final ConsumptionType mConsumptionType;
    private final ContentType mContentType;
    private final Optional<String> mUserWatchSessionId;
    private final Optional<String> mVersion;

    /**
     * May be null; it is handed unchanged to AdvertisingIdInformation on every query-string build.
     */
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * When null, bad DASH overrides in addRequestOverrides are only logged, not reported.
     */
    private final PlaybackEventReporter mPlaybackEventReporter;
    /**
     * When true, addRequestOverrides requests DASH regardless of the config override and the
     * content type.
     */
    private final boolean mForceDash;
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    private final RendererSchemeType mRendererSchemeType;
    @Nullable
    private final String mTerminatorId;
    @Nullable
    private final String mPlaybackToken;
    @Nonnull
    private Map<String, String> mPostBodyParamsMap;

    /**
     * Required arguments are null-checked with Preconditions, which throws NullPointerException
     * carrying the argument name. The nullable ones are stored without checks.
     */
    PlaybackUrlsInformation(@Nonnull final MediaSystem mediaSystem,
                            @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                            @Nonnull final AVODServiceConfig avodServiceConfig,
                            @Nonnull final PlaybackResourceConfig playbackResourceConfig,
                            @Nonnull final QoSConfig qoSConfig,
                            @Nonnull final String titleId,
                            @Nonnull final Optional<String> audioTrackId,
                            @Nonnull final ConsumptionType consumptionType,
                            @Nonnull final ContentType contentType,
                            @Nonnull final Optional<String> userWatchSessionId,
                            @Nonnull final Optional<String> version,
                            @Nullable final AdvertisingIdCollector advertisingIdCollector,
                            @Nullable final PlaybackEventReporter playbackEventReporter,
                            final boolean forceDash,
                            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                            @Nullable final RendererSchemeType rendererSchemeType,
                            @Nullable final String playbackToken,
                            @Nullable final String terminatorId) {
        mMediaSystem =  Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies,
                                                                    "mediaSystemSharedDependencies");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");

        // The config object is not kept; only its five append flags are read here.
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");
        mShouldAppendPlayerVersionParams = playbackResourceConfig.shouldAppendPlayerVersionParams();
        mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        mQoSConfig = Preconditions.checkNotNull(qoSConfig, "qoSConfig");

        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mAudioTrackId = Preconditions.checkNotNull(audioTrackId, "audioTrackId");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mContentType = Preconditions.checkNotNull(contentType,  "contentType");
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId,
                "userWatchSessionId");
        mVersion = Preconditions.checkNotNull(version, "version");
        mAdvertisingIdCollector = advertisingIdCollector;
        mPlaybackEventReporter = playbackEventReporter;
        mForceDash = forceDash;
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator,
                "playbackSupportEvaluator");
        mRendererSchemeType = rendererSchemeType;
        mTerminatorId = terminatorId;
        mPlaybackToken = playbackToken;
        // Must stay last: buildPostBodyParams reads mPlaybackToken and mTerminatorId through
        // hasPlaybackToken and hasTerminatorId. If it ran before those fields were set, both
        // checks would see null and the map would always be empty.
        mPostBodyParamsMap = buildPostBodyParams();
    }

    public PlaybackUrlsInformation(@Nonnull final String titleId,
                                   @Nonnull final Optional<String> audioTrackId,
                                   @Nonnull final ConsumptionType consumptionType,
                                   @Nonnull final ContentType contentType,
                                   @Nonnull final Optional<String> userWatchSessionId,
                                   @Nonnull final Optional<String> version,
                                   @Nullable final AdvertisingIdCollector advertisingIdCollector,
                                   @Nullable final PlaybackEventReporter playbackEventReporter,
                                   final boolean forceDash,
                                   @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                   @Nullable final RendererSchemeType rendererSchemeType,
                                   @Nullable final String playbackToken,
                                   @Nullable final String terminatorId) {
        // Supplies the process-wide singletons for the config and system dependencies, and
        // forwards every per-title argument unchanged.
        this(MediaSystem.getInstance(),
             MediaSystemSharedDependencies.getInstance(),
             AVODServiceConfig.getInstance(),
             PlaybackResourceConfig.getInstance(),
             QoSConfig.INSTANCE,
             titleId,
             audioTrackId,
             consumptionType,
             contentType,
             userWatchSessionId,
             version,
             advertisingIdCollector,
             playbackEventReporter,
             forceDash,
             playbackSupportEvaluator,
             rendererSchemeType,
             playbackToken,
             terminatorId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPostBodyParams(){
        // True exactly when the map from getPostBodyParams holds at least one entry.
        return !mPostBodyParamsMap.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Map<String, String> getPostBodyParams() {
        // The same immutable map is returned on every call, so callers cannot add entries to it.
        return mPostBodyParamsMap;
    }

    /**
     * @return A map of key value pair to be used for query string
     */
    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        // A fresh HashMap is built on each call, so every request re-reads the config flags and
        // the evaluator's capabilities.
        final Map<String, String> queryStringParams = new HashMap<String, String>();

        if (mAVODServiceConfig.shouldPassAppIdentificationParameterInPlaybackUrlCalls()) {
            queryStringParams.put("deviceApplicationName", mMediaSystemSharedDependencies.getDeviceIdentity().getAppPackageName());
        }

        // Player name and version are added only as a pair, and only for an SDK player that
        // reports a non-null SDK version.
        if (mShouldAppendPlayerVersionParams && mMediaSystemSharedDependencies.isSDKPlayer() &&
               mMediaSystem.getPlayerSdkVersion() != null) {
            queryStringParams.put("playerType", mMediaSystem.getPlayerName());
            queryStringParams.put("playerVersion", mMediaSystem.getPlayerSdkVersion());
        }

        // Later puts overwrite this key, so the highest supported quality wins. A device that
        // supports both HD and UHD ends with UHD, and a device that supports neither keeps SD.
        queryStringParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.SD.toString());
        if (mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
            queryStringParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.HD.toString());
        }
        if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)) {
            queryStringParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.UHD.toString());
        }

        // The frame-rate override needs the config switch plus at least one of UHD, HDR or HD
        // support. The result also goes into AdvertisingIdInformation below.
        final boolean frameRateOverrideEnabled = mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                && (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)
                || mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType)
                || mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType));

        if (frameRateOverrideEnabled) {
            queryStringParams.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        final AdvertisingIdInformation advertisingIdInformation =
                new AdvertisingIdInformation(
                        mAdvertisingIdCollector,
                        mAVODServiceConfig.isAdvertisingIdCollectorUseStaleData(),
                        mAVODServiceConfig.getAdvertisingIdCollectorTimeoutInMillis(),
                        false,
                        frameRateOverrideEnabled);

        // Added after the quality and frame-rate keys, so any key it shares with them replaces the
        // earlier value.
        queryStringParams.putAll(advertisingIdInformation.getQueryStringParams());
        // When HDR is unsupported, a single None entry is used, so deviceHdrFormatsOverride is
        // always present and never an empty string.
        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> supportedHdrFormats = mPlaybackSupportEvaluator
                .isHdrSupported(mRendererSchemeType) ?
                mPlaybackSupportEvaluator.getSupportedHdrFormats(mRendererSchemeType)
                :
                ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        DLog.devf("HdrMode: supported hdr modes %s", mJoiner.join(supportedHdrFormats));
        queryStringParams.put("deviceHdrFormatsOverride", mJoiner.join(supportedHdrFormats));
        final List<String> deviceVideoCodecs = mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(mRendererSchemeType);
        queryStringParams.put("deviceVideoCodecOverride", mJoiner.join(deviceVideoCodecs));
        queryStringParams.put("liveManifestType", mAVODServiceConfig.getLiveManifestCapabilities());
        // Adds the DASH, DRM and bitrate-adaptation keys when the override rules in
        // addRequestOverrides allow it.
        addRequestOverrides(queryStringParams);

        // The optional values are sent only when present; absent ones leave their keys out
        // entirely rather than sending empty strings.
        if (mAudioTrackId.isPresent()) {
            queryStringParams.put("audioTrackId", mAudioTrackId.get());
        }

        if (mUserWatchSessionId.isPresent()) {
            queryStringParams.put("userWatchSessionId", mUserWatchSessionId.get());
        }

        if (mVersion.isPresent()) {
            queryStringParams.put("version", mVersion.get());
        }

        // Sent unconditionally, which is why hasQueryStringParams can always return true.
        queryStringParams.put("languageFeature", "MLFv2");

        // The dual-key scheme is advertised only when the evaluator supports multi-key decryption
        // for this renderer scheme and content type.
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(mRendererSchemeType, mContentType)) {
            queryStringParams.put("supportedDRMKeyScheme", "DUAL_KEY");
        }

        // The four device-info keys below each depend on their own config flag. Their values come
        // straight from the Build constants.
        if (mShouldAppendManufacturerInfo) {
            queryStringParams.put("manufacturer", Build.MANUFACTURER);
        }

        if (mShouldAppendModelInfo) {
            queryStringParams.put("deviceModel", Build.MODEL);
        }

        if (mShouldAppendChipsetInfo) {
            queryStringParams.put("deviceChipset", Build.BOARD);
        }

        if (mShouldAppendOSVersionInfo) {
            queryStringParams.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        return queryStringParams;
    }

    @Nonnull
    private Map<String, String> buildPostBodyParams() {
        // The builder would reject duplicate keys, but at most one entry is ever put.
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // The token is sent only when a terminator id exists too. For example, token "abc" with a
        // null terminator id gives an empty map, so hasPostBodyParams returns false.
        if(hasPlaybackToken() && hasTerminatorId()) {
            builder.put("playbackToken", mPlaybackToken);
        }
        return builder.build();
    }

    /**
     * Writes into the caller's map. The override is skipped entirely when DASH is neither forced
     * nor enabled for this content type and consumption type.
     */
    void addRequestOverrides(@Nonnull final Map<String, String> queryStringParams) {
        /*
         * DASH is requested when it is forced, or when the DASH override is enabled and the content
         * is live or has bitrate adaptations set
         */
        if (mForceDash || mAVODServiceConfig.isDashOverrideEnabled(mContentType, mConsumptionType)) {

            // Read before the inner check because an empty list decides whether DASH can be
            // requested for non-live, non-forced content.
            final List<String> deviceBitrateAdaptationsOverrideStrings = mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(mRendererSchemeType);
            if (mForceDash ||
                ContentType.isLive(mContentType) ||
                !deviceBitrateAdaptationsOverrideStrings.isEmpty()) {
                queryStringParams.put("deviceStreamingTechnologyOverride", "DASH");
                queryStringParams.put("deviceDrmOverride", "CENC");
                // With adaptations ["a", "b"], the sent value is "a,b". An empty list leaves the
                // key out even when DASH is forced or the content is live.
                if (!deviceBitrateAdaptationsOverrideStrings.isEmpty()) {
                    queryStringParams.put("deviceBitrateAdaptationsOverride", mJoiner.join(deviceBitrateAdaptationsOverrideStrings));
                }
            } else {
                // Reached when the override is enabled for on-demand content but the evaluator
                // returns no adaptations. Nothing is added to the map, so the request keeps the
                // device's default streaming technology.
                final String configVersionMessage
                        = String.format("ConfigVersion: %s.", mQoSConfig.getReportingConfigVersion());
                final String errorMessage = "Requesting DASH without specifying a bitrate adaptation.";
                DLog.logf("Looks like we have some bad server configs - %s", errorMessage);
                // Without a reporter, the only trace of the bad config is the log line above.
                if (mPlaybackEventReporter != null) {
                    mPlaybackEventReporter.reportError(
                            "BadStreamingOverrides", errorMessage, configVersionMessage, mTitleId, false);
                }
            }
        }
    }

    /**
     * @return <code>true</code> if a playback token is present. <code>false</code> otherwise
     */
    @Override
    public boolean hasPlaybackToken(){
        // Null and "" both count as no token. The same rule applies to the terminator id below.
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    /**
     * @return The playback token
     */
    @Override
    public String getPlaybackToken(){
        return mPlaybackToken;
    }

    /**
     * @return <code>true</code> if a terminator id is present. <code>false</code> otherwise
     */
    @Override
    public boolean hasTerminatorId(){
        return !Strings.isNullOrEmpty(mTerminatorId);
    }

    /**
     * @return The terminator id
     */
    @Override
    public String getTerminatorId(){
        return mTerminatorId;
    }

    @Override
    public boolean hasQueryStringParams() {
        // Always true, since getQueryStringParams adds at least languageFeature and
        // deviceVideoQualityOverride.
        return true;
    }

}
