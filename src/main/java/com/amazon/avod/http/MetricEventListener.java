/*
 * Turns the HTTP client's lifecycle callbacks into metrics reported through Profiler. Each
 * callback asks the ServiceNameProvider for the request's api short name and asks the
 * EndPointExperimentManager for a metric type string derived from the request URL. It then calls
 * static helpers that usually emit two metrics: one named from the api name plus a suffix, and an
 * "-EC" twin that folds the metric type into its dimension. Failed network and parser attempts are
 * also counted by reportable exception type, and unknown host failures are handed to
 * UnknownHostErrorHandler. Completion additionally reports response size and edge cache hit or
 * miss, classified from the X-Cache and Age response headers; the listener keeps no mutable state.
 */
package com.amazon.avod.http;

import com.amazon.avod.config.UnknownHostErrorHandler;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.AivUnknownHostException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An implementation of {@link EventListener} to report various statistics to the metrics
 * framework.
 */
public class MetricEventListener extends EventListener {

    /**
     * The mechanism that allows consumers of {@link MetricEventListener} to deliver additional
     * information that will only be available in their codebase, such as the service name.
     */
    public interface ServiceNameProvider {

        /**
         * Gets the service name associated with the provided {@code request}.
         */
        String getApiShortName(@Nonnull Request<?> request);
    }

    /**
     * Joined with the attempt count to form the second dimension; for example, a successful third
     * attempt yields "SuccessAttempt-3".
     */
    private static final String SUCCESS_ATTEMPT_TYPE_PREFIX = "SuccessAttempt-";
    /**
     * Outcome labels used as the first dimension of duration metrics and as the leading part of
     * every "-EC" endpoint dimension.
     */
    private static final String SUCCESS_TYPE = "Success";
    private static final String FAILURE_ATTEMPT_TYPE_PREFIX = "FailureAttempt-";
    private static final String FAILURE_TYPE = "Failure";
    /**
     * Suffixes are appended directly to the api short name; for example, api "GetPage" gives
     * "GetPage-NetworkCall" and the endpoint twin "GetPage-NetworkCall-EC".
     */
    private static final String NETWORK_CALL_SUFFIX = "-NetworkCall";
    private static final String NETWORK_CALL_END_POINT_SUFFIX = "-NetworkCall-EC";
    private static final String RESPONSE_HANDLER_SUFFIX = "-Parser";
    private static final String RESPONSE_HANDLER_END_POINT_SUFFIX = "-Parser-EC";
    /**
     * Used for a timer metric whose value is a byte count rather than a duration.
     */
    private static final String RESPONSE_SIZE_SUFFIX = "-ResponseSizeBytes";
    private static final String RESPONSE_EXCEPTIONS_SUFFIX = "-ParserExceptions";
    private static final String RESPONSE_EXCEPTIONS_END_POINT_SUFFIX = "-ParserExceptions-EC";
    private static final String EXECUTION_SUFFIX = "-Execution";
    private static final String EXECUTION_END_POINT_SUFFIX = "-Execution-EC";
    private static final String NETWORK_EXCEPTIONS_SUFFIX = "-NetworkExceptions";
    private static final String NETWORK_EXCEPTIONS_END_POINT_SUFFIX = "-NetworkExceptions-EC";
    private static final String NETWORK_REQUEST_MADE_SUFFIX = "-RequestMade";
    private static final String NETWORK_REQUEST_MADE_END_POINT_SUFFIX = "-RequestMade-EC";
    /**
     * Maps each connection phase to the suffix that reportNetworkConnectionMetric appends to the
     * api name; built once at class load and passed through Preconditions2.checkFullKeyMapping
     * with the State enum class.
     */
    private static final ImmutableMap<NetworkConnectionEvent.State, String> NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP =
            Preconditions2.checkFullKeyMapping(NetworkConnectionEvent.State.class, ImmutableMap.of(
                    NetworkConnectionEvent.State.DNS_LOOKUP_ONLY, "-NetworkConn-DnsLookup",
                    NetworkConnectionEvent.State.CONNECTION_SETUP_ONLY, "-NetworkConn-ConnectionSetup",
                    NetworkConnectionEvent.State.REQUEST_SEND_ONLY, "-NetworkConn-RequestSend",
                    NetworkConnectionEvent.State.RESPONSE_FIRST_BYTE, "-NetworkConn-ResponseFirstByte",
                    NetworkConnectionEvent.State.RESPONSE_LAST_BYTE, "-NetworkConn-ResponseLastByte"));

