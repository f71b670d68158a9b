/*
 * Listens for download outcomes and turns each into an acquisition media event on the media event
 * queue. The outcomes are DRM licenses, media fragments, stream manifests, ad MP4 files, ad VAST
 * manifests, and fatal or retriable content errors. initialize registers this object with
 * whichever of the content bus and the ad event transport were supplied, and terminate unregisters
 * it, so the @Subscribe handlers only hear from the buses given to the constructor. Each handler
 * fills an AcquisitionMediaEvent.Builder with an asset, a request whose server block comes from
 * resolving the URL's host, a response, and, on success paths, a performance block. Error outcomes
 * are mapped from exceptions or content error codes to a response type and HTTP status. Most
 * handlers drop the event and log when a URL will not parse.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.eventbus.Subscribe;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports acquisition metrics.
 */
public class AloysiusAcquisitionReporter implements MediaEventReporter {
    /**
     * Every handler's response headers pass through getFormattedHeadersFromMapList, so these
     * limits apply to all queued events alike.
     */
    private static final int ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH = 50;
    private static final int ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH = 200;

    /**
     * Sink for everything this reporter builds; each handled bus event adds at most one media
     * event here.
     */
    private final MediaEventQueue mMediaEventQueue;
    /**
     * Either bus may be null; initialize and terminate skip a null one, and the reporter then
     * hears only the other source.
     */
    private final ContentManagementEventBus mEventBus;
    private final AdEventTransport mAdEventTransport;

    /**
     * Turns the nanosecond timings from statistics and fragment events into milliseconds for
     * Performance; toMillis truncates, so 1,999,999 ns is recorded as 1 ms.
     */
    private final TimeUnit nanoConverter = TimeUnit.NANOSECONDS;

    /**
     * Only stores the collaborators; nothing is registered until initialize runs.
     */
    public AloysiusAcquisitionReporter(final @Nonnull MediaEventQueue mediaEventQueue, final @Nullable ContentManagementEventBus eventBus,
                                       final @Nullable AdEventTransport adEventTransport) {
        mMediaEventQueue = mediaEventQueue;
        mEventBus = eventBus;
        mAdEventTransport = adEventTransport;
    }

    @Override
    public void initialize() {
        // Registration makes the @Subscribe methods below receive this bus's events; terminate
        // must later unregister the same instance.
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        // Mirrors initialize, checking the same nulls, so an initialize/terminate pair leaves the
        // buses as they were.
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Unlike the fragment and manifest paths, the status code comes from the caller instead of a
     * fixed 200, and the caching flag is passed into the asset. A URL that will not parse throws
     * MalformedURLException out of getHostname before anything is built.
     */
    private MediaEvent buildDrmAcquisitionMediaEvent(final AcquisitionMediaEvent.Response.Type responseType, final DownloadStatistics stats, @Nullable final String url,
                                       @Nullable final String sessionId, final boolean isCachingAsset, final int statusCode)
            throws MalformedURLException {
        final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();
        final AcquisitionMediaEvent.Request.Builder requestBuilder = new AcquisitionMediaEvent.Request.Builder();
        builder.asset(AcquisitionMediaEvent.Asset.Type.DRMLicense, sessionId, isCachingAsset);

        requestBuilder.server(getHostname(url));
        if (!Strings.isNullOrEmpty(url)) {
            requestBuilder.url(url);
        }

        builder.request(requestBuilder.build());
        // Byte counts from the statistics are clamped so that a negative value is reported as 0.
        builder.response(responseType, statusCode, getBytesProcessed(stats.getBytesProcessed()), getFormattedHeadersFromMapList(stats.getUnformattedHeaders()));
        builder.performance(nanoConverter.toMillis(stats.getLatencyInNanos()), nanoConverter.toMillis(stats.getTotalTimeInNanos()));
        return builder.build();
    }

    @Subscribe
    public void handleContentEventDrmLicenseDownload(@Nonnull final DrmLicenseDownloadEvent drmLicenseDownloadEvent) {
        Preconditions.checkNotNull(drmLicenseDownloadEvent, "event");
        try {
            // Only the success flag chooses the type, so a failed license download is always
            // UnknownError; its real response code is still recorded beside it.
            final AcquisitionMediaEvent.Response.Type responseType = drmLicenseDownloadEvent.isSuccess() ?
                    AcquisitionMediaEvent.Response.Type.Success : AcquisitionMediaEvent.Response.Type.UnknownError;
            mMediaEventQueue.add(buildDrmAcquisitionMediaEvent(responseType, drmLicenseDownloadEvent.getStatistics(), drmLicenseDownloadEvent.getUrl(),
                    drmLicenseDownloadEvent.getConsumptionId(), drmLicenseDownloadEvent.isCaching(),
                    drmLicenseDownloadEvent.getResponseCode()));
        } catch (final MalformedURLException e) {
            // The exception ends the handler here, so a license download with a bad URL queues no
            // event at all.
            DLog.exceptionf(e, "bad url syntax on DRM getContentUrl.getUrl() method");
        }
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded contentEventFragment) {
        final FragmentInformationHolder infoHolder = contentEventFragment.getFragmentInformationHolder();
        // Both the session id and the request URL come from the content URL, so a fragment without
        // one is skipped silently.
        if (infoHolder.getContentUrl() == null) {
            return;
        }

        try {
            final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();

            // Stream types other than audio, video and subtitles map to null, and such fragments
            // are logged and discarded.
            final AcquisitionMediaEvent.Asset.Type assetType = getAssetType(infoHolder.getStreamType());
            if (assetType == null) {
                DLog.errorf("discarding fragment downloaded event. Reason: stream type is UNSUPPORTED");
                return;
            }

            builder.asset(assetType, infoHolder.getContentUrl().getSessionId(), false);
            builder.request(createRequest(infoHolder));
            // This path reports only completed fragments, always as Success with 200; failed
            // fragments reach the reporter as content error events instead.
            builder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK,
                    getBytesProcessed(contentEventFragment.getFragmentSizeBytes()),
                    getFormattedHeadersFromMapList(infoHolder.getUnformattedDownloadHeaders()));
            // Performance rejects negative milliseconds with IllegalArgumentException, which this
            // handler does not catch, because only MalformedURLException is handled.
            builder.performance(nanoConverter.toMillis(contentEventFragment.getTimeToTheFirstByteInNanos()),
                    nanoConverter.toMillis(contentEventFragment.getDownloadTimeInNanos()));
            mMediaEventQueue.add(builder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method, url: %s",
                    infoHolder.getAbsoluteUrl());
        }
    }

