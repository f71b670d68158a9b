/*
 * Builds the HTTP request that uploads one batch of Insights events. Each child event that has not
 * expired is parsed back from its stored body into a JSON object, and the objects are collected
 * into one JSON array that is posted as a string body. The target path is chosen from
 * InsightsConfig each time a request is built. The query parameters given at construction are
 * attached as URL parameters. The failure hook returns null, so no EventResponse is produced for a
 * failed upload.
 */
package com.amazon.avod.insights;

import com.amazon.avod.events.BatchedEventRequest;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsightsBatchedEventRequest extends BatchedEventRequest<Void> {

    private static final String PATH_BASE = "/cdp/insights/reportEvent/v1/";

    private final Map<String, String> mQueryParams;
    private final InsightsConfig mConfig;

    /**
     * Uses the shared InsightsConfig singleton; the three-argument form lets a different config be
     * supplied instead.
     */
    InsightsBatchedEventRequest(@Nonnull final EventData parentEvent,
                                @Nonnull final Map<String, String> queryParams) {
        this(parentEvent, queryParams, InsightsConfig.getInstance());
    }

    InsightsBatchedEventRequest(@Nonnull final EventData parentEvent,
                                @Nonnull final Map<String, String> queryParams,
                                @Nonnull final InsightsConfig config) {
        // Batch limits such as size, child count and age come from the given config's batched
        // settings, and the policy is keyed to EventType.INSIGHTS.
        super(parentEvent, new BatchedEventPolicy(EventType.INSIGHTS), config.getBatchedConfig());

        mQueryParams = Preconditions.checkNotNull(queryParams, "queryParams");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Nonnull
    @Override
    protected Request<Void> createRequest(@Nonnull final EventPersistance persistence) throws RequestBuildException {
        final JSONArray logsArray = new JSONArray();
        try {
            // Each stored body must be a JSON object string. One body that fails to parse aborts
            // the whole batch as a RequestBuildException instead of skipping that single event.
            for (final EventData eventData : getUnexpiredChildEvents(persistence)) {
                logsArray.put(new JSONObject(eventData.getBody()));
            }
        } catch (final JSONException e) {
            throw new RequestBuildException(e);
        }
        final MediaType mediaType = HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE;
        // Fails with IllegalStateException if the shared media type is null, before any body is
        // built.
        Preconditions.checkState(mediaType != null, "mediaTye null");
        final Request.Body body = Request.Body.create(mediaType, logsArray.toString());

        return ATVRequestBuilder.newBuilder()
                .setUrlPath(getPath())
                .setHttpMethod(Request.HttpMethod.POST)
                .setBody(body)
                .setUrlParamMap(mQueryParams)
                .addRetryableExceptions(InsightsFailureType.getRetryableExceptions())
                .setResponseHandler(Optional.of(new InsightsResponseHandler()))
                .setAuthentication(getTokenKey())
                .build();
    }

    @Nonnull
    private String getPath() {
        // Debug builds or a QA override send to the dev path. For example, with neither set the
        // path is /cdp/insights/reportEvent/v1/android.
        final String endpoint = mConfig.shouldReportToDevEndpoint() ? "android-dev" : "android";
        return new StringBuilder().append(PATH_BASE).append(endpoint).toString();
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull EventPersistance persistence,
                                               @Nonnull BoltException exception) {
        // Returning null means a failed upload yields no EventResponse from this class.
        return null;
    }
}
