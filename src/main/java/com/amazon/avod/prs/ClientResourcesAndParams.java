/*
 * Decides, for each video material type, which playback resources a PRS request asks for and which
 * query string parameters it sends. Both are computed once in the constructor and served unchanged
 * afterwards. The static factory pulls device facts from ClientResourcesExternalParamHolder, whose
 * getters block on a latch until initialize has run. The constructor picks the resource set first,
 * and buildQueryStringParams then reads that set together with config flags. Post-body parameters,
 * a playback token and a terminator id are never supplied.
 */
package com.amazon.avod.prs;

import android.os.Build;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.SyeConfig;
import com.amazon.avod.xray.XRayDeviceClass;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.avod.xray.XRayToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/** Builds the relevant desired resources set and query string parameters based on the {@link VideoMaterialType}. */
public class ClientResourcesAndParams implements DesiredResource, AdditionalParams {

    /**
     * Resources shared by features and trailers; features add TransitionTimecodes on top, giving
     * nine entries against eight.
     */
    static final Set<Resource> COMMON_VOD_RESOURCES = ImmutableSet.of(
            Resource.DevicePlaybackConfiguration,
            Resource.CatalogMetadata,
            Resource.TrickplayUrls,
            Resource.SubtitlePresets,
            Resource.ForcedNarratives,
            Resource.SubtitleUrls,
            Resource.XRayMetadata,
            Resource.WhisperSyncBookmark);
    static final Set<Resource> CONTENT_RESOURCES = ImmutableSet.<Resource>builder()
            .addAll(COMMON_VOD_RESOURCES)
            .add(Resource.TransitionTimecodes)
            .build();
    /**
     * Trailers ask for exactly the common set, the same instance.
     */
    static final Set<Resource> TRAILER_RESOURCES = COMMON_VOD_RESOURCES;
    /**
     * Both live variants are built once at class load. Only the plain one is in the map; the
     * constructor picks the linear-restriction variant itself when config enables it.
     */
    static final Set<Resource> LIVE_RESOURCES = LIVE_RESOURCES(false);
    static final Set<Resource> LIVE_RESOURCES_WITH_LINEAR_RESTRICTION = LIVE_RESOURCES(true);
    static final Set<Resource> EXTERNAL_RESOURCES = ImmutableSet.of(
            Resource.AudioVideoUrls);

    /**
     * Only these four types are supported. Any other VideoMaterialType gets null from the map, and
     * the constructor then fails with a NullPointerException reading "Unsupported
     * VideoMaterialType".
     */
    private static final ImmutableMap<VideoMaterialType, Set<Resource>> URL_RESOURCE_MAPPING
            = ImmutableMap.<VideoMaterialType, Set<Resource>>of(
                VideoMaterialType.Feature, CONTENT_RESOURCES,
                VideoMaterialType.Trailer, TRAILER_RESOURCES,
                VideoMaterialType.LiveStreaming, LIVE_RESOURCES,
                VideoMaterialType.External, EXTERNAL_RESOURCES);

    /**
     * Copied from PlaybackResourceConfig at construction, so later config changes do not affect an
     * existing instance.
     */
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final boolean mIsVideoFrameRateOverrideSupported;

    /**
     * Immutable in every branch: either one of the static ImmutableSets or a new ImmutableSet with
     * SyeUrlsV2 added.
     */
    private final Set<Resource> mResourceSet;
    /**
     * An ImmutableMap built once, so getQueryStringParams hands out a map that callers cannot
     * change.
     */
    private final Map<String, String> mQueryStringMap;

    @Nonnull
    public static String getCurrentXrayToken() {
        // Blocks until the holder is initialized, then returns the token's value.
        return ClientResourcesExternalParamHolder.getXrayToken().getValue();
    }