    /**
     * Extracts the AcquisitionMediaEvent.Asset.Type corresponding to a StreamType.
     *
     * @param streamType The type of stream.
     * @return A AcquisitionMediaEvent.Asset.Type or null if the data type is UNSUPPORTED.
     */
    private AcquisitionMediaEvent.Asset.Type getAssetType(final StreamType streamType) {

        switch (streamType) {
            case AUDIO:
                return AcquisitionMediaEvent.Asset.Type.Audio;
            case VIDEO:
                return AcquisitionMediaEvent.Asset.Type.Video;
            case SUBTITLES:
                return AcquisitionMediaEvent.Asset.Type.TimedText;
            // Both the fragment handler and the content error handler treat this null as "discard
            // the event".
            default:
                return null;
        }
    }

    @Subscribe
    public void handleNewContentDownloadedEvent(final NewContentDownloadedEvent newContentDownloadedEvent) {
        // A URL counts as a manifest only if .mpd or .ism ends it or comes just before its query
        // string. A path ending in x.mpd?t=1 matches, while one ending in x.mp4 is ignored. The
        // test is case-sensitive.
        if (isManifestUrl(newContentDownloadedEvent.getContentUrl().getUrl())) {
            try {
                final DownloadStatistics stats = newContentDownloadedEvent.getDownloadStatistics();
                final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();

                builder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, newContentDownloadedEvent.getContentUrl().getSessionId(), false);
                // The URL is stored unconditionally here, whereas the DRM and fragment paths skip
                // an empty one.
                builder.request(new AcquisitionMediaEvent.Request.Builder().server(getHostname(newContentDownloadedEvent.getContentUrl().getUrl()))
                        .url(newContentDownloadedEvent.getContentUrl().getUrl()).build());
                builder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, getBytesProcessed(stats.getBytesProcessed()),
                        getFormattedHeadersFromMapList(stats.getUnformattedHeaders()));
                builder.performance(nanoConverter.toMillis(stats.getLatencyInNanos()), nanoConverter.toMillis(stats.getTotalTimeInNanos()));
                mMediaEventQueue.add(builder.build());
            } catch (final MalformedURLException e) {
                DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
            }
        }
    }

    /**
     * Reports a successful ad playback.
     *
     * @param adPlaybackDownloadedEvent The {@link AdAcquisitionDownloadedEvent} to report.
     */
    @Subscribe
    public void handleAdPlaybackLoadedEvent(final AdAcquisitionDownloadedEvent adPlaybackDownloadedEvent) {
        final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();
        // Ad MP4s are always recorded as a Video asset. createAdMP4Request absorbs URL parse
        // errors, so this handler always queues an event.
        builder.asset(AcquisitionMediaEvent.Asset.Type.Video, adPlaybackDownloadedEvent.getConsumptionId(), false);
        builder.request(createAdMP4Request(adPlaybackDownloadedEvent.getRequest().getUrl()));
        builder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, adPlaybackDownloadedEvent.getStatistics().getBytesProcessed(),
                getFormattedHeadersFromMapList(adPlaybackDownloadedEvent.getStatistics().getUnformattedHeaders()));
        builder.performance(nanoConverter.toMillis(adPlaybackDownloadedEvent.getStatistics().getLatencyInNanos()),
                nanoConverter.toMillis(adPlaybackDownloadedEvent.getStatistics().getTotalTimeInNanos()));
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Reports an unsuccessful ad playback
     *
     * @param adPlaybackErroredEvent The {@link AdAcquisitionErroredEvent} to report.
     */
    @Subscribe
    public void handleAdPlaybackErroredEvent(final AdAcquisitionErroredEvent adPlaybackErroredEvent) {
        // No performance block is set on this path, so getPerformance returns null for failed ad
        // downloads, and the byte count is fixed at 0.
        final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();
        builder.asset(AcquisitionMediaEvent.Asset.Type.Video, adPlaybackErroredEvent.getConsumptionId(), false);
        builder.request(createAdMP4Request(adPlaybackErroredEvent.getRequest().getUrl()));
        // The status comes from a NetworkResponseException, or from an HttpStatusCodeException
        // nested in a BoltException; any other failure gives 0.
        final int errorCode = convertDownloadServiceExceptionToResponseErrorCode(adPlaybackErroredEvent.getFailureCause());
        // A NetworkResponseException carrying 404 becomes FileNotFound with 404; a
        // NetworkIOException becomes NetworkTimeout with 0.
        builder.response(convertDownloadServiceExceptionToResponseErrorType(adPlaybackErroredEvent.getFailureCause()), errorCode, 0L,
                getFormattedHeadersFromMapList(adPlaybackErroredEvent.getStatistics().getUnformattedHeaders()));
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Reports ad manifest download.
     *
     * @param adManifestDownloadedEvent The {@link AdVastManifestDownloadedEvent} to report.
     */
    @Subscribe
    public void handleAdManifestDownloadedEvent(@Nonnull final AdVastManifestDownloadedEvent adManifestDownloadedEvent) {
        Preconditions.checkNotNull(adManifestDownloadedEvent, "event");
        final DownloadStatistics stats = adManifestDownloadedEvent.getDownloadStatistics();
        final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();

        // A missing consumption id is stored as an empty string rather than null.
        builder.asset(AcquisitionMediaEvent.Asset.Type.Manifest, adManifestDownloadedEvent.getConsumptionId() != null ?
                adManifestDownloadedEvent.getConsumptionId() : "", false);
        // Timings are recorded whether or not the download failed, unlike the errored ad MP4 path.
        builder.performance(nanoConverter.toMillis(stats.getLatencyInNanos()), nanoConverter.toMillis(stats.getTotalTimeInNanos()));
        // getHostnameSafe turns a URL that will not parse into an empty host instead of throwing,
        // so an ad manifest download is always reported.
        builder.request(new AcquisitionMediaEvent.Request.Builder().server(getHostnameSafe(adManifestDownloadedEvent.getUrl()))
                .url(adManifestDownloadedEvent.getUrl()).build());
        // A null exception marks success; otherwise the type and code use the same exception
        // mapping as the ad MP4 errors, and the processed bytes are still recorded.
        if (adManifestDownloadedEvent.getException() == null) {
            builder.response(AcquisitionMediaEvent.Response.Type.Success, HttpURLConnection.HTTP_OK, getBytesProcessed(stats.getBytesProcessed()),
                    getFormattedHeadersFromMapList(stats.getUnformattedHeaders()));
        } else {
            final int errorCode = convertDownloadServiceExceptionToResponseErrorCode(adManifestDownloadedEvent.getException());
            builder.response(convertDownloadServiceExceptionToResponseErrorType(adManifestDownloadedEvent.getException()),
                    errorCode, getBytesProcessed(stats.getBytesProcessed()), getFormattedHeadersFromMapList(stats.getUnformattedHeaders()));
        }
        mMediaEventQueue.add(builder.build());
    }

    @Nonnull
    private ImmutableMultimap<String, String> getFormattedHeadersFromMapList(@Nullable final Map<String, List<String>> headersUnformatted) {
        // Each handler routes its raw header map, which may be null, through here, and the result
        // becomes the Response's header multimap, which Response requires to be non-null.
        final ImmutableMultimap multimapUnformatted = JSONUtils.mapListToMultimap(headersUnformatted);
        // Truncates keys and values to 50 and 200 characters, respectively.
        return JSONUtils.truncateMultimap(multimapUnformatted,
                ACQUISITION_RESPONSE_HEADER_KEY_STRING_LENGTH,
                ACQUISITION_RESPONSE_HEADER_VALUE_STRING_LENGTH);
    }

    private boolean isManifestUrl(final String url) {
        // The ? forms let a manifest URL with query parameters still match, for example one ending
        // in .ism?token=1.
        return url.endsWith(".mpd") || url.contains(".mpd?") || url.endsWith(".ism") || url.contains(".ism?");
    }

    @Subscribe
    public void handleFatalContentEventError(final FatalContentEventError fatalContentEventError) {
        handleContentEventErrorBase(fatalContentEventError);
    }

    @Subscribe
    public void handleRetriableContentEventError(final RetriableContentEventError retriableContentEventError) {
        handleContentEventErrorBase(retriableContentEventError);
    }

    private void handleContentEventErrorBase(final ContentEventErrorBase contentError) {
        // The session id and hostname come from the URL, while the bitrate, chunk index and stream
        // type come from the smooth streaming URI, so both are required.
        if ((contentError.getUrl() == null) || (contentError.getSmoothStreamingUri() == null)) {
            return;
        }

        try {
            final AcquisitionMediaEvent.Builder builder = new AcquisitionMediaEvent.Builder();

            // The stream type is read from the URI's stream, so unsupported streams are dropped
            // before any request is built.
            final AcquisitionMediaEvent.Asset.Type assetType = getAssetType(contentError);
            if (assetType == null) {
                DLog.errorf("discarding content error event. Reason: stream type is UNSUPPORTED");
                return;
            }
            builder.asset(assetType, contentError.getUrl().getSessionId(), false);
            final SmoothStreamingURI smoothUri = contentError.getSmoothStreamingUri();

            // The bitrate builder throws IllegalArgumentException on a negative bitrate, and that
            // exception is not caught here.
            final AcquisitionMediaEvent.Request.Builder builderRequest = new AcquisitionMediaEvent.Request.Builder()
                    .bitrate(smoothUri.getQualityLevel().getBitrate())
                    .server(getHostname(contentError.getUrl().getUrl()));

            // Init fragments get no index, which leaves Request.isFragment false for them.
            if (!smoothUri.isInitFragment()) {
                builderRequest.fragmentIndex(smoothUri.getChunkIndex());
            }

            if ((contentError.getUrl() != null) && !Strings.isNullOrEmpty(contentError.getUrl().getUrl())) {
                // For Audio, Video and TimedText assets, the recorded URL is the URI resolved
                // against the base content URL rather than the base itself.
                if (assetType.equals(AcquisitionMediaEvent.Asset.Type.Audio) ||
                        assetType.equals(AcquisitionMediaEvent.Asset.Type.Video) ||
                        assetType.equals(AcquisitionMediaEvent.Asset.Type.TimedText)) {
                    // String.valueOf converts whatever object getAbsoluteUrl returns into the text
                    // stored in the request.
                    builderRequest.url(String.valueOf(smoothUri.getAbsoluteUrl(contentError.getUrl().getUrl())));
                } else {
                    builderRequest.url(contentError.getUrl().getUrl());
                }
            }

            // A negative chunk size is left out, so bytesExpected stays null rather than tripping
            // that builder's non-negative check.
            if (smoothUri.getDownloadChunkSize() >= 0) {
                builderRequest.bytesExpected(smoothUri.getDownloadChunkSize());
            }
            builder.request(builderRequest.build());
            // Error events carry no performance block and no byte count; only the type, status
            // code and headers are set.
            setErrorResponseData(contentError.getErrorCode(), builder, contentError.getUnformattedHeaders());

            mMediaEventQueue.add(builder.build());
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method");
        }
    }

    private AcquisitionMediaEvent.Asset.Type getAssetType(final ContentEventErrorBase contentEventFragment) {
        // Relies on the caller having already checked that the smooth streaming URI is not null.
        return getAssetType(contentEventFragment.getSmoothStreamingUri().getStream().getType());
    }

    private void setErrorResponseData(final ContentException.ContentError contentError, final AcquisitionMediaEvent.Builder builder,
                                      @Nullable final Map<String, List<String>> httpHeadersRaw) {
        // NETWORK_ERROR and CDN_ERROR give NetworkTimeout with 504, FILE_MISSING gives
        // FileNotFound with 404, and any other error, including null, gives UnknownError with 500.
        if ((contentError == ContentException.ContentError.NETWORK_ERROR) ||
                (contentError == ContentException.ContentError.CDN_ERROR)) {
            builder.response(AcquisitionMediaEvent.Response.Type.NetworkTimeout, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, null, getFormattedHeadersFromMapList(httpHeadersRaw));
        } else if (contentError == ContentException.ContentError.FILE_MISSING) {
            builder.response(AcquisitionMediaEvent.Response.Type.FileNotFound, HttpURLConnection.HTTP_NOT_FOUND, null, getFormattedHeadersFromMapList(httpHeadersRaw));
        } else {
            builder.response(AcquisitionMediaEvent.Response.Type.UnknownError, HttpURLConnection.HTTP_INTERNAL_ERROR, null, getFormattedHeadersFromMapList(httpHeadersRaw));
        }
    }

    private AcquisitionMediaEvent.Response.Type getResponseType(final ContentException.ContentError contentError) {
        // Uses the same grouping as setErrorResponseData, returning only the type and no status
        // code.
        switch (contentError) {
            case CDN_ERROR:
            case NETWORK_ERROR:
                return AcquisitionMediaEvent.Response.Type.NetworkTimeout;
            case FILE_MISSING:
                return AcquisitionMediaEvent.Response.Type.FileNotFound;
            default:
                return AcquisitionMediaEvent.Response.Type.UnknownError;
        }
    }

    private AcquisitionMediaEvent.Request createRequest(final FragmentInformationHolder fragmentInfo)
            throws MalformedURLException {
        // getHostname throws on a URL that will not parse, and the fragment handler then logs the
        // error and discards the event.
        final AcquisitionMediaEvent.Request.Builder builderRequest = new AcquisitionMediaEvent.Request.Builder()
                .bitrate(fragmentInfo.getBitrate())
                .server(getHostname(fragmentInfo.getAbsoluteUrl()));

        // Init fragments and the last fragment in a stream carry no index, so isFragment stays
        // false for both.
        if (!fragmentInfo.isInitFragment() && !fragmentInfo.isLastInStream()) {
            builderRequest.fragmentIndex(fragmentInfo.getChunkIndex());
        }

        final String uri = fragmentInfo.getAbsoluteUrl();
        if (!Strings.isNullOrEmpty(uri)) {
            builderRequest.url(uri);
        }
        // A negative chunk size is skipped so that bytesExpected stays null.
        if (fragmentInfo.getDownloadChunkSize() >= 0) {
            builderRequest.bytesExpected(fragmentInfo.getDownloadChunkSize());
        }

        return builderRequest.build();
    }

    /**
     * A null or empty URL yields a request with neither a server nor a URL; Request then stores
     * the URL as an empty string.
     */
    private AcquisitionMediaEvent.Request createAdMP4Request(@Nullable final String url) {
        final AcquisitionMediaEvent.Request.Builder builderRequest = new AcquisitionMediaEvent.Request.Builder();
        try {
            if (!Strings.isNullOrEmpty(url)) {
                builderRequest.server(getHostname(url));
                builderRequest.url(url);
            }
        } catch (final MalformedURLException e) {
            // getHostname throws before url() is called, so a URL that will not parse leaves both
            // server and URL unset rather than aborting the ad event.
            DLog.exceptionf(e, "bad url syntax in createAdMP4Request");
        }
        return builderRequest.build();
    }

    /**
     * Determines what kind of exception took place when executing a download.
     *
     * @param exception exception to be mapped into a response type.
     * @return {@link AcquisitionMediaEvent.Response.Type} that matches the {@link Exception} sent in.
     *
     */
    private static AcquisitionMediaEvent.Response.Type convertDownloadServiceExceptionToResponseErrorType(final Exception exception) {

        // UnknownError is kept for any exception that matches neither branch below.
        AcquisitionMediaEvent.Response.Type responseErrorType = AcquisitionMediaEvent.Response.Type.UnknownError;

        // The 404 test runs first, so an exception that carries 404 and is also one of the network
        // types below yields FileNotFound.
        boolean hasHttpStatusCode = exception instanceof NetworkResponseException ||
                exception instanceof BoltException;

        if (hasHttpStatusCode && HttpURLConnection.HTTP_NOT_FOUND == convertDownloadServiceExceptionToResponseErrorCode(exception)) {
            return AcquisitionMediaEvent.Response.Type.FileNotFound;
        }
        // Other status codes, such as 500 from a BoltException, remain UnknownError unless the
        // exception is also one of these types.
        if (exception instanceof NetworkIOException ||
                exception instanceof NoDataConnectionException ||
                exception instanceof InvalidCDNResponseException) {
            responseErrorType = AcquisitionMediaEvent.Response.Type.NetworkTimeout;
        }

        return responseErrorType;
    }

    /**
     * Determines what exception took place when executing a download and returns its HTTP status code
     * if the exception is a {@link NetworkResponseException} or a {@link BoltException}.
     *
     * @param exception exception to be mapped into a error code.
     * @return the response code of a {@link NetworkResponseException}, the status code found in a {@link BoltException}.
     * Otherwise it returns 0.
     *
     */
    private static int convertDownloadServiceExceptionToResponseErrorCode(final Exception exception) {

        // Zero means no HTTP status could be found; it is still written to the response as the
        // code.
        int errorCode = 0;

        if (exception instanceof NetworkResponseException) {
            errorCode = ((NetworkResponseException) exception).getResponseCode();
        } else if (exception instanceof BoltException) {
            errorCode = findStatusCode((BoltException) exception);
        }

        return errorCode;
    }

    private static int findStatusCode(@Nonnull final BoltException boltException) {
        // Looks only at the direct cause, unwrapping at most one RetryLimitException. A
        // BoltException caused by a RetryLimitException caused by an HttpStatusCodeException with
        // 503 yields 503, while any deeper nesting yields 0.
        Throwable throwable = boltException.getCause();
        if (throwable instanceof RetryLimitException) {
            throwable = throwable.getCause();
        }

        if (throwable instanceof HttpStatusCodeException) {
            return ((HttpStatusCodeException) throwable).getStatusCode();
        }

        return 0;
    }

    @Nonnull
    private String getHostname(final String url) throws MalformedURLException {
        final URL urlObj = new URL(url);
        return urlObj.getHost();
    }

    @Nonnull
    private String getHostnameSafe(@Nonnull final String url) {
        try {
            return getHostname(url);
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "bad url syntax on fragmentInfo.getContentUrl.getUrl() method for %s", url);
            return "";
        }
    }

    private long getBytesProcessed(final long bytes) {
        // Zero and negative counts both become 0, so -1 becomes 0 and 512 stays 512.
        return (bytes > 0) ? bytes : 0;
    }

    /**
     * An immutable snapshot whose parts are copied once from the Builder; any part a handler never
     * set, such as Performance on error paths, stays null.
     */
    static class AcquisitionMediaEvent implements MediaEvent {
        private final Asset mAsset;
        private final Request mRequest;
        private final Response mResponse;
        private final Performance mPerformance;

        private AcquisitionMediaEvent(@Nonnull final Builder builder) {
            // The builder is null-checked before its fields are read; the asset and the other
            // parts themselves are not checked here.
            mAsset = Preconditions.checkNotNull(builder, "builder").mAsset;
            mRequest = builder.mRequest;
            mResponse = builder.mResponse;
            mPerformance = builder.mPerformance;
        }

        @Nonnull
        public Asset getAsset() {
            return mAsset;
        }

        @Nonnull
        public Request getRequest() {
            return mRequest;
        }

        @Nonnull
        public Response getResponse() {
            return mResponse;
        }

        /**
         * @return the performance of the acquisition, or {@code null} if none was recorded (e.g.
         * if acquisition failed)
         */
        @Nullable
        public Performance getPerformance() {
            return mPerformance;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Acquisition;
        }

        /**
         * Each setter replaces its earlier value, and build copies whatever is set at that moment,
         * so handlers may call the setters in any order.
         */
        private static class Builder {
            private Asset mAsset;
            private Request mRequest;
            private Response mResponse;
            private Performance mPerformance;

            Builder asset(@Nonnull final Asset.Type assetType, @Nullable final String consumptionId,
                          final boolean isCachingAsset) {
                mAsset = new Asset(assetType, consumptionId, isCachingAsset);
                return this;
            }

            Builder request(@Nonnull final Request request) {
                mRequest = Preconditions.checkNotNull(request, "request");
                return this;
            }

            /**
             * Callers pass int and long values that autobox into these wrappers; a null
             * bytesAcquired means no byte count was recorded.
             */
            Builder response(@Nonnull final Response.Type type, @Nonnull final Integer responseCode,
                             @Nullable final Long bytesAcquired, @Nonnull final ImmutableMultimap<String, String> headersFormatted) {
                mResponse = new Response(type, responseCode, bytesAcquired, headersFormatted);
                return this;
            }

            Builder performance(final long timeToFirstByte, final long timeToLastByte) {
                mPerformance = new Performance(timeToFirstByte, timeToLastByte);
                return this;
            }

            public MediaEvent build() {
                return new AcquisitionMediaEvent(this);
            }
        }

        /**
         * The outcome of one download. The type and headers are required, while the code and bytes
         * may be null, as on the content error path, which passes null bytes.
         */
        static class Response {
            private final Type mResponse;
            private final Integer mResponseCode;
            private final Long mBytesAcquired;
            @Nonnull
            private final ImmutableMultimap<String, String> mHeadersFormatted;

            private Response(@Nonnull final Type type, @Nullable final Integer responseCode, @Nullable final Long bytesAcquired,
                             @Nonnull final ImmutableMultimap<String, String> headersFormatted) {
                mResponse = Preconditions.checkNotNull(type);
                mResponseCode = responseCode;
                mBytesAcquired = bytesAcquired;
                mHeadersFormatted = Preconditions.checkNotNull(headersFormatted, "headersFormatted");
            }

            @Nonnull
            public Type getResponse() {
                return mResponse;
            }

            @Nullable
            public Integer getResponseCode() {
                return mResponseCode;
            }

            @Nullable
            public Long getBytesAcquired() {
                return mBytesAcquired;
            }

            @Nonnull
            public Map<String, Collection<String>> getHeaders() {
                // Guava's asMap groups all values under their header name, so a repeated header
                // appears once with several values.
                return mHeadersFormatted.asMap();
            }

            enum Type {
                Success,
                FileNotFound,
                NetworkTimeout,
                HostNameNotFound,
                HostLookupTimeout,
                UnknownError
            }
        }

        /**
         * Both durations are in milliseconds; a negative value fails the constructor's
         * checkArgument with IllegalArgumentException.
         */
        static class Performance {
            private final long mTimeToFirstByte;
            private final long mTimeToLastByte;

            private Performance(final long timeToFirstByte, final long timeToLastByte) {
                Preconditions.checkArgument(timeToFirstByte >= 0, "timeToFirstByte must be non negative");
                Preconditions.checkArgument(timeToLastByte >= 0, "timeToLastByte must be non negative");
                mTimeToFirstByte = timeToFirstByte;
                mTimeToLastByte = timeToLastByte;
            }

            @Nonnegative
            public long getTimeToFirstByte() {
                return mTimeToFirstByte;
            }

            @Nonnegative
            public long getTimeToLastByte() {
                return mTimeToLastByte;
            }
        }

        /**
         * The URL is never null after construction because nullToEmpty turns a missing URL into an
         * empty one; the server stays null when it was never set or its lookup failed.
         */
        static class Request {
            private final Integer mBitrate;
            /**
             * Becomes true only through fragmentIndex, so it always agrees with whether
             * mFragmentIndex is set.
             */
            private final boolean mFragment;
            private final Integer mFragmentIndex;
            private final Long mBytesExpected;
            private final String mUrl;
            private final Server mServer;

            private Request(@Nonnull final Builder builder) {
                Preconditions.checkNotNull(builder, "AcquisitionMediaEvent.Request.Builder");
                mBitrate = builder.mBitrate;
                mFragment = builder.mFragment;
                mFragmentIndex = builder.mFragmentIndex;
                mBytesExpected = builder.mBytesExpected;
                mUrl = Strings.nullToEmpty(builder.mUrl);
                mServer = builder.mServer;
            }

            @Nonnegative
            @Nullable
            public Integer getBitrate() {
                return mBitrate;
            }

            public boolean isFragment() {
                return mFragment;
            }

            @Nonnegative
            @Nullable
            public Integer getFragmentIndex() {
                return mFragmentIndex;
            }

            @Nonnegative
            @Nullable
            public Long getBytesExpected() {
                return mBytesExpected;
            }

            @Nonnull
            public Server getServer() {
                return mServer;
            }

            @Nonnull
            public String getUrl() {
                return mUrl;
            }

            private static class Builder {
                private Integer mBitrate;
                private boolean mFragment;
                private Integer mFragmentIndex;
                private Long mBytesExpected;
                private String mUrl;
                private Server mServer;

                Builder bitrate(@Nonnegative final int bitrate) {
                    Preconditions.checkArgument(bitrate >= 0, "bitrate must be non-negative");
                    mBitrate = bitrate;
                    return this;
                }

                Builder fragmentIndex(@Nonnegative final int fragmentIndex) {
                    Preconditions.checkArgument(fragmentIndex >= 0, "fragmentIndex must be non-negative");
                    mFragment = true;
                    mFragmentIndex = fragmentIndex;
                    return this;
                }

                Builder url(@Nonnull final String url) {
                    mUrl = Preconditions.checkNotNull(url, "url");
                    return this;
                }

                Builder bytesExpected(@Nonnegative final long bytesExpected) {
                    Preconditions.checkArgument(bytesExpected >= 0, "bytesExpected must be non-negative");
                    mBytesExpected = bytesExpected;
                    return this;
                }

                /**
                 * InetAddress.getByName may perform a DNS lookup on the calling handler's thread.
                 * Only the one returned address is recorded, in either the IPv4 or the IPv6 slot,
                 * and the other slot stays null.
                 */
                Builder server(@Nonnull final String hostname) {
                    try {
                        final InetAddress inetAddress = getIpAddress(hostname);

                        final String ipv4 =
                                inetAddress instanceof Inet4Address ?
                                        inetAddress.getHostAddress() : null;

                        final String ipv6 =
                                inetAddress instanceof Inet6Address ?
                                        inetAddress.getHostAddress() : null;

                        mServer = new Server(hostname, ipv4, ipv6);
                    } catch (final UnknownHostException e) {
                        // On a failed lookup mServer keeps its previous value, which is null on a
                        // new builder, and the request is still built.
                        DLog.exceptionf(e, "unable to convert a hostname into a IP address, ignoring server block");
                    }
                    return this;
                }

                private InetAddress getIpAddress(final String hostname) throws UnknownHostException {
                    return InetAddress.getByName(hostname);
                }

                Request build() {
                    return new Request(this);
                }
            }

            /**
             * With Jackson serialization, this annotation omits the empty IP field, so only the
             * matching address family appears.
             */
            @JsonInclude(JsonInclude.Include.NON_NULL)
            static class Server {
                private final String mHostname;
                private final String mIpv4;
                private final String mIpv6;

                private Server(@Nonnull final String hostname, @Nullable final String ipv4, @Nullable final String ipv6) {
                    mHostname = Preconditions.checkNotNull(hostname, "hostname");
                    mIpv4 = ipv4;
                    mIpv6 = ipv6;
                }

                @Nonnull
                public String getHostname() {
                    return mHostname;
                }

                @Nullable
                public String getIpv4() {
                    return mIpv4;
                }

                @Nullable
                public String getIpv6() {
                    return mIpv6;
                }
            }
        }

        /**
         * Caching is true only when the DRM license path passes the event's caching flag; every
         * other handler passes false.
         */
        static class Asset {
            private final Type mType;
            @Nullable
            private final String mConsumptionId;
            private final boolean mCaching;

            private Asset(@Nonnull final Type type, @Nullable final String consumptionId, final boolean isCaching) {
                mType = Preconditions.checkNotNull(type, "asset type");
                mConsumptionId = consumptionId;
                mCaching = isCaching;
            }

            @Nonnull
            public Type getType() {
                return mType;
            }

            @Nullable
            public String getConsumptionId() {
                return mConsumptionId;
            }

            public boolean isCaching() {
                return mCaching;
            }

            enum Type {
                Manifest,
                Video,
                Audio,
                TimedText,
                DRMLicense
            }
        }
    }
}
