/*
 * Requests stream URLs, cuepoint playlists and DRM license responses from a playback resources
 * service and turns service failures into ContentException or DrmLicensingException. URL requests
 * take one of two paths, chosen by an AVODServiceConfig flag on each call: a delegation to the
 * injected GetPlaybackResources, or a deprecated direct GET through a fresh HttpServiceClient.
 * Cuepoint requests always use GetPlaybackResources. License requests always POST the challenge
 * and playback token in the body. Their query string is built from getCommonParams plus
 * license-specific keys. All paths share the immutable fields set once in the constructor, and
 * they share EXPECTED_CONTENT_ERRORS, whose ErrorCodeWrapper entries pick a streaming or download
 * error for each known service error code.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.VideoFrameRate;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.VideoQuality;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresource.PlaybackUrlsTransformer;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFromNetwork;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.service.BoltHttpCaller.ResponseListener;
import com.amazon.avod.service.HttpCallerBuilder.HttpRequestType;
import com.amazon.avod.service.HttpServiceClientBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Client for the GetPlaybackResources service (PRS). Returns the playback urls, licenses and cuepoint playlists
 * for a given titleId and consumption type.
 */
public class GetPlaybackResourcesServiceClient {
    /**
     * Every ad hoc client built here uses this name and this path. URL GETs and license POSTs are
     * told apart only by their desiredResources parameter, not by endpoint.
     */
    private static final String NAME = "GetPlaybackResources";
    private static final String PATH = "/cdp/catalog/GetPlaybackResources";

    /**
     * Mapping of PRS error codes to the content and license errors they are reported as.
     */
    public static final ImmutableMap<String, ErrorCodeWrapper> EXPECTED_CONTENT_ERRORS = ImmutableMap.<String, ErrorCodeWrapper>builder()
            .put("PRS.NoRights.NoAvailableStreams", new ErrorCodeWrapper(ContentError.NO_AVAILABLE_ONLINE_STREAMS, LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS))
            .put("PRS.CacheLoadShed", new ErrorCodeWrapper(ContentError.SERVICE_CALL_LOAD_SHED, LicenseError.AIV_LICENSE_SERVICE_CALL_LOAD_SHED))
            .put("PRS.NoRights.InvalidGeoIP", new ErrorCodeWrapper(ContentError.INVALID_GEO_IP, LicenseError.AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP))
            .put("PRS.Dependency", new ErrorCodeWrapper(ContentError.TEMPORARILY_UNAVAILABLE, LicenseError.AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE))
            .put("PRS.NoRights.DownloadLimitExceeded", new ErrorCodeWrapper(ContentError.SERVICE_ERROR, ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS, 
                    LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, LicenseError.AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS))
            .put("PRS.NoRights.NotOwned", new ErrorCodeWrapper(ContentError.STREAMING_NOT_OWNED, ContentError.DOWNLOAD_NOT_OWNED,
                    LicenseError.AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED, LicenseError.AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED))
            .put("PRS.NoRights.AnonymizerIP", new ErrorCodeWrapper(ContentError.HTTP_PROXY_ERROR, LicenseError.AIV_LICENSE_HTTP_PROXY_ERROR))
            .put("PRS.NoRights.Blackouts", new ErrorCodeWrapper(ContentError.GAME_BLACKOUT, LicenseError.AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT))
            .build();

    /**
     * All fields are final and set once in the package-private constructor. Only
     * mAdvertisingIdCollector may be null; when it is, advertising parameters are left out of
     * getCommonParams.
     */
    private final AVODServiceConfig mAVODServiceConfig;
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    private final QoSConfig mQoSConfig;
    /**
     * Joins device capability lists into comma-separated values; the public constructors configure
     * it to write nulls as empty strings, so [A, null, B] becomes "A,,B".
     */
    private final Joiner mJoiner;
    private final GetPlaybackResources mGetPlaybackResources;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * The timeout and stale-data flag go to the collector on every getCommonParams call, and are
     * also packed into AdvertisingIdInformation for cuepoint requests.
     */
    private final long mAdvertisingIdCollectorTimeoutInMillis;
    private final boolean mShouldAdvertisingIdCollectorUseStaleData;
    private final PlaybackUrlsTransformer mPlaybackUrlsTransformer;
    private final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    private final MediaSystem mMediaSystem;
    /**
     * These five flags are copied from PlaybackResourceConfig once at construction. A config
     * change after that does not affect an existing client; a new client must be built to pick it
     * up.
     */
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final boolean mShouldAppendPlayerVersionParams;

    /**
     * Creates a new GetPlaybackResourcesServiceClient.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator) {
        // Passes a null AdvertisingIdCollector, so requests from a client built this way carry no
        // advertisingID or optOutAdTracking parameters.
        this(AVODServiceConfig.getInstance(),
                playbackSupportEvaluator,
                QoSConfig.INSTANCE,
                Joiner.on(",").useForNull(""),
                null,
                AVODServiceConfig.getInstance().isAdvertisingIdCollectorUseStaleData(),
                AVODServiceConfig.getInstance().getAdvertisingIdCollectorTimeoutInMillis(),
                new GetPlaybackResourcesFromNetwork(),
                new PlaybackUrlsTransformer(),
                MediaSystemSharedDependencies.getInstance(),
                MediaSystem.getInstance(),
                PlaybackResourceConfig.getInstance());
    }

    /**
     * Creates a new GetPlaybackResourcesServiceClient using an AdvertisingIdCollector.
     */
    public GetPlaybackResourcesServiceClient(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                             @Nullable final AdvertisingIdCollector advertisingIdCollector) {
        // Same defaults as the one-argument constructor, except that the caller's collector
        // (possibly null) is kept and queried for advertising info on each getCommonParams call.
        this(AVODServiceConfig.getInstance(),
                playbackSupportEvaluator,
                QoSConfig.INSTANCE,
                Joiner.on(",").useForNull(""),
                advertisingIdCollector,
                AVODServiceConfig.getInstance().isAdvertisingIdCollectorUseStaleData(),
                AVODServiceConfig.getInstance().getAdvertisingIdCollectorTimeoutInMillis(),
                new GetPlaybackResourcesFromNetwork(),
                new PlaybackUrlsTransformer(),
                MediaSystemSharedDependencies.getInstance(),
                MediaSystem.getInstance(),
                PlaybackResourceConfig.getInstance());
    }