    /**
     * The live set always has four resources; LinearRestrictions is added only when requested,
     * giving five.
     */
    private static ImmutableSet<Resource> LIVE_RESOURCES(final boolean shouldRequestLinearRestrictions) {
        final ImmutableSet.Builder<Resource> builder = ImmutableSet.builder();
        builder.add(Resource.DevicePlaybackConfiguration, Resource.LiveSchedule,
                Resource.SubtitlePresets, Resource.XRayMetadata);

        if (shouldRequestLinearRestrictions) {
          builder.add(Resource.LinearRestrictions);
        }

        return builder.build();
    }

    public static ClientResourcesAndParams newInstance(@Nonnull final VideoMaterialType videoMaterialType,
                                                       @Nonnull final XRayPlaybackMode xrayPlaybackMode) {
        // Each holder getter waits on the initialization latch, so this call blocks until
        // ClientResourcesExternalParamHolder.initialize has run.
        return new ClientResourcesAndParams(
                videoMaterialType,
                xrayPlaybackMode,
                ClientResourcesExternalParamHolder.getXRayDeviceClass(),
                ClientResourcesExternalParamHolder.getXrayToken(),
                ClientResourcesExternalParamHolder.deviceSupportsUhd(),
                ClientResourcesExternalParamHolder.isVideoFrameRateOverrideSupported());
    }

    ClientResourcesAndParams(@Nonnull final VideoMaterialType videoMaterialType,
                             @Nonnull final XRayPlaybackMode xrayPlaybackMode,
                             @Nonnull final XRayDeviceClass xRayDeviceClass,
                             @Nonnull final XRayToken xRayToken,
                             final boolean uhdEnabled,
                             final boolean isVideoFrameRateOverrideSupported) {
        // Supplies the PlaybackResourceConfig singleton to the longer constructor, which takes the
        // config as a parameter.
        this(videoMaterialType,
            xrayPlaybackMode,
            xRayDeviceClass,
            xRayToken,
            uhdEnabled,
            PlaybackResourceConfig.getInstance(),
            isVideoFrameRateOverrideSupported);
    }

    ClientResourcesAndParams(@Nonnull final VideoMaterialType videoMaterialType,
                             @Nonnull final XRayPlaybackMode xrayPlaybackMode,
                             @Nonnull final XRayDeviceClass xRayDeviceClass,
                             @Nonnull final XRayToken xRayToken,
                             final boolean uhdEnabled,
                             @Nonnull final PlaybackResourceConfig playbackResourceConfig,
                             final boolean isVideoFrameRateOverrideSupported) {
        // The token is not checked here; it is read only for non-External types, inside
        // buildQueryStringParams.
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(xrayPlaybackMode, "xrayPlaybackMode");
        Preconditions.checkNotNull(xRayDeviceClass, "xRayDeviceClass");
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        this.mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        this.mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        this.mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        this.mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        this.mIsVideoFrameRateOverrideSupported = isVideoFrameRateOverrideSupported;

        final Set<Resource> desiredResources;
        // Live streaming with linear restrictions enabled bypasses the map. For example,
        // LiveStreaming with the flag on gets the five-resource set, while with the flag off the
        // map gives the four-resource LIVE_RESOURCES.
        if (VideoMaterialType.LiveStreaming.equals(videoMaterialType)
                && playbackResourceConfig.isLiveLinearRestrictionEnabled()) {
          desiredResources = LIVE_RESOURCES_WITH_LINEAR_RESTRICTION;
        } else {
          desiredResources = Preconditions.checkNotNull(URL_RESOURCE_MAPPING.get(videoMaterialType), "Unsupported VideoMaterialType");
        }

        // When the Sye player is enabled, SyeUrlsV2 is added to either live set, turning four or
        // five resources into five or six. Other types keep the shared static set.
        if (VideoMaterialType.LiveStreaming.equals(videoMaterialType) &&
                SyeConfig.getInstance().isPlayerEnabled()) {
            this.mResourceSet =
                  ImmutableSet.<Resource>builder().addAll(desiredResources).add(Resource.SyeUrlsV2).build();
        } else {
            this.mResourceSet = desiredResources;
        }

        // Must run after mResourceSet is assigned, because buildQueryStringParams checks that set
        // for SubtitleUrls and would throw on a null set.
        this.mQueryStringMap = buildQueryStringParams(
                videoMaterialType,
                xrayPlaybackMode,
                xRayDeviceClass,
                xRayToken,
                uhdEnabled,
                playbackResourceConfig);
    }