    /**
     * Experiment manager singleton captured at construction; it turns a request URL into the
     * metric type string embedded in every endpoint dimension.
     */
    private final EndPointExperimentManager mEndPointExperimentManager;
    /**
     * Source of the api short name that prefixes every metric name; a null or empty result makes
     * most callbacks log a warning and report nothing.
     */
    private final ServiceNameProvider mServiceNameProvider;

    /**
     * A null provider fails here through checkNotNull, not later inside a callback.
     */
    public MetricEventListener(@Nonnull final ServiceNameProvider serviceNameProvider) {
        mEndPointExperimentManager = EndPointExperimentManager.getInstance();
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
    }
    
    /**
     * Reports the attempt duration for every network attempt, but exception counters only for
     * attempts whose state is not SUCCESS.
     */
    @Override
    public void onNetworkEvent(@Nonnull final NetworkEvent networkEvent, @Nonnull final Request<?> request) {
        final String apiName = mServiceNameProvider.getApiShortName(request);
        // No metric name can be built without an api name, so the event is dropped with a warning
        // that carries the URL.
        if (apiName == null || apiName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }
        
        //deal with http exceptions in network event
        reportNetworkCallDuration(apiName, networkEvent, mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl()));
        reportNetworkExceptions(apiName, networkEvent, mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl()));
    }

    /**
     * Reports how long one connection phase took (DNS lookup, connection setup, request send,
     * first or last response byte) as a single timer metric.
     */
    @Override
    public void onNetworkConnectionEvent(@Nonnull final NetworkConnectionEvent networkConnectionEvent,
                                        @Nonnull final Request<?> request) {
        final String apiName = mServiceNameProvider.getApiShortName(request);
        // The metric type is looked up from the same URL as in the other callbacks, so connection
        // metrics share their endpoint labels.
        final String metricType = mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl());
        reportNetworkConnectionMetric(apiName, networkConnectionEvent, metricType);
    }

    /**
     * Counts each execution when it starts, before any attempt outcome is known.
     */
    @Override
    public void onExecutionStart(@Nonnull final Request<?> request) {
        final String apiName = mServiceNameProvider.getApiShortName(request);
        if (apiName == null || apiName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }

        //report request made metric
        reportRequestMade(apiName, mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl()));
    }

    /**
     * The metric type is looked up once here and shared by both helpers, so the parser duration
     * and parser exception metrics carry the same endpoint label.
     */
    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent responseHandlerEvent,
            @Nonnull final Request<?> request) {
        final String apiName = mServiceNameProvider.getApiShortName(request);
        if (apiName == null || apiName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }
        
        //deal with response handler exceptions in response handler event
        final String metricType = mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl());
        reportResponseDuration(apiName, responseHandlerEvent, metricType);
        reportResponseExceptions(apiName, responseHandlerEvent, metricType);    
    }

    /**
     * Reports three independent things in order: total execution time, response size and edge
     * cache classification; an early return inside the edge cache helper does not affect the first
     * two.
     */
    @Override
    public void onExecutionCompleteEvent(@Nonnull final ExecutionCompleteEvent executionCompleteEvent,
            @Nonnull final Request<?> request) {
        final String apiName = mServiceNameProvider.getApiShortName(request);
        if (apiName == null || apiName.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }
        
        //report execution metric
        reportExecutionDuration(apiName, executionCompleteEvent, mEndPointExperimentManager.getEndPointMetricTypeForUrl(request.getUrl()));
        
        //report response size
        reportResponseSize(apiName, executionCompleteEvent);

        //report edge cache statistics
        reportEdgeCacheStatistics(apiName, executionCompleteEvent);
    }

    /**
     * Any state other than SUCCESS is labelled Failure. For example, a successful third attempt of
     * "GetPage" taking 120 ms reports "GetPage-NetworkCall" with dimensions [Success,
     * SuccessAttempt-3] and "GetPage-NetworkCall-EC" with [Success-<metricType>], both at 120.
     */
    private static void reportNetworkCallDuration(@Nonnull final String apiName, @Nonnull final NetworkEvent networkEvent,
                                                  @Nonnull final String metricType) {
        final String metricName = String.format("%s%s", apiName, NETWORK_CALL_SUFFIX);
        final String type = networkEvent.getState() == NetworkEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final String subType = networkEvent.getState() == NetworkEvent.State.SUCCESS ? SUCCESS_ATTEMPT_TYPE_PREFIX : FAILURE_ATTEMPT_TYPE_PREFIX;
        final ImmutableList<String> dimensions = ImmutableList.of(type, subType + Integer.toString(networkEvent.getAttemptCount()));
        final long attemptDurationMillis = networkEvent.getAttemptDurationMillis();
        final DurationMetric metric = new DurationMetric(metricName, dimensions, attemptDurationMillis);
        Profiler.reportTimerMetric(metric);
        
        // Report API call duration metric with endpoint as extra dimension
        final String endPointMetricName = String.format("%s%s", apiName, NETWORK_CALL_END_POINT_SUFFIX);
        // The endpoint variant drops the attempt number and keeps only outcome plus metric type,
        // which limits the number of dimension combinations.
        final String endPointDimension = String.format("%s-%s", type, metricType);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(endPointDimension);
        final DurationMetric endpointMetric = new DurationMetric(endPointMetricName, endPointMetricDimensions, attemptDurationMillis);
        Profiler.reportTimerMetric(endpointMetric);
    }

    /**
     * Reports an attempt to make a request, once as a plain counter and once with the
     * endpoint as dimension.
     */
    private static void reportRequestMade(@Nonnull final String apiName, @Nonnull final String metricType) {
        //report request made metric
        final String metricName = String.format("%s%s", apiName, NETWORK_REQUEST_MADE_SUFFIX);
        final SimpleCounterMetric metric = new SimpleCounterMetric(metricName);
        Profiler.reportCounterMetric(metric);
        
        //report request made metric with endpoint as dimension
        final String endPointMetricName = String.format("%s%s", apiName, NETWORK_REQUEST_MADE_END_POINT_SUFFIX);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(metricType);
        final SimpleCounterMetric endpointMetric = new SimpleCounterMetric(endPointMetricName, endPointMetricDimensions);
        Profiler.reportCounterMetric(endpointMetric);
    }
    
    /**
     * Reports network exceptions that occur while making a request, counted by the
     * reportable exception type.
     */
    private static void reportNetworkExceptions(@Nonnull final String apiName, @Nonnull final NetworkEvent networkEvent,
            @Nonnull final String metricType) {
        // A successful attempt has no failure to count, so no counter is emitted.
        if (networkEvent.getState() == NetworkEvent.State.SUCCESS) {
            return;
        }
        
        final String metricName = String.format("%s%s", apiName, NETWORK_EXCEPTIONS_SUFFIX);
        final Exception exception = networkEvent.getException();
        // The same reportable dimension string feeds both counters, so the plain and endpoint
        // exception counts break down identically.
        final String dimensionName = ErrorCodeUtils.extractReportableMetric(exception);
        
        final SimpleCounterMetric metric = new SimpleCounterMetric(metricName, ImmutableList.of(dimensionName));
        Profiler.reportCounterMetric(metric);
        
        final String endPointMetricName = String.format("%s%s", apiName, NETWORK_EXCEPTIONS_END_POINT_SUFFIX);
        // For example, exception dimension "E" with metric type "T" becomes the single dimension
        // "E-T".
        final String endPointDimension = String.format("%s-%s", dimensionName, metricType);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(endPointDimension);
        final SimpleCounterMetric endpointMetric = new SimpleCounterMetric(endPointMetricName, endPointMetricDimensions);
        Profiler.reportCounterMetric(endpointMetric);
        
        // Pass unknown host failures on to the unknown host handler
        if (exception instanceof AivUnknownHostException) {
            UnknownHostErrorHandler.getInstance().reportUnknownHostException((AivUnknownHostException) exception);
        }
    }
    

    //**** onResponseHandlerEvent Related Metrics **** 
    private static void reportResponseDuration(@Nonnull final String apiName, @Nonnull final ResponseHandlerEvent responseHandlerEvent,
            @Nonnull final String metricType) {
        // Mirrors reportNetworkCallDuration, but times the parser stage per attempt, using the
        // "-Parser" and "-Parser-EC" names.
        final String metricName = String.format("%s%s", apiName, RESPONSE_HANDLER_SUFFIX);
        final String type = responseHandlerEvent.getState() == ResponseHandlerEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final String subType = responseHandlerEvent.getState() == ResponseHandlerEvent.State.SUCCESS ? SUCCESS_ATTEMPT_TYPE_PREFIX :
            FAILURE_ATTEMPT_TYPE_PREFIX;
        final ImmutableList<String> dimensions = ImmutableList.of(type, subType + Integer.toString(responseHandlerEvent.getAttemptCount()));
        final long attemptDurationMillis = responseHandlerEvent.getAttemptDurationMillis();
        final DurationMetric metric = new DurationMetric(metricName, dimensions, attemptDurationMillis);
        Profiler.reportTimerMetric(metric);
        
        final String endPointMetricName = String.format("%s%s", apiName, RESPONSE_HANDLER_END_POINT_SUFFIX);
        final String endPointDimension = String.format("%s-%s", type, metricType);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(endPointDimension);
        final DurationMetric endpointMetric = new DurationMetric(endPointMetricName, endPointMetricDimensions, attemptDurationMillis);
        Profiler.reportTimerMetric(endpointMetric);
    }

    private static void reportResponseExceptions(@Nonnull final String apiName, @Nonnull final ResponseHandlerEvent responseHandlerEvent,
            @Nonnull final String metricType) {
        // Only a non-success parser outcome is counted as an exception.
        if (responseHandlerEvent.getState() == ResponseHandlerEvent.State.SUCCESS) {
            return;
        }
        
        final String responseExceptionsName = String.format("%s%s", apiName, RESPONSE_EXCEPTIONS_SUFFIX);
        final String exceptionDimension = ErrorCodeUtils.extractReportableMetric(responseHandlerEvent.getException());
        final SimpleCounterMetric responseExceptionMetric = new SimpleCounterMetric(responseExceptionsName, ImmutableList.of(exceptionDimension));
        Profiler.reportCounterMetric(responseExceptionMetric);
        
        final String responseExceptionsEndPointName = String.format("%s%s", apiName, RESPONSE_EXCEPTIONS_END_POINT_SUFFIX);
        final String endPointExceptionDimension = String.format("%s-%s", exceptionDimension, metricType);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(endPointExceptionDimension);
        final SimpleCounterMetric endpointMetric = new SimpleCounterMetric(responseExceptionsEndPointName, endPointMetricDimensions);
        Profiler.reportCounterMetric(endpointMetric);
    }

    //**** onExecutionComplete Related Metrics ****
    private static void reportExecutionDuration(@Nonnull final String apiName, @Nonnull final ExecutionCompleteEvent executionCompleteEvent,
            @Nonnull final String metricType) {
        // The dimension holds only the outcome, with no attempt count, and the value is the
        // execution duration from the completion event.
        final String metricName = String.format("%s%s", apiName, EXECUTION_SUFFIX);
        final String type = executionCompleteEvent.getState() == ExecutionCompleteEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final ImmutableList<String> dimensions = ImmutableList.of(type);
        final long executionTotalDuration = executionCompleteEvent.getExecutionDurationMillis();
        final DurationMetric metric = new DurationMetric(metricName, dimensions, executionTotalDuration);
        Profiler.reportTimerMetric(metric);
        
        // Report API call duration metric with endpoint as extra dimension
        final String endPointMetricName = String.format("%s%s", apiName, EXECUTION_END_POINT_SUFFIX);
        final String endPointDimension = String.format("%s-%s", type, metricType);
        final ImmutableList<String> endPointMetricDimensions = ImmutableList.of(endPointDimension);
        final DurationMetric endpointMetric = new DurationMetric(endPointMetricName, endPointMetricDimensions, executionTotalDuration);
        Profiler.reportTimerMetric(endpointMetric);
    }

    /**
     * Reuses DurationMetric to carry bytes processed; for example, a 2048-byte successful download
     * reports "GetPage-ResponseSizeBytes" with dimension [Success] and value 2048.
     */
    private static void reportResponseSize(@Nonnull final String apiName, @Nonnull final ExecutionCompleteEvent executionCompleteEvent) {
        //report response size for reporting
        final String responseSizeName = String.format("%s%s", apiName, RESPONSE_SIZE_SUFFIX);
        final String responseResult = executionCompleteEvent.getState() == ExecutionCompleteEvent.State.SUCCESS ? SUCCESS_TYPE : FAILURE_TYPE;
        final DurationMetric responseSizeMetric = new DurationMetric(responseSizeName, ImmutableList.of(responseResult),
                executionCompleteEvent.getDownloadStatistics().getBytesProcessed());
        Profiler.reportTimerMetric(responseSizeMetric);
    }

    /**
     * Reports statistics about CloudFront edge caching efficiency (i.e. ensure we're not missing
     * hitting the edge cache as often as we should)
     */
    private static void reportEdgeCacheStatistics(@Nullable final String apiName,
                                                  @Nonnull final ExecutionCompleteEvent executionCompleteEvent) {
        // When no header map was recorded, neither the cache metric nor the age metric is
        // reported.
        Map<String, List<String>> responseHeaders = executionCompleteEvent.getDownloadStatistics().getUnformattedHeaders();

        if (responseHeaders == null) {
            return;
        }

        List<String> xCacheHeaderValues = responseHeaders.get("X-Cache");
        List<String> ageHeaderValues = responseHeaders.get("Age");

        // These defaults survive when X-Cache has a value that neither mentions cloudfront nor
        // contains hit or miss.
        String origin = "Other";
        String hitOrMiss = "Unknown";

        // A missing, empty or null X-Cache value is treated as no cache origin and counted as a
        // miss.
        if (xCacheHeaderValues == null || xCacheHeaderValues.isEmpty() || xCacheHeaderValues.get(0) == null) {
            origin = "None";
            hitOrMiss = "Miss";
        } else {
            //Note: Only the first value is used if multiple values are provided.
            //Note: We want this to be case-insensitive, given CloudFront capitalizes "Hit from cloudfront"
            final String xCacheValue = xCacheHeaderValues.get(0).toLowerCase(Locale.US);

            // For example, "RefreshHit from cloudfront" lowercases to "refreshhit from
            // cloudfront". It does not start with "hit" or "miss", so it reaches the "refreshhit"
            // branch and is labelled CloudFront / RefreshHit.
            if (xCacheValue.contains("cloudfront")) {
                //Header comes from CloudFront, so we want to log the specific value
                origin = "CloudFront";

                if (xCacheValue.startsWith("hit")) {
                    hitOrMiss = "Hit";
                } else if (xCacheValue.startsWith("miss")) {
                    hitOrMiss = "Miss";
                } else if (xCacheValue.startsWith("refreshhit")) {
                    hitOrMiss = "RefreshHit";
                } else if (xCacheValue.startsWith("error")) {
                    hitOrMiss = "Error";
                }
                //Note: Other values fall into "Unknown"
            } else if (xCacheValue.contains("hit")) {
                hitOrMiss = "Hit";
            } else if (xCacheValue.contains("miss")) {
                hitOrMiss = "Miss";
            }
            //Note: All other unknown values just fall into "Unknown" to keep the number of dimensions down
        }

        // The origin goes into the name and the classification into the dimension; for example,
        // "GetPage-EdgeCache-CloudFront" with [Hit, Metric] and the execution duration as value.
        final String cacheMetricName = String.format(Locale.US, "%s-EdgeCache-%s", apiName, origin);
        final ImmutableList<String> cacheMetricDimensions = ImmutableList.of(hitOrMiss, "Metric");
        final DurationMetric cacheMetric = new DurationMetric(cacheMetricName, cacheMetricDimensions,
                                                              executionCompleteEvent.getExecutionDurationMillis());
        Profiler.reportTimerMetric(cacheMetric);

        // The Age metric is optional and is reported only when the first Age value is present.
        if (ageHeaderValues != null && !ageHeaderValues.isEmpty() && ageHeaderValues.get(0) != null) {
            int ageInSeconds;

            try {
                // A non-integer value such as "12.5" logs a warning and returns; the cache metric
                // above has already been reported, so only the age metric is lost.
                ageInSeconds = Integer.parseInt(ageHeaderValues.get(0));
            } catch (NumberFormatException e) {
                DLog.warnf("Received malformed age header for %s request: %s", apiName, ageHeaderValues.get(0));
                return;
            }

            // The age metric has no dimensions, and its value is the parsed header in seconds, not
            // milliseconds.
            final String ageMetricName = String.format("%s-EdgeCache-%s-Age", apiName, origin);
            final DurationMetric ageMetric = new DurationMetric(ageMetricName, ageInSeconds);
            Profiler.reportTimerMetric(ageMetric);
        }
    }

    private void reportNetworkConnectionMetric(@Nonnull final String apiName,
                                               @Nonnull final NetworkConnectionEvent networkConnectionEvent,
                                               @Nonnull final String metricType) {
        // For example, state DNS_LOOKUP_ONLY for api "GetPage" gives
        // "GetPage-NetworkConn-DnsLookup" with dimensions [Metric, metricType] and the attempt
        // duration as value.
        String suffix = NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP.get(networkConnectionEvent.getState());
        String metricName = apiName + suffix;
        DurationMetric metric = new DurationMetric(metricName,
                ImmutableList.of("Metric", metricType),
                networkConnectionEvent.getAttemptDurationMillis());
        Profiler.reportTimerMetric(metric);
    }
}
