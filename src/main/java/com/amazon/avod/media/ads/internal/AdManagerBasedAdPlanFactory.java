/*
 * Builds an ad plan for a title from a base64-encoded VMAP manifest carried in a cuepoint
 * playlist. The playlist is either fetched through the playback resources service client or read
 * from pre-fetched playback resources. newAdPlan decodes the manifest and passes it to
 * processVmap, which sets up HTTP parameters from AdsConfig, picks an ad HTTP client and parses ad
 * breaks into an AdManifest. The AdManagerBasedFactory then creates the plan, and newAdPlan
 * initializes it with that manifest. Stopwatches on the shared Ticker time each phase, reported as
 * timer metrics tagged FullManifest, EmptyManifest or MissingManifest; a missing manifest yields
 * an empty one plus a retriable error event, while decode or parse failures post an error and are
 * rethrown as AdException.
 */
package com.amazon.avod.media.ads.internal;

import android.util.Base64;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.api.AdParsingException;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.http.BoltHttpAdClient;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * An implementation of {@link AdPlanFactory} that builds ad plans from the cuepoint playlist, taken either from
 * pre-fetched playback resources or from the playback resources service.
 */
public class AdManagerBasedAdPlanFactory implements AdPlanFactory {

    /**
     * Substring searched in the decoded VMAP text; when the empty-manifest optimization is on and
     * the text lacks it, processVmap skips the parser and returns an empty manifest.
     */
    private static final String VAST_VMAP_AD_XML_TAG = "/Ad>";
    /**
     * Timer covering the whole of newAdPlan, including plan creation and initialization, tagged
     * with the manifest state chosen at the end of newAdPlan.
     */
    private static final String GETADS_EXECUTION_METRIC_NAME = "GetAds-Execution";
    /**
     * Records the time for a network request to fetch ads.
     */
    private static final String GETADS_NETWORK = "GetAds-NetworkRequest";
    /**
     * Records the time taken to parse the Vast manifest.
     */
    private static final String GETADS_PARSING = "GetAds-Parsing";

    /**
     * Supplies the AdManagerBasedAdPlan that newAdPlan initializes once the manifest is ready.
     */
    private final AdManagerBasedFactory mAdManagerBasedFactory;

    /**
     * A single builder kept for the object's lifetime; processVmap sets the same six values on it
     * before each build, so no setting carries over from an earlier call.
     */
    private final HttpParameters.Builder mHttpParamsBuilder;
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    /**
     * Handed only to DefaultAdHttpClient; the Bolt-based ad client built in processVmap receives
     * no cookie store.
     */
    private final PersistentAndroidCookieStore mCookieStore;
    /**
     * Every stopwatch in this class reads this ticker, so supplying another ticker through the
     * package-private constructor changes all reported durations.
     */
    private final Ticker mTicker;
    /**
     * Controls manifest dumping, user agent choice, beacon and request retries and timeouts, which
     * ad HTTP client is built, and the empty-manifest parsing shortcut.
     */
    private final AdsConfig mAdsConfig;
    /**
     * Its event transport receives the manifest download events and the retriable error events
     * posted by newAdPlan.
     */
    @Nonnull
    private final QOSCommunicationService mQOSCommunicationService;

    /**
     * Injected constructor. The package-private constructor lets the dependencies, including the {@link Ticker},
     * be supplied directly.
     */
    @Inject
    public AdManagerBasedAdPlanFactory(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                                       @Nonnull final FirstMatchVideoPresentationFactory videoPresentationFactory,
                                       @Nonnull final AdUriProxy adUriProxy,
                                       @Nonnull final DownloadService downloadService,
                                       @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                       @Nonnull final QOSCommunicationService qosCommunicationService,
                                       @Nonnull final AdvertisingIdCollector advertisingIdCollector) {
        // The executor comes from the shared context, and the media file chooser gets a quality
        // config derived from the device configuration. AdsConfig.getInstance() is passed both to
        // the inner factory and to this object, and the same QOS service goes to both.
        this(new AdManagerBasedFactory(videoPresentationFactory,
                                       mediaSystemSharedContext.getExecutorService(),
                                       adUriProxy,
                                       AdsConfig.getInstance(),
                                       new AdClipMediaFileChooser(downloadService, AdQualityConfig.getInstance(mediaSystemSharedContext.getDeviceConfiguration())),
                                       qosCommunicationService),
                                       AdsConfig.getInstance(),
                                       new HttpParameters.Builder(),
                                       new GetPlaybackResourcesServiceClient(playbackSupportEvaluator, advertisingIdCollector),
                                       new PersistentAndroidCookieStore(),
                                       Tickers.androidTicker(),
                                       qosCommunicationService);
    }