    @Override
    public boolean hasPostBodyParams() {
        // Fixed answers: this class contributes only query string parameters and desired
        // resources.
        return false;
    }

    @Override
    public boolean hasQueryStringParams() {
        return true;
    }

    @Override
    public boolean hasPlaybackToken() {
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        return Collections.emptyMap();
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        return mQueryStringMap;
    }

    @Override
    @Nonnull
    public Set<Resource> getDesiredResourcesSet() {
        return mResourceSet;
    }

    private Map<String, String> buildQueryStringParams(
            @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final XRayPlaybackMode xrayPlaybackMode,
            @Nonnull final XRayDeviceClass xRayDeviceClass,
            @Nonnull final XRayToken xRayToken,
            final boolean uhdEnabled,
            final PlaybackResourceConfig config) {
        // Entries are added in a fixed order: three constants, then X-Ray, live, UHD, HTTPS
        // subtitle, device and frame-rate entries as their conditions hold. ImmutableMap.Builder
        // throws on a repeated key, and each key here is put at most once.
        final ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.<String, String>builder()
                .put("consumeRights", "False")
                .put("titleDecorationScheme", "primary-content-gti")
                .put("subtitleFormat", "TTMLv2");

        // External material sends no X-Ray parameters, in line with its resource set, which holds
        // only AudioVideoUrls.
        if (videoMaterialType != VideoMaterialType.External) {
            mapBuilder
                    .put("xrayToken", xRayToken.getValue())
                    .put("xrayPlaybackMode", xrayPlaybackMode.getValue())
                    .put("xrayDeviceClass", xRayDeviceClass.getValue());
        }

        if (VideoMaterialType.LiveStreaming.equals(videoMaterialType)) {
            final Optional<String> liveScheduleToken = config.getLiveScheduleConfigToken();

            // If this weak check does not stop the call, the request is still built, without the
            // four live entries below.
            Preconditions2.checkStateWeakly(liveScheduleToken.isPresent(),
                    "Attempting to stream live with no configured liveScheduleConfigToken. We will fail to acquire the channel schedule");

            if (liveScheduleToken.isPresent()) {
              // The restriction offsets and manifest type are sent only together with a schedule
              // token. Offsets become decimal strings, so 30 minutes is sent as "30".
              mapBuilder.put("liveScheduleConfigToken", liveScheduleToken.get());
              mapBuilder.put("linearRestrictionStart", String.valueOf(config.getLinearRestrictionStartOffsetMinutes()));
              mapBuilder.put("linearRestrictionEnd", String.valueOf(config.getLinearRestrictionEndOffsetMinutes()));
              mapBuilder.put("liveManifestType", config.getLiveManifestCapabilities());
            }
        }

        if (uhdEnabled) {
            mapBuilder.put("deviceVideoQualityOverride", "UHD");
        }

        // Request subtitle URLs over HTTPS when enabled by config.
        if (mResourceSet.contains(Resource.SubtitleUrls) && config.isHttpsSubtitleUrlsRequestEnabled()) {
            mapBuilder.put("deviceProtocolOverride", "Https");
            // Names the resource that the HTTPS override applies to, using its service value.
            mapBuilder.put("deviceProtocolOverrideResource", Resource.SubtitleUrls.getValue());
        }

        // Each device field is sent only when its flag was true at construction. The values come
        // from android.os.Build; for example, the OS version is sent as the build FINGERPRINT.
        if (mShouldAppendManufacturerInfo) {
            mapBuilder.put("manufacturer", Build.MANUFACTURER);
        }
        if (mShouldAppendModelInfo) {
            mapBuilder.put("deviceModel", Build.MODEL);
        }
        if (mShouldAppendChipsetInfo) {
            mapBuilder.put("deviceChipset", Build.BOARD);
        }
        if (mShouldAppendOSVersionInfo) {
            mapBuilder.put("operatingSystemVersion", Build.FINGERPRINT);
        }
        // True only when initialize enabled frame-rate override and the device supports UHD, HDR
        // or HD.
        if (mIsVideoFrameRateOverrideSupported) {
            mapBuilder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        return mapBuilder.build();
    }

    @Override
    public String getPlaybackToken() {
        // Always null, which hasPlaybackToken and hasTerminatorId signal by returning false.
        return null;
    }
    
    @Override
    public String getTerminatorId() {
        return null;
    }

    @Override
    public boolean hasTerminatorId() {
        return false;
    }
    
    /**
     * A static holder for external dependencies of {@link ClientResourcesAndParams}. The values are set once via
     * {@link #initialize} and the accessors block until that has happened.
     */
    public static class ClientResourcesExternalParamHolder {

        /**
         * Static fields written by initialize before countDown. The latch makes those writes
         * visible to any thread that returns from await.
         */
        private static XRayDeviceClass mXRayDeviceClass;
        private static PlaybackSupportEvaluator mPlaybackSupportEvaluator;
        private static boolean mIsVideoFrameRateOverrideEnabled;

        private static XRayToken sXrayToken;

        private static final CountDownLatch mInitializationLatch = new CountDownLatch(1);

        /**
         * Only the first call releases the latch. A later call overwrites the fields, but waiting
         * threads were already let through.
         */
        public static void initialize(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                      @Nonnull final XRayDeviceClass deviceClass,
                                      @Nonnull final XRayToken xrayToken,
                                      final boolean isVideoFrameRateOverrideEnabled) {
            mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
            mXRayDeviceClass = Preconditions.checkNotNull(deviceClass, "deviceClass");
            sXrayToken = Preconditions.checkNotNull(xrayToken, "xrayToken");
            mIsVideoFrameRateOverrideEnabled = isVideoFrameRateOverrideEnabled;
            mInitializationLatch.countDown();
        }

        private static boolean deviceSupportsUhd() {
            waitOnInitialization();
            // isUhdSupported is called with null. The evaluator is non-null once initialize has
            // run, so the null check only matters when the wait was interrupted.
            return (mPlaybackSupportEvaluator != null) && mPlaybackSupportEvaluator.isUhdSupported(null);
        }

        @Nonnull
        private static XRayDeviceClass getXRayDeviceClass() {
            waitOnInitialization();
            return mXRayDeviceClass;
        }

        @Nonnull
        private static XRayToken getXrayToken() {
            waitOnInitialization();
            return sXrayToken;
        }

        private static boolean isVideoFrameRateOverrideSupported() {
            waitOnInitialization();
            // Short-circuits: with the flag false the evaluator is not queried. For example, flag
            // true on an HD-only device gives true.
            return mIsVideoFrameRateOverrideEnabled
                    && ((mPlaybackSupportEvaluator != null)
                        && (mPlaybackSupportEvaluator.isUhdSupported(null)
                            || mPlaybackSupportEvaluator.isHdrSupported(null)
                            || mPlaybackSupportEvaluator.isHdSupported(null)));
        }

        private static void waitOnInitialization() {
            try {
                // Waits with no timeout. On interrupt it only logs and returns, so callers then
                // read fields that may still be null or false.
                mInitializationLatch.await();
            } catch (final InterruptedException e) {
                DLog.warnf("ClientResourcesExternalParamHolder, interrupted waiting for initialization latch %s", e);
            }
        }
    }
}