    /**
     * Full-injection constructor that both public constructors delegate to; every collaborator
     * except the advertising collector is null-checked and rejected with NullPointerException.
     */
    GetPlaybackResourcesServiceClient(@Nonnull final AVODServiceConfig avodServiceConfig,
                                      @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                      @Nonnull final QoSConfig qosConfig,
                                      @Nonnull final Joiner joiner,
                                      @Nullable final AdvertisingIdCollector advertisingIdCollector,
                                      final boolean shouldAdvertisingIdCollectorUseStaleData,
                                      final long advertisingIdCollectorTimeoutInMillis,
                                      @Nonnull final GetPlaybackResources getPlaybackResources,
                                      @Nonnull final PlaybackUrlsTransformer playbackUrlsTransformer,
                                      @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                      @Nonnull final MediaSystem mediaSystem,
                                      @Nonnull final PlaybackResourceConfig playbackResourceConfig) {
        this.mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        this.mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        this.mQoSConfig = Preconditions.checkNotNull(qosConfig, "qosConfig");
        this.mJoiner = Preconditions.checkNotNull(joiner, "joiner");
        this.mGetPlaybackResources = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
        // Not null-checked, because null is the supported way to turn off advertising parameters.
        this.mAdvertisingIdCollector = advertisingIdCollector;
        this.mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeoutInMillis;
        this.mShouldAdvertisingIdCollectorUseStaleData = shouldAdvertisingIdCollectorUseStaleData;
        this.mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer, "playbackUrlsTransformer");
        this.mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        this.mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        // The config object itself is not stored; only the five device-info flags read from it
        // survive construction.
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");
        this.mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        this.mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        this.mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        this.mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        this.mShouldAppendPlayerVersionParams = playbackResourceConfig.shouldAppendPlayerVersionParams();
    }

    /**
     * Builds a new client for each request rather than reusing one. The parser passed in decides
     * what execute returns, which is why callers cast the result to AudioVideoUrls or JSONObject.
     */
    private HttpServiceClient newAdHocClient(final String path, final String name,
                                             final ATVServiceResponseParser parser,
                                             final HttpRequestType requestType,
                                             final ResponseListener<JSONObject> httpResponseListener) {
        return HttpServiceClientBuilder.newBuilder()
                .withName(name)
                .withResponseParser(parser)
                .withAggressivePolicy()
                .withNoRetryClient()
                .withRequestBuilder(path, requestType)
                .withHttpResponseListener(httpResponseListener)
                .build();
    }

    /**
     * Builds the query parameters shared by the legacy URL request and both license requests.
     * Callers then add their own keys with put on the returned map. For example, cacheUrls true
     * with Download gives resourceUsage=CacheResources and consumptionType=Download.
     */
    Map<String, String> getCommonParams(@Nonnull final String titleId,
                                        final boolean cacheUrls,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ContentType contentType,
                                        @Nullable final RendererSchemeType rendererSchemeType) {
        final UrlParamsMap urlParamsMap = new UrlParamsMap();
        // cacheUrls chooses between CacheResources and ImmediateConsumption; this is the same
        // choice getPlaybackUrls makes with the ResourceUsage enum.
        urlParamsMap.put("resourceUsage", cacheUrls ? "CacheResources" : "ImmediateConsumption");
        // Any consumption type other than Streaming is sent as "Download".
        urlParamsMap.put("consumptionType", consumptionType == ConsumptionType.Streaming ? "Streaming" : "Download");
        urlParamsMap.put("titleId", titleId);

        // The collector is queried on every call with the configured timeout and stale-data flag,
        // so each request reflects whatever info it returns at that moment.
        if (mAdvertisingIdCollector != null) {
            final AdvertisingIdCollector.AdvertisingInfo advertisingInfo =
                    mAdvertisingIdCollector.get(mAdvertisingIdCollectorTimeoutInMillis, 
                            mShouldAdvertisingIdCollectorUseStaleData);
            
            // A null ad id is sent as an empty string. The opt-out flag is sent as "true" or
            // "false".
            urlParamsMap.put("advertisingID", Strings.nullToEmpty(advertisingInfo.getAdId()));
            urlParamsMap.put("optOutAdTracking", String.valueOf(advertisingInfo.isOptOut()));
        }

        // The highest video quality value that the device supports: SD by default, raised to HD or UHD when supported.
        urlParamsMap.put("deviceVideoQualityOverride", VideoQuality.SD.toString());
        // Each put replaces the previous value, and UHD is checked last, so it wins. HD only gives
        // HD, HD plus UHD gives UHD, and neither leaves the SD default.
        if (mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType)) {
            urlParamsMap.put("deviceVideoQualityOverride", VideoQuality.HD.toString());
        }
        if (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType)) {
            urlParamsMap.put("deviceVideoQualityOverride", VideoQuality.UHD.toString());
        }

        // If video frame rate override is enabled, and we have a player that supports High frame rate,
        // then pass up the value to PRS.
        if (mAVODServiceConfig.isVideoFrameRateOverrideEnabled() &&
                (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType) ||
                        mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType) ||
                        mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType))) {
            // The parameter is added only when the config flag is on and the renderer supports at
            // least one of UHD, HDR or HD; otherwise the key is absent, not set to a lower rate.
            urlParamsMap.put("deviceFrameRateOverride", VideoFrameRate.High.toString());
        }

        if (mAVODServiceConfig.shouldPassAppIdentificationParameterInPlaybackUrlCalls()) {
            // Sends the app package name from the shared device identity only when the config asks
            // for app identification.
            urlParamsMap.put("deviceApplicationName", mMediaSystemSharedDependencies.getDeviceIdentity().getAppPackageName());
        }

        // Pass the HDR and hdr formats supported by the player
        final ImmutableList<HdrFormat> supportedHdrFormats;
        // With HDR support, the evaluator's format list is sent. Without it, the single value
        // HdrFormat.None is sent, so the key is present in both cases.
        if (mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType)) {
            supportedHdrFormats = mPlaybackSupportEvaluator.getSupportedHdrFormats(rendererSchemeType);
        } else {
            supportedHdrFormats = ImmutableList.of(HdrFormat.None);
        }
        // The same joined string is logged and then sent; joining twice gives identical text
        // because the list is immutable.
        DLog.devf("HdrMode: supported hdr modes %s", mJoiner.join(supportedHdrFormats));
        urlParamsMap.put("deviceHdrFormatsOverride", mJoiner.join(supportedHdrFormats));

        // This will allow server to identify the video type.
        urlParamsMap.put("videoMaterialType", contentType.toString());

        // Video codecs supported by the device.
        urlParamsMap.put("deviceVideoCodecOverride",
                mJoiner.join(mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(rendererSchemeType)));

        // Appends manufacturer info in the request query if enabled.
        if (mShouldAppendManufacturerInfo) {
            // Build.MANUFACTURER is the Android build constant for the device maker.
            urlParamsMap.put("manufacturer", Build.MANUFACTURER);
        }

        // Appends model info in the request query if enabled.
        if (mShouldAppendModelInfo) {
            // Build.MODEL is the Android build constant for the end-user device model name.
            urlParamsMap.put("deviceModel", Build.MODEL);
        }

        // Appends chipset info in the request query if enabled.
        if (mShouldAppendChipsetInfo) {
            // The chipset value sent is Build.BOARD, the Android board name.
            urlParamsMap.put("deviceChipset", Build.BOARD);
        }

        // Appends Android OS version info in the request query if enabled.
        if (mShouldAppendOSVersionInfo) {
            // The value sent as operatingSystemVersion is Build.FINGERPRINT, the whole Android
            // build fingerprint string.
            urlParamsMap.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        // Appends the player type and player version to the request if enabled.
        if (mShouldAppendPlayerVersionParams) {
            // The player version may not be known yet.
            if (mMediaSystem.getPlayerSdkVersion() != null) {
                // Both player keys are added only when the SDK version is non-null. The player
                // name is not checked, and getPlayerSdkVersion is called a second time for the
                // value.
                urlParamsMap.put("playerType", mMediaSystem.getPlayerName());
                urlParamsMap.put("playerVersion", mMediaSystem.getPlayerSdkVersion());
            }
        }

        // The returned map is the one the callers extend. The order in which its entries come back
        // matters only to the license paths, which turn them into a query string in iteration
        // order.
        return urlParamsMap.getParamsMap();
    }

    /**
     * @param titleId - Title to play
     * @param audioTrackId - URN for desired stream audio track
     * @param cacheUrls - Tell PRS to return urls that can be cached for later consumption (download)
     * @param consumptionType - Download or Streaming
     * @param contentType - ContentType
     * @param userWatchSessionId - optional userWatchSessionId
     * @param contentPerformanceProfile - contentPerformanceProfile if we have one, or absent.
     * @param monitoringPlaybackEventReporter - PlaybackEventReporter to update
     * @param isExperienceUplift isExperienceUplift - Overrides configs
     * @param rendererSchemeType rendererSchemeType - current render scheme type
     * @param playbackToken playbackToken - playback token
     * @return PlaybackResources urls
     * @throws ContentException if an error occurs
     */
    @SuppressWarnings("deprecation")
    public AudioVideoUrls getUrls(@Nonnull final String titleId,
                                  @Nonnull final Optional<String> audioTrackId,
                                  final boolean cacheUrls,
                                  @Nonnull final ConsumptionType consumptionType,
                                  @Nonnull final ContentType contentType,
                                  @Nonnull final Optional<String> userWatchSessionId,
                                  @Nonnull final Optional<String> contentPerformanceProfile,
                                  @Nonnull final PlaybackEventReporter monitoringPlaybackEventReporter,
                                  final boolean isExperienceUplift,
                                  @Nullable final RendererSchemeType rendererSchemeType,
                                  @Nullable final String playbackToken)
            throws ContentException {
        // Only these five arguments are checked; contentPerformanceProfile and the reporter go
        // unchecked here, and rendererSchemeType and playbackToken may be null.
        Preconditions.checkNotNull(titleId, "titleId cannot be null");
        Preconditions.checkNotNull(audioTrackId, "audioTrackId");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType cannot be null");
        Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");

        // When GetPlaybackResourcesClient is enabled it is used to get and transform the stream urls.
        if (mAVODServiceConfig.isPlaybackUrlsFromGetPlaybackResourcesClient()) {
            // The config flag is read on each call, so switching it changes the path for the next
            // request. Only this branch forwards playbackToken; the legacy branch below does not
            // receive it.
            return getPlaybackUrls(titleId,
                    audioTrackId,
                    cacheUrls,
                    consumptionType,
                    contentType,
                    userWatchSessionId,
                    contentPerformanceProfile,
                    monitoringPlaybackEventReporter,
                    isExperienceUplift,
                    rendererSchemeType,
                    playbackToken);
        }

        // Falls through to the deprecated direct GET with no response listener. The overload is
        // resolved by the null ResponseListener sitting before rendererSchemeType.
        return getUrls(titleId,
                audioTrackId,
                cacheUrls,
                consumptionType,
                contentType,
                userWatchSessionId,
                contentPerformanceProfile,
                monitoringPlaybackEventReporter,
                isExperienceUplift,
                null,
                rendererSchemeType);
    }

    /**
     * @param titleId - Title to play
     * @param audioTrackId - URN for desired stream audio track
     * @param cacheUrls - Tell PRS to return urls that can be cached for later consumption (download)
     * @param consumptionType - Download or Streaming
     * @param contentType - ContentType
     * @param userWatchSessionId - optional userWatchSessionId
     * @param contentPerformanceProfile - contentPerformanceProfile if we have one, or absent.
     * @param monitoringPlaybackEventReporter - PlaybackEventReporter to update
     * @param isExperienceUplift isExperienceUplift - Overrides configs
     * @param rendererSchemeType rendererSchemeType - current render scheme type
     * @return PlaybackResources urls
     * @throws ContentException if an error occurs
     */
    public AudioVideoUrls getUrls(@Nonnull final String titleId,
                                  @Nonnull final Optional<String> audioTrackId,
                                  final boolean cacheUrls,
                                  @Nonnull final ConsumptionType consumptionType,
                                  @Nonnull final ContentType contentType,
                                  @Nonnull final Optional<String> userWatchSessionId,
                                  @Nonnull final Optional<String> contentPerformanceProfile,
                                  @Nonnull final PlaybackEventReporter monitoringPlaybackEventReporter,
                                  final boolean isExperienceUplift,
                                  @Nullable final RendererSchemeType rendererSchemeType)
            throws ContentException {
        // Forwards with a null playback token to the public eleven-argument getUrls, so callers of
        // this overload still follow the config-selected path.
        return getUrls(titleId,
                audioTrackId,
                cacheUrls,
                consumptionType,
                contentType,
                userWatchSessionId,
                contentPerformanceProfile,
                monitoringPlaybackEventReporter,
                isExperienceUplift,
                rendererSchemeType,
                null);
    }

    /**
     * @param titleId - Title to play
     * @param audioTrackId - URN for desired stream audio track
     * @param cacheUrls - Tell PRS to return urls that can be cached for later consumption (download)
     * @param consumptionType - Download or Streaming
     * @param contentType - ContentType
     * @param userWatchSessionId - optional userWatchSessionId
     * @param contentPerformanceProfile - contentPerformanceProfile if we have one, or absent.
     * @param monitoringPlaybackEventReporter - PlaybackEventReporter to update
     * @param isExperienceUplift isExperienceUplift - Overrides configs
     * @param responseListener - Optional HttpListener for the server response
     * @param rendererSchemeType rendererSchemeType - current render scheme type
     * @return PlaybackResources urls
     * @throws ContentException if an error occurs
     */
    @Deprecated
    private AudioVideoUrls getUrls(@Nonnull final String titleId,
                                   @Nonnull final Optional<String> audioTrackId,
                                   final boolean cacheUrls,
                                   @Nonnull final ConsumptionType consumptionType,
                                   @Nonnull final ContentType contentType,
                                   @Nonnull final Optional<String> userWatchSessionId,
                                   @Nonnull final Optional<String> contentPerformanceProfile,
                                   @Nonnull final PlaybackEventReporter monitoringPlaybackEventReporter,
                                   final boolean isExperienceUplift,
                                   @Nullable final ResponseListener<JSONObject> responseListener,
                                   @Nullable final RendererSchemeType rendererSchemeType)
            throws ContentException {
        // Legacy flow: build a one-off GET client, assemble parameters in a fixed order, execute,
        // and map failures to ContentException.
        try {
            // A fresh settings parser is created per request and handed to PlaybackUrlsParser, so
            // no parse state carries over between calls.
            final PlaybackSettingsResponseParser playbackSettingsResponseParser = new PlaybackSettingsResponseParser();

            // The GET is parsed by PlaybackUrlsParser, which is why execute's result is cast to
            // AudioVideoUrls at the end.
            final HttpServiceClient client = newAdHocClient(PATH,
                    NAME,
                    new PlaybackUrlsParser(monitoringPlaybackEventReporter, playbackSettingsResponseParser),
                    HttpRequestType.GET,
                    responseListener);

            // Common parameters come first, so the URL-specific keys put afterwards replace any
            // same-named entries.
            final Map<String, String> params = getCommonParams(titleId, cacheUrls, consumptionType, contentType, rendererSchemeType);
            // Requests two resources at once; the formatted value is
            // "PlaybackUrls,PlaybackSettings".
            params.put("desiredResources", String.format("%s,%s", "PlaybackUrls", "PlaybackSettings"));

            // The live manifest capabilities come from the AVODServiceConfig singleton each time.
            params.put("liveManifestType", AVODServiceConfig.getInstance().getLiveManifestCapabilities());

            // Add any DASH overrides to the request before we add the ones that are forced
            addRequestOverrides(params, contentType, consumptionType, titleId, monitoringPlaybackEventReporter, isExperienceUplift, rendererSchemeType);
            
            // Forced client overrides
            if (audioTrackId.isPresent()) {
                // Optional values are added only when present; an absent Optional leaves the key
                // out instead of sending an empty value.
                params.put("audioTrackId", audioTrackId.get());
            }

            if (userWatchSessionId.isPresent()) {
                params.put("userWatchSessionId", userWatchSessionId.get());
            }

            if (contentPerformanceProfile.isPresent()) {
                // The content performance profile is sent under the key "version".
                params.put("version", contentPerformanceProfile.get());
            }

            // Signals MLFv2 language feature support to PRS.
            params.put("languageFeature", "MLFv2");

            // Declare the DRM key scheme override to PRS when multi-key decryption is supported
            addSupportedDrmKeySchemeOverride(params, contentType, rendererSchemeType);

            // Blocks on the request and returns the parsed URLs. The cast depends on
            // PlaybackUrlsParser producing AudioVideoUrls.
            return (AudioVideoUrls) client.execute(params);
        } catch (final AVODRemoteException r) {
            // Service-reported failures are mapped by error code through EXPECTED_CONTENT_ERRORS,
            // keeping the cause, URL and cacheUrls flag.
            throw toContentException(r, consumptionType, mAVODServiceConfig, cacheUrls);
        } catch (final RequestBuildException r) {
            // A failure to build the request is reported as a network error, without the original
            // exception attached.
            throw new ContentException(ContentError.NETWORK_ERROR, "Failed to get Content urls");
        } catch (final BoltException b) {
            // Transport failures may wrap a service error. If the component cause is an
            // AVODRemoteException, it is mapped by error code like a direct one; any other cause
            // becomes NETWORK_ERROR.
            final Throwable rootCause = b.getComponentCause();
            if (rootCause instanceof AVODRemoteException) {
                throw toContentException((AVODRemoteException) rootCause, consumptionType, mAVODServiceConfig, cacheUrls);
            }

            throw new ContentException(ContentError.NETWORK_ERROR, "Failed to get Content urls");
        }
    }

    /**
     * Gets the content urls for a given title through the GetPlaybackResources client.
     *
     * @param titleId - Title to play
     * @param audioTrackId - URN for desired stream audio track
     * @param cacheUrls - Tell PRS to return urls that can be cached for later consumption (download)
     * @param consumptionType - Download or Streaming
     * @param contentType - ContentType
     * @param userWatchSessionId - optional userWatchSessionId
     * @param contentPerformanceProfile - contentPerformanceProfile if we have one, or absent.
     * @param monitoringPlaybackEventReporter - PlaybackEventReporter to update
     * @param isExperienceUplift isExperienceUplift - Overrides configs
     * @param rendererSchemeType rendererSchemeType - current render scheme type
     * @param playbackToken playbackToken - playback token
     * @return PlaybackResources urls
     * @throws ContentException if an error occurs
     */
    private AudioVideoUrls getPlaybackUrls(@Nonnull final String titleId,
                                           @Nonnull final Optional<String> audioTrackId,
                                           final boolean cacheUrls,
                                           @Nonnull final ConsumptionType consumptionType,
                                           @Nonnull final ContentType contentType,
                                           @Nonnull final Optional<String> userWatchSessionId,
                                           @Nonnull final Optional<String> contentPerformanceProfile,
                                           @Nonnull final PlaybackEventReporter monitoringPlaybackEventReporter,
                                           final boolean isExperienceUplift,
                                           @Nullable final RendererSchemeType rendererSchemeType,
                                           @Nullable final String playbackToken)
            throws ContentException {
        // Assigned inside the try block and read after it; it is definitely set, because the catch
        // block always throws.
        final PlaybackResourcesWrapper playbackResourcesWrapper;
        try {
            // The terminator id is read from shared dependencies on each call and passed with the
            // other request inputs.
            final String terminatorId = mMediaSystemSharedDependencies.getTerminatorId();
            // Bundles the request inputs, including the possibly-null advertising collector and
            // the playback token, for the GetPlaybackResources implementation to turn into a
            // request.
            final PlaybackUrlsInformation playbackUrlsInformation =
                    new PlaybackUrlsInformation(titleId, 
                            audioTrackId, 
                            consumptionType, 
                            contentType,  
                            userWatchSessionId, 
                            contentPerformanceProfile, 
                            mAdvertisingIdCollector,
                            monitoringPlaybackEventReporter, 
                            isExperienceUplift,
                            mPlaybackSupportEvaluator,
                            rendererSchemeType,
                            playbackToken,
                            terminatorId);

            // Converts the player's enums to the service types.
            // ConsumptionType.forValue(consumptionType.name()) depends on the two enums using
            // matching constant names. No response listener is passed.
            playbackResourcesWrapper = mGetPlaybackResources.get(
                    titleId,
                    VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                    com.amazon.atvplaybackdevice.types.ConsumptionType.forValue(consumptionType.name()),
                    cacheUrls ? ResourceUsage.CacheResources : ResourceUsage.ImmediateConsumption,
                    ImmutableSet.of(Resource.PlaybackUrls, Resource.PlaybackSettings),
                    playbackUrlsInformation,
                    null);
        } catch (final BoltException b) {
            // Only BoltException is caught on this path. A wrapped AVODRemoteException is mapped
            // without the cacheUrls flag, unlike the legacy path; anything else becomes
            // NETWORK_ERROR.
            final Throwable rootCause = b.getComponentCause();
            if (rootCause instanceof AVODRemoteException) {
                throw toContentException((AVODRemoteException) rootCause, consumptionType, mAVODServiceConfig);
            }

            throw new ContentException(ContentError.NETWORK_ERROR, "Failed to get Content urls");
        }

        // Process playback urls
        final Optional<PlaybackResources> resources = playbackResourcesWrapper.getPlaybackResources();
        // When resources came back, this branch always ends in a return or a throw; the top-level
        // error below is considered only when no resources were returned.
        if (resources.isPresent()) {
            final PlaybackResources playbackResources = resources.get();
            final Optional<AudioVideoUrls> audioVideoUrls;
            audioVideoUrls = playbackResources.getAudioVideoUrls();
            if (audioVideoUrls.isPresent()) {
                // Success: the URLs are returned as-is, and any per-resource errors for
                // PlaybackSettings are ignored.
                return audioVideoUrls.get();
            }

            // Else process errors
            final Map<Resource, PRSException> resourceErrorMap = playbackResources.getErrorsByResource();
            // A PlaybackUrls error takes precedence over a PlaybackSettings error; if both are
            // present, only the PlaybackUrls one is reported.
            if (resourceErrorMap.containsKey(Resource.PlaybackUrls)) {
                throw toContentException(consumptionType, resourceErrorMap.get(Resource.PlaybackUrls), cacheUrls);
            } else if (resourceErrorMap.containsKey(Resource.PlaybackSettings)) {
                throw toContentException(consumptionType, resourceErrorMap.get(Resource.PlaybackSettings), cacheUrls);
            } else {
                // Resources came back with neither URLs nor a recorded error, so a generic service
                // error is raised, keeping cacheUrls.
                throw new ContentException(ContentError.SERVICE_ERROR, 
                        "Failed to get Content urls", 
                        cacheUrls);
            }
        }

        // The top-level error is used only when it has both an error code and a message. For
        // example, a code with no message skips this and ends in the generic SERVICE_ERROR below.
        if (playbackResourcesWrapper.getError().isPresent()
                && playbackResourcesWrapper.getError().get().errorCode.isPresent()
                && playbackResourcesWrapper.getError().get().message.isPresent()) {
            throw toContentException(consumptionType, playbackResourcesWrapper.getError().get(), cacheUrls);
        }
        // Reached when there were no resources and no usable top-level error.
        throw new ContentException(ContentError.SERVICE_ERROR, 
                "Failed to get Content urls", 
                cacheUrls);
    }

    /**
     * Uses the PlaybackResources client to fetch/return cuepoint playlists.
     *
     * @param titleId - Title to fetch cuepoint playlist for.
     * @param isTrailer true if consuming a trailer, false if consuming the actual title content.
     * @param responseListener optional PRS response listener
     * @param rendererSchemeType rendererSchemeType - current render scheme type
     * @return optional CuepointPlaylist. Note: If no ads/cuepoints, this response will be absent.
     * @throws ContentException if an error occurs
     */
    public Optional<CuepointPlaylist> getCuepointPlaylist(final String titleId, final boolean isTrailer,
                                                          @Nullable final ResponseListener<PlaybackResourcesWrapper> 
                                                                  responseListener,
                                                          @Nullable final RendererSchemeType rendererSchemeType)
        throws MediaException {
        // The ads config singleton is read on every call, so toggling AdMaster takes effect on the
        // next request.
        final AdsConfig adsConfig = AdsConfig.getInstance();

        // If the adMasterEnabled is set then we'll return the adMasterInjectedCuepoint
        if (adsConfig.getAdMasterEnabled()) {
            // AdMaster mode returns the injected cuepoint without any service call. Guava's
            // Optional.of throws NullPointerException if that cuepoint is null.
            return Optional.of(adsConfig.getAdMasterInjectedCuepoint());
        }

        final PlaybackResourcesWrapper playbackResourcesWrapper;
        try {
            // Same frame-rate condition as in getCommonParams: config enabled and the renderer
            // supports UHD, HDR or HD.
            final boolean shouldOverrideFrameRate = mAVODServiceConfig.isVideoFrameRateOverrideEnabled() &&
                    (mPlaybackSupportEvaluator.isUhdSupported(rendererSchemeType) ||
                            mPlaybackSupportEvaluator.isHdrSupported(rendererSchemeType) ||
                            mPlaybackSupportEvaluator.isHdSupported(rendererSchemeType));
            // Carries the advertising collector (possibly null), its stale-data flag and timeout,
            // and the frame-rate decision into the cuepoint request.
            final AdvertisingIdInformation advertisingIdInformation = new AdvertisingIdInformation(
                    mAdvertisingIdCollector, 
                    mShouldAdvertisingIdCollectorUseStaleData, 
                    mAdvertisingIdCollectorTimeoutInMillis, 
                    shouldOverrideFrameRate);

            // Cuepoint requests are always Streaming with ImmediateConsumption. isTrailer selects
            // Trailer rather than Feature, and the caller's listener is passed through.
            playbackResourcesWrapper = mGetPlaybackResources.get(titleId,
                    isTrailer ? VideoMaterialType.Trailer : VideoMaterialType.Feature,
                    com.amazon.atvplaybackdevice.types.ConsumptionType.Streaming,
                    ResourceUsage.ImmediateConsumption,
                    ImmutableSet.of(Resource.CuepointPlaylist),
                    advertisingIdInformation,
                    responseListener);
        } catch (final BoltException b) {
            // A wrapped service error is mapped as Streaming, whatever the title; any other
            // transport failure becomes a NETWORK_ERROR ContentException.
            final Throwable rootCause = b.getComponentCause();
            if (rootCause instanceof AVODRemoteException) {
                throw toContentException((AVODRemoteException) rootCause,
                        ConsumptionType.Streaming, mAVODServiceConfig);
            }
            throw new ContentException(ContentError.NETWORK_ERROR, "Failed to get cuepoint playlist");
        }

        // Resources were returned
        final Optional<PlaybackResources> resources = playbackResourcesWrapper.getPlaybackResources();
        // Returned resources decide the outcome on their own: a playlist, an error for the
        // playlist resource, or an absent result.
        if (resources.isPresent()) {
            Optional<CuepointPlaylist> cuepointPlaylistOptional;
            cuepointPlaylistOptional = resources.get().getCuepointPlaylist();
            if (cuepointPlaylistOptional.isPresent()) {
                // Returns the same Optional the resources gave, which is known to be present here.
                return cuepointPlaylistOptional;
            }

            // The cuepoint playlist has an error, so pass it up so invoker can communicate a detailed error message
            final Map<Resource, PRSException> resourceErrorMap = resources.get().getErrorsByResource();
            // An error recorded against CuepointPlaylist is raised, so the caller can show a
            // detailed message instead of treating it as "no ads".
            if (resourceErrorMap.containsKey(Resource.CuepointPlaylist)) {
                throw toContentException(ConsumptionType.Streaming, 
                        resourceErrorMap.get(Resource.CuepointPlaylist));
            }
            
            // No playlist and no playlist error means the title has no cuepoints; the absent
            // Optional is returned rather than an exception.
            return cuepointPlaylistOptional;
        }
        
        // No resources were returned, surface the top level error if there is one
        if (playbackResourcesWrapper.getError().isPresent()) {
            // Unlike the URL path, any top-level error is converted, even one without a code; that
            // case becomes a plain SERVICE_ERROR.
            final PRSException error = playbackResourcesWrapper.getError().get();
            throw toContentException(ConsumptionType.Streaming, error);
        }

        // Neither resources nor a top-level error came back, so a generic service error is raised.
        throw new ContentException(ContentError.SERVICE_ERROR, "Failed to get CuepointPlaylist");
    }
    
    

    /**
     *
     * @param contentIdentifier contentIdentifier
     * @param base64EncodedChallenge base64EncodedChallenge - challenge to send
     * @param isSecondLicenseRequest isSecondLicenseRequest
     * @param customerIDOverride customerIDOverride
     * @param cacheUrls cacheUrls
     * @param consumptionType consumptionType
     * @param contentType contentType
     * @param useDashOverrides useDashOverrides
     * @param responseListener responseListener
     * @param rendererSchemeType rendererSchemeType
     * @param playbackToken playbackToken - playback token sent in the request body
     * @return JSONObject response
     * @throws DrmLicensingException if any issues occurs
     */
    public JSONObject getPlayReadyLicense(@Nonnull final PlayReadyContentIdentifier contentIdentifier,
                                          @Nonnull final String base64EncodedChallenge,
                                          final boolean isSecondLicenseRequest,
                                          @Nonnull final Optional<String> customerIDOverride,
                                          final boolean cacheUrls,
                                          @Nonnull final ConsumptionType consumptionType,
                                          @Nonnull final ContentType contentType,
                                          final boolean useDashOverrides,
                                          @Nullable final ResponseListener<JSONObject> responseListener,
                                          @Nonnull final RendererSchemeType rendererSchemeType,
                                          @Nullable final String playbackToken)
            throws DrmLicensingException {
        // rendererSchemeType must be non-null here, while playbackToken may be null and is still
        // placed in the body.
        Preconditions.checkNotNull(contentIdentifier, "contentIdentifier");
        Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(customerIDOverride, "customerIDOverride");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType cannnot be null");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType cannot be null");

        // POST client whose parser yields the license JSON, hence the JSONObject cast on execute.
        final HttpServiceClient client = newAdHocClient(PATH,
                NAME,
                new PlayReadyLicenseParser(),
                HttpRequestType.POST,
                responseListener);

        // The query string carries the common device parameters plus the PlayReady-specific keys;
        // the challenge travels only in the body.
        final String urlParams = getPlayReadyLicenseUrlParameter(
                contentIdentifier,
                isSecondLicenseRequest,
                cacheUrls,
                consumptionType,
                contentType,
                useDashOverrides,
                rendererSchemeType);
        // Request body with the base64 challenge and the playback token.
        final Map<String, String> requestBody = new HashMap<>();
        requestBody.put("playReadyChallenge", base64EncodedChallenge);
        requestBody.put("playbackToken", playbackToken);
        // An absent customer-id override is passed as null; the terminator id is read fresh for
        // this request.
        final HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestBody)
                .withAdditionalQueryArgs(urlParams)
                .withCustomerIdOverride(customerIDOverride.isPresent() ? customerIDOverride.get() : null)
                .withTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                .build();
        try {
            // Blocks until the response is parsed. The cast relies on PlayReadyLicenseParser
            // returning a JSONObject.
            return (JSONObject) client.execute(request);
        } catch (final AVODRemoteException r) {
            // Service errors become DrmLicensingException tagged PLAYREADY, with a license error
            // chosen by code and consumption type.
            throw toDrmLicensingException(r, consumptionType, mAVODServiceConfig, DrmScheme.PLAYREADY);
        } catch (final RequestBuildException r) {
            // Unlike the URL path, the build exception is kept as the cause of the network error.
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, r);
        } catch (final BoltException b) {
            // A wrapped AVODRemoteException is mapped like a direct one; any other transport
            // failure is reported as a network error carrying the BoltException.
            final Throwable rootCause = b.getComponentCause();
            if (rootCause instanceof AVODRemoteException) {
                throw toDrmLicensingException((AVODRemoteException) rootCause, consumptionType, 
                        mAVODServiceConfig, DrmScheme.PLAYREADY);
            }
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, b);
        }
    }

    /**
     * Sends the given challenge and retrieves a license for Widevine decryption.
     * @param titleId - title to get widevine license for
     * @param base64EncodedChallenge - challenge to send
     * @param isSecondLicenseRequest Whether this is the second time we've requested the license
     * @param customerIDOverride Customer ID
     * @param cacheUrls Whether the urls will be cached for later use
     * @param consumptionType Streaming/Download
     * @param contentType contentType
     * @param responseListener responseListener
     * @param rendererSchemeType rendererSchemeType
     * @param playbackToken playbackToken - playback token sent in the request body
     * @return JSONObject response
     * @throws DrmLicensingException if any issues occurs
     */
    public JSONObject getWidevineLicense(@Nonnull final String titleId,
                                         @Nonnull final String base64EncodedChallenge,
                                         final boolean isSecondLicenseRequest,
                                         @Nonnull final Optional<String> customerIDOverride,
                                         final boolean cacheUrls,
                                         @Nonnull final ConsumptionType consumptionType,
                                         @Nonnull final ContentType contentType,
                                         @Nullable final ResponseListener<JSONObject> responseListener,
                                         @Nonnull final RendererSchemeType rendererSchemeType,
                                         @Nullable final String playbackToken)
            throws DrmLicensingException {
        // Mirrors the PlayReady license flow, but sends a Widevine challenge and builds its query
        // with getWidevineLicenseUrlParameter.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        Preconditions.checkNotNull(customerIDOverride, "customerIDOverride");
        Preconditions.checkNotNull(consumptionType, "consumptionType");
        Preconditions.checkNotNull(contentType, "contentType");

        // One-off POST client whose parser yields the license JSON for the cast below.
        final HttpServiceClient client = newAdHocClient(PATH,
                NAME,
                new WidevineLicenseParser(),
                HttpRequestType.POST,
                responseListener);

        // Unlike PlayReady, the Widevine query always carries DASH overrides, bitrate adaptations
        // and, when supported, the key-scheme override.
        final String urlParams = getWidevineLicenseUrlParameter(titleId,
                isSecondLicenseRequest,
                cacheUrls,
                consumptionType,
                contentType,
                rendererSchemeType);
        // The challenge goes under widevine2Challenge, next to the possibly-null playback token.
        final Map<String, String> requestBody = new HashMap<>();
        requestBody.put("widevine2Challenge", base64EncodedChallenge);
        requestBody.put("playbackToken", playbackToken);
        // Same request shape as PlayReady: the body, extra query arguments, terminator id, and a
        // customer override that is null when absent.
        final HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestBody)
                .withAdditionalQueryArgs(urlParams)
                .withTerminatorId(mMediaSystemSharedDependencies.getTerminatorId())
                .withCustomerIdOverride(customerIDOverride.isPresent() ? customerIDOverride.get() : null)
                .build();
        try {
            // Blocks until the response is parsed into a JSONObject.
            return (JSONObject) client.execute(request);
        } catch (final AVODRemoteException r) {
            // Service errors become DrmLicensingException tagged WIDEVINE, with the license error
            // chosen by code and consumption type.
            throw toDrmLicensingException(r, consumptionType, mAVODServiceConfig, DrmScheme.WIDEVINE);
        } catch (final RequestBuildException r) {
            // The build exception is kept as the cause of the network error.
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, r);
        } catch (final BoltException b) {
            // A wrapped service error is unwrapped and mapped; any other transport failure is
            // reported as a network error.
            final Throwable rootCause = b.getComponentCause();
            if (rootCause instanceof AVODRemoteException) {
                throw toDrmLicensingException((AVODRemoteException) rootCause, consumptionType, 
                        mAVODServiceConfig, DrmScheme.WIDEVINE);
            }
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR, b);
        }
    }

    /**
     * Builds the PlayReady license query: common parameters, license-specific keys, then
     * flattening into one string.
     */
    private String getPlayReadyLicenseUrlParameter(@Nonnull final PlayReadyContentIdentifier contentIdentifier,
                                                   final boolean isSecondLicenseRequest,
                                                   final boolean cacheUrls,
                                                   @Nonnull final ConsumptionType consumptionType,
                                                   @Nonnull final ContentType contentType,
                                                   final boolean useDashOverrides,
                                                   @Nonnull final RendererSchemeType rendererSchemeType) {

        // The title id comes from the PlayReady content identifier, not from a separate argument.
        final Map<String, String> params = getCommonParams(
                contentIdentifier.getTitleId(),
                cacheUrls,
                consumptionType,
                contentType,
                rendererSchemeType);
        // Asks the service for only the PlayReady license resource.
        params.put("desiredResources", "PlayReadyLicense");
        params.put("isSecondLicenseRequest", Boolean.toString(isSecondLicenseRequest));
        // DASH overrides are added only when the caller asks for them; this path never checks
        // config or bitrate adaptations.
        if (useDashOverrides) {
            addDashOverrides(params);
        }
        // The key id is sent only when the identifier has one; otherwise the key is left out.
        final String contentId = contentIdentifier.getKeyId();
        if (contentId != null) {
            params.put("playReadyKeyId", contentId);
        }

        // Each entry becomes "&key=value" in map iteration order. For example,
        // {desiredResources=PlayReadyLicense} becomes "&desiredResources=PlayReadyLicense", and
        // the leading ampersand lets the result be appended to an existing query.
        final StringBuilder urlParams = new StringBuilder();
        for (final Entry<String, String> param : params.entrySet()) {
            urlParams.append(String.format("&%s=%s", param.getKey(), param.getValue()));
        }
        return urlParams.toString();
    }

    /**
     * Builds the Widevine license query from common parameters plus the Widevine-specific keys.
     */
    private String getWidevineLicenseUrlParameter(@Nonnull final String titleId,
                                                  final boolean isSecondLicenseRequest,
                                                  final boolean cacheUrls,
                                                  @Nonnull final ConsumptionType consumptionType,
                                                  @Nonnull final ContentType contentType,
                                                  @Nonnull final RendererSchemeType rendererSchemeType) {

        // The common parameters include video quality, HDR formats and codecs for the given
        // renderer.
        final Map<String, String> params = getCommonParams(titleId, 
                cacheUrls, 
                consumptionType, 
                contentType, 
                rendererSchemeType);
        // Asks the service for only the Widevine license resource.
        params.put("desiredResources", "Widevine2License");
        params.put("isSecondLicenseRequest", Boolean.toString(isSecondLicenseRequest));

        // DASH overrides are added unconditionally here, unlike the PlayReady path.
        addDashOverrides(params);
        // Sent even when the evaluator returns an empty list, in which case the value is the empty
        // string.
        params.put("deviceBitrateAdaptationsOverride",
                mJoiner.join(mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(rendererSchemeType)));

        // For multi-key scenarios, tell PRS what DRM key scheme to use for this content
        addSupportedDrmKeySchemeOverride(params, contentType, rendererSchemeType);

        // Flattened the same way as the PlayReady query: "&key=value" per entry, in map iteration
        // order.
        final StringBuilder urlParams = new StringBuilder();
        for (final Entry<String, String> param : params.entrySet()) {
            urlParams.append(String.format("&%s=%s", param.getKey(), param.getValue()));
        }
        return urlParams.toString();
    }

    /**
     * Used by the legacy URL request and the Widevine license request. The PlayReady license and
     * getPlaybackUrls paths do not call it.
     */
    private void addSupportedDrmKeySchemeOverride(@Nonnull final Map<String, String> params,
                                                     @Nonnull final ContentType contentType,
                                                     @Nullable final RendererSchemeType rendererSchemeType) {
        // If multi-key decryption is supported for this renderer and content type, signal to PRS
        // that a multi-key scheme should be used.
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(rendererSchemeType, contentType)) {
            // The key is present only when the evaluator reports multi-key support for this
            // renderer and content type; otherwise it is omitted.
            params.put("supportedDRMKeyScheme", "DUAL_KEY");
        }
    }

    /**
     * Adds any requested overrides to the playback request.
     */
    void addRequestOverrides(@Nonnull final Map<String, String> params,
                             @Nonnull final ContentType contentType,
                             @Nonnull final ConsumptionType consumptionType,
                             @Nonnull final String titleId,
                             @Nonnull final PlaybackEventReporter monitoringPlaybackEventReporter, 
                             final boolean isExperienceUplift,
                             @Nullable final RendererSchemeType rendererSchemeType) {

        // If isExperienceUplift is true, then override the configs and add DASH overrides.
        // If we aren't doing dash overrides, then exit
        if (!isExperienceUplift && !mAVODServiceConfig.isDashOverrideEnabled(contentType, consumptionType)) {
            // With no uplift and DASH overrides disabled for this content and consumption type, no
            // override keys are added.
            return;
        }

        // Fetched once and used both for the guard below and for the value sent.
        final List<String> bitrateAdaptationsOverride = 
                mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(rendererSchemeType);
        // Non-live content, without uplift, that has no bitrate adaptations gets no DASH
        // parameters at all. Live content, or an uplift request, still gets DASH even with an
        // empty list.
        if (!isExperienceUplift && !ContentType.isLive(contentType) && bitrateAdaptationsOverride.isEmpty()) {
            // The QoS reporting config version goes into the details so the bad configuration can
            // be traced.
            final String details = String.format("ConfigVersion: %s.", mQoSConfig.getReportingConfigVersion());
            final String message = "Requesting DASH without specifying a bitrate adaptation.";
            DLog.logf("Looks like we have some bad server configs - %s", message);
            if (monitoringPlaybackEventReporter != null) {
                // The reporter is used only if non-null. The error is reported as
                // BadStreamingOverrides against the title, with the final argument false.
                monitoringPlaybackEventReporter.reportError("BadStreamingOverrides", message, details, titleId, false);
            }
            // Returns before any DASH keys are added, so the request falls back to whatever the
            // service picks by default.
            return;
        }

        // Reached on uplift or when overrides are enabled and the guard passed.
        addDashOverrides(params);

        // Only send the bitrate adaptations when there are any
        if (!bitrateAdaptationsOverride.isEmpty()) {
            // Unlike the Widevine license path, an empty list leaves the key out rather than
            // sending an empty value.
            params.put("deviceBitrateAdaptationsOverride", mJoiner.join(bitrateAdaptationsOverride));
        }
    }

    /**
     * Adds the DASH DRM Overrides to the request parameters
     */
    private void addDashOverrides(final Map<String, String> params) {
        // Override both the DRM type and the streaming technology for DASH
        params.put("deviceStreamingTechnologyOverride", "DASH");
        // Sets the streaming technology and the DRM type together, so a request carrying one of
        // these DASH overrides also carries the other.
        params.put("deviceDrmOverride", "CENC");
    }

    /**
     * Class containing both streaming and download Content and Licensing errors for a particular service error. Useful
     * in circumstances where different ContentErrors and LicenseErrors are received based upon ConsumptionType.
     * Provides utility methods to retrieve the error corresponding to a particular ConsumptionType.
     */
    public static class ErrorCodeWrapper {
        /**
         * Four errors are kept: content and license, each for streaming and for download. The
         * two-argument constructor fills the pairs with the same values.
         */
        private final ContentError mStreamingContentError;
        private final ContentError mDownloadContentError;
        private final LicenseError mStreamingLicenseError;
        private final LicenseError mDownloadLicenseError;

        /**
         * Used for codes whose error does not depend on consumption type.
         */
        ErrorCodeWrapper(final ContentError content, final LicenseError license) {
            this(content, content, license, license);
        }

        /**
         * Used for codes such as PRS.NoRights.NotOwned, where streaming and download report
         * different errors.
         */
        ErrorCodeWrapper(final ContentError streamingContentError,
                         final ContentError downloadContentError,
                         final LicenseError streamingLicenseError,
                         final LicenseError downloadLicenseError) {
            mStreamingContentError = streamingContentError;
            mDownloadContentError = downloadContentError;
            mStreamingLicenseError = streamingLicenseError;
            mDownloadLicenseError = downloadLicenseError;
        }

        /**
         * @return {@link ContentError} based on the provided {@link ConsumptionType}
         */
        public ContentError getContentError(final ConsumptionType consumptionType) {
            // Any value other than Streaming selects the download error. For example,
            // PRS.NoRights.DownloadLimitExceeded with Download gives NO_AVAILABLE_DOWNLOAD_RIGHTS,
            // and with Streaming gives SERVICE_ERROR.
            return consumptionType == ConsumptionType.Streaming ?
                    mStreamingContentError : mDownloadContentError;
        }

        /**
         * @return {@link LicenseError} based on the provided {@link ConsumptionType}
         */
        LicenseError getLicenseError(final ConsumptionType consumptionType) {
            // Same choice as getContentError. For example, PRS.NoRights.NotOwned with Streaming
            // gives AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED.
            return consumptionType == ConsumptionType.Streaming ?
                    mStreamingLicenseError : mDownloadLicenseError;
        }
    }
    
    /**
     * Used by the cuepoint path. A known code keeps its message, or the code itself when there is
     * no message; a missing or unknown code yields SERVICE_ERROR without a message.
     */
    private ContentException toContentException(@Nonnull final ConsumptionType consumptionType,
                                                @Nonnull final PRSException error) {

        if (error.errorCode.isPresent()) {
            final String errorCode = error.errorCode.get();
            final String message = error.message.or(errorCode);
            final ErrorCodeWrapper wrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (wrapper != null) {
                return new ContentException(wrapper.getContentError(consumptionType), message);
            }
        }

        return new ContentException(ContentError.SERVICE_ERROR);
    }

    /**
     * Maps a service exception by its error code. An unknown or null code falls back to
     * SERVICE_ERROR, and in both cases the code, the exception and its URL are kept.
     */
    static ContentException toContentException(final AVODRemoteException r, final ConsumptionType consumptionType,
            final AVODServiceConfig config) {
        final String errorCode = r.getErrorCode();
        final ErrorCodeWrapper wrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (wrapper != null) {
            return new ContentException(wrapper.getContentError(consumptionType), errorCode, r, r.getUrl());
        }
        return new ContentException(ContentError.SERVICE_ERROR, errorCode, r, r.getUrl());

    }
    
    /**
     * Used by getPlaybackUrls. It works like the two-argument PRSException mapping but carries
     * cacheUrls into every ContentException it builds.
     */
    private ContentException toContentException(@Nonnull final ConsumptionType consumptionType,
                                                @Nonnull final PRSException error,
                                                final boolean cacheUrls) {

        if (error.errorCode.isPresent()) {
            final String errorCode = error.errorCode.get();
            final String message = error.message.or(errorCode);
            final ErrorCodeWrapper wrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
            if (wrapper != null) {
                return new ContentException(wrapper.getContentError(consumptionType), message, cacheUrls);
            }
        }

        return new ContentException(ContentError.SERVICE_ERROR, cacheUrls);
    }

    /**
     * Used by the legacy URL path. It maps codes like the three-argument version and also keeps
     * cacheUrls. For example, PRS.CacheLoadShed gives SERVICE_CALL_LOAD_SHED.
     */
    @Nonnull
    static ContentException toContentException(@Nonnull final AVODRemoteException r,
                                               @Nonnull final ConsumptionType consumptionType,
                                               @Nonnull final AVODServiceConfig config,
                                               final boolean cacheUrls) {
        final String errorCode = r.getErrorCode();
        final ErrorCodeWrapper wrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (wrapper != null) {
            return new ContentException(wrapper.getContentError(consumptionType), errorCode, r, r.getUrl(), cacheUrls);
        }

            return new ContentException(ContentError.SERVICE_ERROR, errorCode, r, r.getUrl(), cacheUrls);

    }

    /**
     * License counterpart of the content mappings. A known code selects its license error by
     * consumption type; any other code gives AIV_LICENSE_SERVICE_CALL_FAILURE. For example,
     * PRS.NoRights.InvalidGeoIP gives AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP.
     */
    static DrmLicensingException toDrmLicensingException(final AVODRemoteException r,
            final ConsumptionType consumptionType, final AVODServiceConfig config, final DrmScheme scheme) {
        final String errorCode = r.getErrorCode();
        final ErrorCodeWrapper wrapper = EXPECTED_CONTENT_ERRORS.get(errorCode);
        if (wrapper != null) {
            return new DrmLicensingException(wrapper.getLicenseError(consumptionType), errorCode, r, scheme, r.getUrl());
        } else {
            return new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, errorCode, r, scheme,
                    r.getUrl());
        }
    }
}