    /**
     * Each dependency is null-checked here, so a missing one fails at construction with a
     * NullPointerException naming the parameter, not later during newAdPlan.
     */
    AdManagerBasedAdPlanFactory(@Nonnull final AdManagerBasedFactory adManagerBasedFactory,
                                @Nonnull final AdsConfig adsConfig,
                                @Nonnull final HttpParameters.Builder httpParamsBuilder,
                                @Nonnull final GetPlaybackResourcesServiceClient serviceClient,
                                @Nonnull final PersistentAndroidCookieStore cookieStore,
                                @Nonnull final Ticker ticker,
                                @Nonnull QOSCommunicationService qosCommunicationService) {

        mAdManagerBasedFactory = Preconditions.checkNotNull(adManagerBasedFactory, "factory");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mHttpParamsBuilder = Preconditions.checkNotNull(httpParamsBuilder, "httpParamsBuilder");
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mCookieStore = Preconditions.checkNotNull(cookieStore, "cookieStore");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
    }

    /**
     * Retrieve the ad manifest from the provided playback resources or playback resources service util then generate
     * and return an {@link AdPlan}.
     *
     * @param titleId Required. Must not be null.
     * @param entitlementType The entitlement type used when the playlist is fetched from the service. When
     * playback resources are provided, their entitlement type is used instead.
     * @param eventReporter Required. Must not be null.
     * @param contentDuration content duration.
     * @param isPremiumAccessContent whether the content is premium access
     * @param consumptionId to indicate correlation between seen ad and the corresponding media
     * @param playbackResources Pre-fetched playback resources for the title
     * @param rendererSchemeType The scheme type to use in getPlaybackResources call
     * @return An {@link AdPlan}
     * @throws MediaException if any error occurs.
     */
    @Override
    public AdPlan newAdPlan(@Nonnull final String titleId,
                            @Nullable final String entitlementType,
                            @Nonnull final PlaybackEventReporter eventReporter,
                            @Nullable final TimeSpan contentDuration,
                            final boolean isPremiumAccessContent,
                            @Nullable final String consumptionId,
                            @Nullable PlaybackResources playbackResources,
                            @Nullable RendererSchemeType rendererSchemeType) throws MediaException {
        // Starts as the caller's value; it survives only on the service path, because the
        // pre-fetched resources path overwrites it, even with null.
        String localEntitlementType = entitlementType;
        Optional<CuepointPlaylist> playlist;
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(eventReporter, "eventReporter");

        // Read immediately after start, so getAdsTimerStartMs is about 0 and the later end reading
        // is the total duration; for a call taking 350 ms the metric spans roughly 0 to 350.
        final Stopwatch overallStopwatch = Stopwatch.createStarted(mTicker);
        final long getAdsTimerStartMs = overallStopwatch.elapsed(TimeUnit.MILLISECONDS);
        // Overwritten by both branches below before processVmap reads it.
        long drmNetworkRequestEndTime = 0;
        boolean isMissingManifest = false;
        final AdManifest manifest;
        // Stays false when the manifest is missing or the playlist carries no additional metadata.
        boolean shouldShowCountdownTimer = false;
        try {
            // Times the retrieval of the cuepoint playlist.
            final Stopwatch parsingStopwatch = Stopwatch.createStarted(mTicker);
            // About 0, like the overall start; together with drmNetworkRequestEndTime it forms the
            // GetAds-NetworkRequest span, which covers playlist retrieval only, not parsing.
            long vmapParsingStartTime = parsingStopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Without pre-fetched resources the playlist is requested from the service, with a
            // listener that reports the download outcome.
            if (playbackResources == null) {
                // Fetch the manifest by contacting the service
                BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> drmDownloadListener = new BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper>() {
                    @Override
                    public void onHTTPSuccess(@Nonnull Request<PlaybackResourcesWrapper> request,
                            @Nonnull Response<PlaybackResourcesWrapper> response,
                            @Nonnull DownloadStatistics statistics) {
                        // Reports download statistics for a successful request with a null
                        // exception; String.valueOf turns a null URL into the text "null" instead
                        // of throwing.
                        mQOSCommunicationService.getEventTransport()
                                .postEvent(new AdVastManifestDownloadedEvent(statistics, consumptionId, String.valueOf(request.getUrl()), null));
                    }

                    @Override
                    public void onHTTPFailure(@Nonnull Request<PlaybackResourcesWrapper> request,
                            @Nonnull BoltException exception,
                            @Nonnull DownloadStatistics statistics) {
                        // The same event as on success, but it carries the BoltException so the
                        // failure is reported with its statistics.
                        mQOSCommunicationService.getEventTransport()
                                .postEvent(new AdVastManifestDownloadedEvent(statistics, consumptionId, String.valueOf(request.getUrl()), exception));
                    }
                };
                // Returns an Optional; an absent playlist or one with no encoded manifest is
                // handled below as a missing manifest. The caller's entitlementType is not used on
                // this path.
                playlist = mGetPlaybackResourcesServiceClient.getCuepointPlaylist(titleId,
                                                                                  isPremiumAccessContent,
                                                                                  drmDownloadListener,
                                                                                  rendererSchemeType);
                // Stopping before elapsed() freezes the reading, so later work does not inflate
                // the retrieval time.
                drmNetworkRequestEndTime = parsingStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
            } else {
                // Extract the manifest from the provided playback resources
                Optional<EntitlementType> entitlementTypeOptional = playbackResources.getEntitlementType();
                // Resource-supplied entitlement takes precedence; when absent the entitlement
                // becomes null rather than falling back to the caller's argument.
                if (entitlementTypeOptional.isPresent()) {
                    localEntitlementType = entitlementTypeOptional.get().getValue();
                } else {
                    localEntitlementType = null;
                }
                // No network call on this path, so the retrieval span measures only the reads from
                // playbackResources.
                playlist = playbackResources.getCuepointPlaylist();
                // Stopped here as well so the network metric is reported the same way for both sources
                drmNetworkRequestEndTime = parsingStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
            }

            // Requires a present playlist and a non-null, non-empty encoded manifest; either
            // failing sends control to the missing-manifest branch without throwing.
            if (playlist.isPresent() && !Strings.isNullOrEmpty(playlist.get().encodedManifest)) {
                // Base64 text is decoded to bytes and read as UTF-8. Malformed base64 makes
                // Android's decoder throw IllegalArgumentException, and the named charset declares
                // UnsupportedEncodingException; the catch below handles both.
                final String vmapContent = new String(Base64.decode(playlist.get().encodedManifest.getBytes(), Base64.DEFAULT), "UTF-8");
                Preconditions.checkNotNull(vmapContent, "vmapContent");

                // Dumping goes through logHugeString, so the full manifest text is logged when
                // enabled.
                if (mAdsConfig.shouldDumpVastManifestToLogs()) {
                    DLog.logHugeString("AdsManifest:", vmapContent);
                }

                // Passes the retrieval span so processVmap can report it together with its own
                // parsing time, under the same manifest tag.
                manifest = processVmap(vmapContent, vmapParsingStartTime, drmNetworkRequestEndTime);
                CuepointPlaylistMetadata playlistMetadata = playlist.get().additionalMetadata;
                // Null metadata means the countdown timer stays off.
                shouldShowCountdownTimer = (playlistMetadata != null) ? playlistMetadata.showCountdownTimer : false;
            } else {
                // Missing manifest: continue with an empty one and report a retriable error
                isMissingManifest = true;
                // Playback continues with an empty manifest; the error is posted as retriable at
                // time zero instead of thrown, so a plan is still created.
                manifest = AdManifest.createEmtpyAdManifest();
                mQOSCommunicationService.getEventTransport()
                        .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new ContentException(ContentException.ContentError.FAILED_TO_PARSE_MANIFEST, "Ad Manifest Missing")));
            }

        } catch (AdParsingException | UnsupportedEncodingException | IllegalArgumentException e) {
            // Report the error before propagating it.
            AdException adException = new AdException(e);
            // Parse failures wrapped by processVmap, decode failures and charset errors all post a
            // retriable error and then propagate as AdException, so no plan is created and no
            // GetAds-Execution metric is reported.
            mQOSCommunicationService.getEventTransport()
                    .postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, adException));
            throw adException;
        }
        // Uses the resolved entitlement, which may differ from the argument, and the countdown
        // flag read from playlist metadata.
        final AdManagerBasedAdPlan adPlan = mAdManagerBasedFactory.newAdPlan(localEntitlementType, shouldShowCountdownTimer);
        // contentDuration may be null here; the reporter is the one checked non-null on entry.
        adPlan.initialize(manifest, contentDuration, eventReporter);

        // Report PMET metric for GetAds-Execution; the manifest state is indicated by the metrics dimension.
        final String adEvent;
        // MissingManifest wins even though the manifest is empty. Otherwise the tag depends on
        // playable ads, so a manifest containing ad tags but no playable ads is EmptyManifest here
        // while processVmap tagged it FullManifest.
        if (!isMissingManifest) {
            if (adPlan.hasPlayableAds()) {
                adEvent = "FullManifest";
            } else {
                adEvent = "EmptyManifest";
            }
        } else {
            adEvent = "MissingManifest";
        }
        // Dimension list of the key "Metric" and the chosen manifest state, the same shape
        // reportPmetMetric builds.
        final ImmutableList<String> ads =
                ImmutableList.of("Metric", adEvent);
        // Stopping after initialize means the execution time includes plan creation and
        // initialization, not just retrieval and parsing.
        final long getAdsTimerEndMs =  overallStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
        Profiler
                .reportTimerMetric(
                        new SimpleTimerMetric(GETADS_EXECUTION_METRIC_NAME,
                                              ads,
                                              getAdsTimerStartMs,
                                              getAdsTimerEndMs));
        // The event reporter receives the same tag and the stopwatch's end reading in
        // milliseconds, wrapped in a TimeSpan.
        eventReporter.reportMetric("AdEvent", adEvent, new TimeSpan(getAdsTimerEndMs), null, null);
        return adPlan;
    }

    /**
     * Package-private; parsingStartTime and networkDownloadTime are the retrieval stopwatch
     * readings from newAdPlan (for example 0 and 120) and are reported as GetAds-NetworkRequest,
     * not used for parsing.
     */
    AdManifest processVmap(@Nonnull final String vmapContent, final long parsingStartTime,
            final long networkDownloadTime)
            throws AdParsingException {
        // Get user agent to use based on configs

        String userAgent = mAdsConfig.getUserAgent();

        // The device agent from the http.agent system property replaces the configured one only
        // when it is non-empty; otherwise the configured value is kept.
        if (mAdsConfig.shouldUseDeviceUserAgent()) {
            final String deviceUserAgent = System.getProperty("http.agent");
            if (!Strings.isNullOrEmpty(deviceUserAgent)) {
                userAgent = deviceUserAgent;
            }
        }

        // Sanitizing applies to whichever agent was chosen.
        userAgent = ATVRequestBuilder.sanitizeUserAgent(userAgent);

        // Timeouts are cast to int milliseconds; redirects are always followed.
        final HttpParameters httpParameters =
                mHttpParamsBuilder
                        .followRedirects(true)
                        .withBeaconRetryCount(mAdsConfig.getBeaconRetries())
                        .withBeaconTimeout((int) mAdsConfig.getBeaconTimeout().getTotalMilliseconds())
                        .withRequestRetryCount(mAdsConfig.getRequestRetries())
                        .withRequestTimeout((int) mAdsConfig.getRequestTimeout().getTotalMilliseconds())
                        .withUserAgent(userAgent).build();

        final AdHttpClient httpClient;

        // The Bolt client is built from the parameters alone; the default client also gets the
        // persistent cookie store.
        if (mAdsConfig.isBoltHttpClientEnabledForAds()) {
            httpClient = new BoltHttpAdClient(httpParameters);
        } else {
            httpClient = new DefaultAdHttpClient(httpParameters, mCookieStore);
        }

        // Any exception from here on, including runtime failures inside the parser and an
        // AdParsingException from it, is wrapped in a new AdParsingException.
        try {
            final AdManifest manifest;
            final String metricName;

            // CHECKSTYLE:OFF
            final Stopwatch parsingStopwatch = Stopwatch.createStarted(mTicker);
            // About 0, so the parsing metric runs from roughly 0 to the parse duration.
            final long vmapParsingStartMs = parsingStopwatch.elapsed(TimeUnit.MILLISECONDS);

            // Shortcut only when enabled and the tag is absent; otherwise the text is always fully
            // parsed, even if it contains no ads.
            if (mAdsConfig.shouldEnableEmptyAdsManifestParsingOptimization()
                    && !vmapContent.contains(VAST_VMAP_AD_XML_TAG)) {
                metricName = "EmptyManifest";
                manifest = AdManifest.createEmtpyAdManifest();
            } else {
                metricName = "FullManifest";
                // The HTTP client is handed to the manifest together with the ad breaks from the
                // parsed VMAP document.
                manifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmapContent).getAdBreaks(), httpClient);
            }
            final long vmapParsingEndMs = parsingStopwatch.stop().elapsed(TimeUnit.MILLISECONDS);
            // Both metrics are reported only after parsing succeeds; when parsing throws, neither
            // the network nor the parsing timing is recorded.
            reportPmetMetric(GETADS_NETWORK, metricName, parsingStartTime, networkDownloadTime);
            reportPmetMetric(GETADS_PARSING, metricName, vmapParsingStartMs, vmapParsingEndMs);
            return manifest;
            // CHECKSTYLE:ON
        } catch (final Exception e) {
            throw new AdParsingException(e);
        }
    }

    /**
     * Records an individual timer metric to the PMet metric logger. Takes individual values rather than a
     * {@link Stopwatch}.
     *
     * @param name  The name of the timer metric
     * @param event The metric dimension value
     * @param start The start time in milliseconds
     * @param end   The end time in milliseconds
     */
    private void reportPmetMetric(@Nonnull final String name, @Nonnull final String event, final long start,
                                  final long end) {
        // Same dimension shape as the execution metric, so all GetAds timers are split by the same
        // manifest tags.
        final ImmutableList<String> ads =
                ImmutableList.of("Metric", event);
        Profiler.reportTimerMetric(new SimpleTimerMetric(name, ads, start, end));
    }
}
