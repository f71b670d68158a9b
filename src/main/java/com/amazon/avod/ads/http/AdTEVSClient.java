/*
 * Fetches a live ad tracking document from a caller-given URL and turns it into beacons.
 * getBeaconList calls getTrackingEvents, which rebuilds the URL as a GET request with extra query
 * parameters. request runs it through the ServiceClient, and ResponseParser maps the body to
 * LiveAdTracking with Jackson. LiveBeacons then keeps only events whose type is in the supported
 * set read from AdsConfig. The decorator is the one piece of state that can change after
 * construction, and it is read on each request.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.TEVSClientDecorator;
import com.amazon.avod.ads.api.livetracking.LiveAdTracking;
import com.amazon.avod.ads.api.livetracking.LiveBeacons;
import com.amazon.avod.ads.config.AdsConfig;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * AdTEVSClient class is responsible for getting the list of TEVS tracking events by parsing the tracking events in the avail within response
 */
public class AdTEVSClient {

    /**
     * Query parameter names and the fixed platform value added to every tracking request.
     */
    private static final String PLATFORM = "platform";
    private static final String ANDROID = "android";
    private static final String GPAID = "advertisingId";
    private static final String HAS_OPTED_OUT = "optOut";
    private static final String CONSUMPTION_ID = "consumptionId";

    private final ServiceClient mServiceClient;
    private final ResponseParser<LiveAdTracking> mResponseParser;
    /**
     * Read from AdsConfig once, in the constructor, and reused for every getBeaconList call.
     */
    private final Set<String> mSupportedLiveAdTrackingEvents;
    /**
     * Not final, because decorateTEVSRequest may replace it; null leaves out the advertising id,
     * opt-out and consumption id parameters.
     */
    private TEVSClientDecorator mTEVSClientDecorator;

    public AdTEVSClient(@Nonnull final ServiceClient serviceClient, @Nullable final TEVSClientDecorator tevsClientDecorator) {
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mResponseParser = new ResponseParser<>(LiveAdTracking.class);
        mTEVSClientDecorator = tevsClientDecorator;
        mSupportedLiveAdTrackingEvents = AdsConfig.getInstance().getLiveSupportedAdTrackingEvents();
    }

    public void decorateTEVSRequest(@Nullable final TEVSClientDecorator tevsClientDecorator) {
        mTEVSClientDecorator = tevsClientDecorator;
    }

    private LiveAdTracking getTrackingEvents(final String uri) throws BoltException, RequestBuildException, MalformedURLException {
        // Throws MalformedURLException for a string that is not a valid URL, before anything is
        // sent.
        URL url = new URL(uri);
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put(PLATFORM, ANDROID);

        if (mTEVSClientDecorator != null) {
            // String.valueOf sends a null id as the text null rather than leaving the parameter
            // out.
            urlMap.put(GPAID, String.valueOf(mTEVSClientDecorator.getAdvertisingId()));
            urlMap.put(HAS_OPTED_OUT, String.valueOf(mTEVSClientDecorator.getUserOptOutSetting()));
            urlMap.put(CONSUMPTION_ID, String.valueOf(mTEVSClientDecorator.getConsumptionId()));
            DLog.devf("adid = %s, UserOptOut = %b, consumptionId = %s", mTEVSClientDecorator.getAdvertisingId(),
                    mTEVSClientDecorator.getUserOptOutSetting(), mTEVSClientDecorator.getConsumptionId());
        }
        return request(ATVRequestBuilder.newBuilder()
                .setOverriddenEndpoint(url.getProtocol() + "://" + url.getHost())
                .setUrlPath(url.getPath())
                .setUrlParamString(url.getQuery())
                .setUrlParamMap(urlMap)
                .suppressAtvUrlParams()
                .setHttpMethod(Request.HttpMethod.GET)
                .setResponseParser(mResponseParser));
    }

    /**
     * Each of the three exception types is logged with its own message and rethrown unchanged. An
     * empty list comes back when the parsed tracking, its avails or its ads are null or hold no
     * supported events.
     */
    public List<Beacon> getBeaconList(@Nonnull final String url, @Nonnull final AdHttpClient httpClient)
            throws RequestBuildException, MalformedURLException, BoltException {
        try {
            DLog.devf("url = %s", url);
            return  LiveBeacons.getLiveTimeTranslatedBeacons(getTrackingEvents(url), httpClient, mSupportedLiveAdTrackingEvents);
        } catch (final RequestBuildException e) {
            DLog.exceptionf(e, "Invalid Request");
            throw e;
        } catch (final MalformedURLException e) {
            DLog.exceptionf(e, "Malformed Url");
            throw e;
        } catch (final BoltException e) {
            DLog.exceptionf(e, "Server response exception");
            throw e;
        }
    }

    /**
     * Use given builder to construct the appropriate ServiceCall and synchronously process the response; service call may be
     * filled out with minimum number of auth params and it is up to caller to provide any additional information needed by service.
     *
     */
    private <T> T request(@Nonnull final ATVRequestBuilder<T> requestBuilder) throws BoltException, RequestBuildException {
        try {
            final Request<T> request = requestBuilder.legacyBuildWithFillerAuth();
            DLog.devf("TEVSRequest=%s", request.getUrl().toString());
            final Response<T> response = mServiceClient.executeSync(request);

            // The service reports a failed call inside the Response rather than throwing, so the
            // exception is pulled out and thrown here to reach the catch in getBeaconList.
            if (response.hasException()) {
                DLog.exceptionf(response.getException(), "Response Exception");
                throw response.getException();
            }
            return response.getValue();
        } catch (RequestBuildException e) {
            DLog.exceptionf(e, "Request Builder Exception");
            throw e;
        }
    }

    /**
     * Parses the raw response bytes with the shared Jackson mapper; for LiveAdTracking, the nested
     * Avails and TrackingEvents are built through their Builder annotations, and any parse
     * exception is thrown from parse.
     */
    public static class ResponseParser<T> implements Parser<T> {

        private final Class<T> mTClass;

        public ResponseParser(@Nonnull final Class<T> clazz) {
            mTClass = Preconditions.checkNotNull(clazz);
        }

        @Override
        public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers, @Nonnull final byte[] data) throws Exception {
            return JacksonCache.OBJECT_MAPPER.readValue(data, mTClass);
        }
    }
}
