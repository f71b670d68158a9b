package com.amazon.avod.http;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.core.MissingCustomerException;
import com.amazon.avod.debug.EchoHeadersPersistence;
import com.amazon.avod.http.internal.ATVHttpLogger;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.location.LocationCoordinator;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.service.StandardOAuthHttpInterceptor;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazonaws.util.StringUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A builder for creating HTTP requests to the ATV webservice.
 *
 * @param <T> The type of the parsed response
 */
public class ATVRequestBuilder<T> {
    public static final String APPLICATION_JSON_HEADER_VALUE = "application/json";
    private static final String VERSION_PARAM = "version";
    private static final Set<Class<? extends Exception>> NETWORK_RETRY_SET = new HashSet<>();
    private static final String X_REQUEST_PRIORITY_HEADER = "x-request-priority";
    private static final String DISCOVERY_REQUEST_PRIORITY_PARAM_KEY = "priorityLevel";
    private static final String SWIFT_PRIORITY_LEVEL_PARAM_KEY = "swiftPriorityLevel";

    static {
        NETWORK_RETRY_SET.addAll(Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
        // A missing auth token is retried like the network failures.
        NETWORK_RETRY_SET.add(MissingAuthTokenException.class);
    }

    /**
     * This guards the lazy initialization of sDefaultUserAgent.
     */
    private static final Object USER_AGENT_LOCK = new Object();

    /**
      * A {@link Map} of constant mappings from  {@link com.amazon.avod.http.RequestPriority} enums to
      * associated response-priority query parameters for TPS Swift API.
      */
    private static final ImmutableMap<RequestPriority, String> REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL =
            Preconditions2.checkFullKeyMapping(RequestPriority.class,
            ImmutableMap.<RequestPriority, String>builder()
                    .put(RequestPriority.BACKGROUND, RequestPriority.BACKGROUND.getPriorityString().toLowerCase(Locale.US))
                    .put(RequestPriority.CRITICAL, RequestPriority.CRITICAL.getPriorityString().toLowerCase(Locale.US))
                    .put(RequestPriority.NOTIFICATION, RequestPriority.BACKGROUND.getPriorityString().toLowerCase(Locale.US))
                    .build());

    private static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER = new MetricEventListener.ServiceNameProvider() {
        private final Pattern mRemoteTransformApiNamePattern
                = Pattern.compile("//(.*/)?getDataByTransform/v1/([^?]+)/?\\?");
        private final Pattern mApiNamePattern = Pattern.compile("//(.*/)?([^/]+/[^/]+)/?\\?");
        @Override
        public @Nullable String getApiShortName(@Nonnull Request<?> request) {
            final String url = request.getUrl().toString();

            // This is tried first. For ".../getDataByTransform/v1/a/b.js?x", the name is "a/b.js",
            // with no method prefix.
            final Matcher remoteTransformMatcher = mRemoteTransformApiNamePattern.matcher(url);
            if (remoteTransformMatcher.find()) {
                return remoteTransformMatcher.group(2);
            }

            final Matcher classicApiMatcher = mApiNamePattern.matcher(url);
            if (classicApiMatcher.find()) {
                return request.getMethod() == Request.HttpMethod.GET ? classicApiMatcher.group(2) : Joiner.on('-').join(request.getMethod().name(), classicApiMatcher.group(2));
            } else {
                return null;
            }
        }
    };

    /**
     * This is a per-instance copy, so addRetryableExceptions never changes the static set shared
     * by other builders.
     */
    private final Set<Class<? extends Exception>> mRetryableExceptions = new HashSet<>(NETWORK_RETRY_SET);

    private final HttpRequestBuilder<T> mHttpRequestBuilder;
    private final DeviceIdentity mDeviceProperties;
    private final AndroidIdentity mIdentity;
    private final TokenCache mBearerTokenCache;
    private final HttpClientConfig mHttpClientConfig;
    private final ServiceDebugConfig mServiceDebugConfig;
    private final SessionManager mSessionManager;
    private final MetricEventListener.ServiceNameProvider mServiceNameProvider;
    private final MetricsDebugger mMetricsDebugger;
    private final AndroidLocalization mLocalization;
    private final LocalizationConfig mLocalizationConfig;
    private final LocationCoordinator mLocationCoordinator;
    private final HttpInterceptor mCustomHttpInterceptor;

    private boolean mSupportsEdgeCaching = false;
    private String mUrlPath;
    private final Map<String, String> mUrlParamMap = new HashMap<>();
    private final Map<String, Optional<String>> mHeaders = new HashMap<>();
    private HttpInterceptor mAuthInterceptor;
    private String mTerminatorId = null;
    private Optional<String> mOverriddenEndpoint = Optional.absent();
    private boolean mShouldSuppressAcceptLanguageHeader = false;
    private TokenKey mTokenKey;
    // If false, no retries will be applied regardless of other retry-related settings.
    private boolean mShouldRetry = true;
    private EventListener mWrongRegionHandler;
    private boolean mShouldSuppressAtvUrlParams = false;
    private EventListener mRemoteProfileRemovalHandler;

    /**
     * Package level constructor. Instances of this class should be created by calling
     * {@link #newBuilder()}.
     */
    ATVRequestBuilder(@Nonnull final HttpRequestBuilder httpRequestBuilder,
                      @Nonnull final DeviceIdentity deviceProperties,
                      @Nonnull final AndroidIdentity identity,
                      @Nonnull final TokenCache bearerTokenCache,
                      @Nonnull final HttpClientConfig config,
                      @Nonnull final ServiceDebugConfig debugConfig,
                      @Nonnull final SessionManager sessionManager,
                      @Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider,
                      @Nonnull final MetricsDebugger metricsDebugger,
                      @Nonnull final AndroidLocalization localization,
                      @Nonnull final LocalizationConfig localizationConfig,
                      @Nonnull final LocationCoordinator locationCoordinator) {
        this(httpRequestBuilder, deviceProperties, identity, bearerTokenCache, config, debugConfig, sessionManager,
                serviceNameProvider, metricsDebugger, localization, localizationConfig, locationCoordinator, null);
    }

    /**
     * Package level constructor. Instances of this class should be created by calling
     * {@link #newBuilder()}.
     */
    ATVRequestBuilder(@Nonnull final HttpRequestBuilder httpRequestBuilder,
                      @Nonnull final DeviceIdentity deviceProperties,
                      @Nonnull final AndroidIdentity identity,
                      @Nonnull final TokenCache bearerTokenCache,
                      @Nonnull final HttpClientConfig config,
                      @Nonnull final ServiceDebugConfig debugConfig,
                      @Nonnull final SessionManager sessionManager,
                      @Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider,
                      @Nonnull final MetricsDebugger metricsDebugger,
                      @Nonnull final AndroidLocalization localization,
                      @Nonnull final LocalizationConfig localizationConfig,
                      @Nonnull final LocationCoordinator locationCoordinator,
                      @Nullable final HttpInterceptor customHttpInterceptor) {
        mHttpRequestBuilder = Preconditions.checkNotNull(httpRequestBuilder, "httpRequestBuilder");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mBearerTokenCache = Preconditions.checkNotNull(bearerTokenCache, "bearerTokenCache");
        mHttpClientConfig = Preconditions.checkNotNull(config, "config");
        mServiceDebugConfig = Preconditions.checkNotNull(debugConfig, "debugConfig");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
        mMetricsDebugger = Preconditions.checkNotNull(metricsDebugger, "metricsDebugger");
        mLocalization = Preconditions.checkNotNull(localization, "localization");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mLocationCoordinator = Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
        // Null means the auth interceptor chosen in build is used.
        mCustomHttpInterceptor = customHttpInterceptor;
    }

    /**
     * Creates a new instance of ATVRequestBuilder.
     *
     * <p>This should be used for ATV service requests.
     *
     * @param <T> The type of the parsed response
     */
    public static <T> ATVRequestBuilder<T> newBuilder() {
        // This blocks until the shared components finish initializing.
        return ATVRequestBuilder.newBuilder(ServiceClientSharedComponents.getInstance());
    }

    /**
     * Creates a new instance of ATVRequestBuilder.
     *
     * <p>This should be used for requests made to the Library TPS service.
     *
     * @param <T> the type of the parsed response
     * @param overrideServiceNameProvider a {@link MetricEventListener.ServiceNameProvider} to
     *            override the default.
     * @return the request builder
     */
    @Deprecated
    public static <T> ATVRequestBuilder<T> newLibraryTpsRequestBuilder(
            final MetricEventListener.ServiceNameProvider overrideServiceNameProvider) {
        return ATVRequestBuilder.newOverrideMetricNameBuilder(ServiceClientSharedComponents.getInstance(),
                overrideServiceNameProvider);
    }

    /**
     * Creates a new instance of ATVRequestBuilder.
     *
     * @param <T> The type of the parsed response
     * @param sharedComponents An instance of {@link ServiceClientSharedComponents}
     */
    static <T> ATVRequestBuilder<T> newBuilder(final ServiceClientSharedComponents sharedComponents) {
        sharedComponents.waitForInitializationUninterruptibly();
        return new ATVRequestBuilder<>(HttpRequestBuilder.<T>newBuilder(),
                sharedComponents.getDeviceProperties(),
                sharedComponents.getIdentity(),
                sharedComponents.getTokenCache(),
                sharedComponents.getHttpClientConfig(),
                ServiceDebugConfig.getInstance(),
                sharedComponents.getSessionManager(),
                URL_SERVICE_NAME_PROVIDER,
                MetricsDebugger.getInstance(),
                sharedComponents.getLocalization(),
                LocalizationConfig.getInstance(),
                LocationCoordinator.getInstance(),
                sharedComponents.getCustomHttpInterceptor());
    }

    /**
     * Creates a new instance of ATVRequestBuilder, overriding the
     * calculation for the service name used in metric event names.
     *
     * @param <T> the type of the parsed response
     * @param sharedComponents an instance of {@link ServiceClientSharedComponents}
     * @param overrideServiceNameProvider a {@link MetricEventListener.ServiceNameProvider} to
     *            override the default.
     * @return the request builder
     */
    @Deprecated
    static <T> ATVRequestBuilder<T> newOverrideMetricNameBuilder(
            final ServiceClientSharedComponents sharedComponents,
            final MetricEventListener.ServiceNameProvider overrideServiceNameProvider) {

        // Unlike newBuilder, this throws IllegalStateException instead of waiting for
        // initialization.
        Preconditions.checkState(sharedComponents.isInitialized(), "SharedComponents not initialized");
        Preconditions.checkNotNull(overrideServiceNameProvider, "overrideServiceNameProvider");

        return new ATVRequestBuilder<>(HttpRequestBuilder.<T>newBuilder(),
                sharedComponents.getDeviceProperties(),
                sharedComponents.getIdentity(),
                sharedComponents.getTokenCache(),
                sharedComponents.getHttpClientConfig(),
                ServiceDebugConfig.getInstance(),
                sharedComponents.getSessionManager(),
                overrideServiceNameProvider,
                MetricsDebugger.getInstance(),
                sharedComponents.getLocalization(),
                LocalizationConfig.getInstance(),
                LocationCoordinator.getInstance(),
                sharedComponents.getCustomHttpInterceptor());
    }

    /**
     * Sets the HTTP method to use for the request.
     *
     * @param httpMethod the HTTP method
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setHttpMethod(@Nonnull final Request.HttpMethod httpMethod) {
        mHttpRequestBuilder.setHttpMethod(httpMethod);
        return this;
    }

    /**
     * Sets the URL path to build the request URL with.
     *
     * @param urlPath The URL path to build the request URL with
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlPath(@Nonnull final String urlPath) {
        mUrlPath = Preconditions.checkNotNull(urlPath, "urlPath");
        return this;
    }

    /**
     * Adds the the given String mapping from parameter name to value for the
     * request URL.
     *
     * @param urlParamMap Map from query parameter names to values that will be appended to the URL
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlParamMap(@Nonnull final Map<String, String> urlParamMap) {
        Preconditions.checkNotNull(urlParamMap, "urlParamMap");
        // Entries are merged, and later keys replace earlier ones.
        mUrlParamMap.putAll(urlParamMap);
        return this;
    }

    /**
     * Sets a preformatted param string for the request URL.
     *
     * @param urlParamString String of query parameters that will be appended to the request URL
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlParamString(@Nullable final String urlParamString) {
        mHttpRequestBuilder.setUrlParamString(urlParamString);
        return this;
    }

    /**
     * Sets the request body to use for the request.
     *
     * @param body the request body
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setBody(@Nullable final Request.Body body) {
        mHttpRequestBuilder.setBody(body);
        return this;
    }

    /**
     * Sets the request priority.
     * @param priority The new request priority
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setRequestPriority(@Nonnull final RequestPriority priority) {
        Preconditions.checkNotNull(priority, "priority");
        // A later setHeaders or setUrlParamMap using the same keys replaces these priority values,
        // because the last write wins.
        mHeaders.put(X_REQUEST_PRIORITY_HEADER, Optional.of(priority.getPriorityString()));
        DiscoveryRequestPriority discoveryPriority = DiscoveryRequestPriority.DISCOVERY_UNSPECIFIED;
        if (priority == RequestPriority.CRITICAL) {
            discoveryPriority = DiscoveryRequestPriority.DISCOVERY_FOREGROUND;
        } else if (priority == RequestPriority.BACKGROUND) {
            discoveryPriority = DiscoveryRequestPriority.DISCOVERY_BACKGROUND;
        }

        mUrlParamMap.put(DISCOVERY_REQUEST_PRIORITY_PARAM_KEY, discoveryPriority.getPriorityString());
        // NOTIFICATION is sent with BACKGROUND's swift level. The discovery level for NOTIFICATION
        // stays DISCOVERY_UNSPECIFIED.
        mUrlParamMap.put(SWIFT_PRIORITY_LEVEL_PARAM_KEY, REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL.get(priority));
        return this;
    }

    /**
     * Sets the headers for the request.
     *
     * @param headers Map of header names to values that will be included in the request
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setHeaders(
            @Nonnull final Map<String, Optional<String>> headers) {
        Preconditions.checkNotNull(headers, "headers");
        mHeaders.putAll(headers);
        return this;
    }

    /**
     * Sets the response parser that will parse the body of the response.
     *
     * @param responseParser the response parser to be used
     * @return this
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public <R> ATVRequestBuilder<R> setResponseParser(@Nonnull final Parser<R> responseParser) {
        Preconditions.checkNotNull(responseParser, "parser");
        // The parser fixes the type the built request gives, so callers may chain from newBuilder().
        final ATVRequestBuilder<R> builder = (ATVRequestBuilder<R>) (ATVRequestBuilder<?>) this;
        builder.mHttpRequestBuilder.setResponseParser(responseParser);
        return builder;
    }

    /**
     * Sets the response handler that will parse the response.
     *
     * @param responseHandler The response handler to use for the given response
     * @return this
     */
    @Nonnull
    @SuppressWarnings("unchecked")
    public <R> ATVRequestBuilder<R> setResponseHandler(
            @Nonnull final Optional<HttpResponse.Handler<R>> responseHandler) {
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        // Like setResponseParser, the handler fixes the type the built request gives.
        final ATVRequestBuilder<R> builder = (ATVRequestBuilder<R>) (ATVRequestBuilder<?>) this;
        builder.mHttpRequestBuilder.setResponseHandler(responseHandler);
        return builder;
    }

    /**
     * Set the AuthenticationKey to be used for the request.
     *
     * @param authKey OAuth authorization
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setAuthentication(@Nullable final TokenKey authKey) {
        this.mTokenKey = authKey;
        // Even a null key installs an interceptor with an absent key, which satisfies the
        // explicit-auth check in build.
        mAuthInterceptor = new StandardOAuthHttpInterceptor(mBearerTokenCache, Optional.fromNullable(authKey));
        return this;
    }

    /**
     * Notifies the builder that the request will be able to be edge cached, and to use the
     * applicable HTTP headers and URL parameters.
     *
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> supportsEdgeCaching() {
        this.mSupportsEdgeCaching = true;
        return this;
    }

    /**
     * Sets the terminator service ID used to build the request URL.
     *
     * @param terminatorId The terminator ID
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setTerminatorId(@Nullable final String terminatorId) {
        mTerminatorId = terminatorId;
        return this;
    }

    /**
     * Use a custom request endpoint that's independent of any config override mechanisms. If set,
     * this will always override behavior from {@link #setTerminatorId}.
     *
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> setOverriddenEndpoint(@Nullable final String overriddenEndpoint) {
        mOverriddenEndpoint = Optional.fromNullable(overriddenEndpoint);
        return this;
    }

    /**
     * Sends the request with an absent Accept-Language header.
     *
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> suppressAcceptLanguageHeader() {
        mShouldSuppressAcceptLanguageHeader = true;
        return this;
    }

    /**
     * Disables ATV-specific URL parameters being added to request.
     *
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> suppressAtvUrlParams() {
        mShouldSuppressAtvUrlParams = true;
        return this;
    }

    /**
     * Disables retries for this request.
     *
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> withNoRetryPolicy() {
        mShouldRetry = false;
        return this;
    }

    /**
     * Adds a set of exceptions that will be used to determine whether or not a given request should
     * be retried.
     *
     * @param newRetryableExceptions A new set of exceptions that may signal this request is retryable
     * @return this
     */
    @Nonnull
    public ATVRequestBuilder<T> addRetryableExceptions(
            @Nonnull final Collection<Class<? extends Exception>> newRetryableExceptions) {
        Preconditions.checkNotNull(newRetryableExceptions, "retryableExceptions");
        mRetryableExceptions.addAll(newRetryableExceptions);
        return this;
    }

    /**
     * Build with defaults for auth and region retries.
     */
    @Deprecated
    public Request<T> legacyBuildWithFillerAuth() throws RequestBuildException {
        // Filler auth is installed only when setAuthentication was never called. The interceptor
        // and both handlers share one future, which the interceptor completes when the request
        // executes.
        if (mAuthInterceptor == null) {
            // We don't know which token is valid, so get the user from Identity
            final SettableFuture<TokenKey> tokenKey = SettableFuture.create();
            mAuthInterceptor = new RetrieveCurrentUserInterceptor(tokenKey);
            mWrongRegionHandler = new WrongRegionHandler(tokenKey);
            mRemoteProfileRemovalHandler = new RemoteProfileRemovalHandler(tokenKey);
        }

        return build();
    }

    @Nonnull
    public Request<T> build() throws RequestBuildException {
        // Construct the ATV URL parameters (e.g. what device, firmware, display properties, etc.)
        if (!mShouldSuppressAtvUrlParams) {
            appendAtvUrlParams(mSupportsEdgeCaching);
        }

        // build writes into the caller's maps. format, deviceTypeID, the other ATV params and
        // User-Agent replace values set earlier under the same keys. Accept and version are filled
        // only when missing.
        appendAtvHeaders(mSupportsEdgeCaching);

        // This must run before the headers are handed over at setHeaders below, because the
        // debug-override branch adds echo headers into mHeaders. The host header likewise depends
        // on the final URL.
        final Uri requestUrl = getPartnerServiceUrl(mSupportsEdgeCaching);
        mHttpRequestBuilder.setUri(requestUrl);
        appendHostHeader(requestUrl.getHost());

        final EventListener wrongRegionHandler;
        final EventListener remoteProfileRemovalHandler;
        final HttpInterceptor requestInterceptor;
        // On edge-cached requests, any auth or custom interceptor that was set is ignored.
        if (mSupportsEdgeCaching) {
            // Edge-cached requests carry no auth and no region or profile handling.
            wrongRegionHandler = EventListener.NO_OP_LISTENER;
            remoteProfileRemovalHandler = EventListener.NO_OP_LISTENER;
            requestInterceptor = null;
        } else {
            // Requests that are not edge-cached must have an explicit auth method.
            Preconditions.checkState(mAuthInterceptor != null,
                    "Authentication method must be explicitly set for requests that are not edge-cached.");
            if (mCustomHttpInterceptor != null) {
                /*
                 * A custom http interceptor replaces the default OAuth interceptor; authorization
                 * is then its responsibility.
                 */
                requestInterceptor = mCustomHttpInterceptor;
            } else {
                requestInterceptor = mAuthInterceptor;
            }
            // Outside the legacy path, the handlers get an already-completed future holding
            // mTokenKey, which is null after setAuthentication(null).
            wrongRegionHandler = getWrongRegionHandler();
            remoteProfileRemovalHandler = getRemoteProfileRemovalHandler();
        }
        mHttpRequestBuilder.setHeaders(mHeaders)
                .setUrlParamMap(mUrlParamMap)
                .addEventListener(new MetricEventListener(mServiceNameProvider))
                .addEventListener(mMetricsDebugger)
                .addEventListener(wrongRegionHandler)
                .addEventListener(remoteProfileRemovalHandler)
                .setRetryableExceptions(mRetryableExceptions)
                .setHttpInterceptor(requestInterceptor);

        if (mSupportsEdgeCaching) {
            mHttpRequestBuilder.supportsEdgeCaching();
        }
        if (mHttpClientConfig.isRequestResponseLoggingEnabled()) {
            mHttpRequestBuilder.setHttpLogger(new ATVHttpLogger(mServiceNameProvider));
        }
        // With no retry policy, retries are disabled whatever retryable exceptions were added.
        if (!mShouldRetry) {
            mHttpRequestBuilder.withNoRetryPolicy();
        }

        return mHttpRequestBuilder.build();
    }

    @Nonnull
    private EventListener getWrongRegionHandler() {
        if (mWrongRegionHandler == null) {
            // The token should already have been fetched
            return new WrongRegionHandler(Futures.immediateFuture(mTokenKey));
        } else {
            return mWrongRegionHandler;
        }
    }

    @Nonnull
    private EventListener getRemoteProfileRemovalHandler() {
        if (mRemoteProfileRemovalHandler == null) {
            // The token should already have been fetched
            return new RemoteProfileRemovalHandler(Futures.immediateFuture(mTokenKey));
        } else {
            return mRemoteProfileRemovalHandler;
        }
    }

    private void appendHostHeader(@Nullable final String hostName) {
        // A blank or missing host, e.g. from a relative URL, adds no Host header.
        if (mHttpClientConfig.shouldUseHostHeader() && !StringUtils.isBlank(hostName)) {
            // Set the "Host" header explicitly from the request URI's host when configured to do so.
            mHeaders.put("Host", Optional.of(hostName));
        }
    }

    /**
     * Appends headers specific to ATV service calls. Taking a value to determine if this request
     * will be optimized for edge caching.
     */
    private void appendAtvHeaders(final boolean edgeCached) {
        // A caller-supplied Accept is kept. This default also applies to edge-cached requests.
        if (!mHeaders.containsKey("Accept")) {
            mHeaders.put("Accept", Optional.of(APPLICATION_JSON_HEADER_VALUE));
        }
        // NOTE: The following headers cannot be edge-cached.
        if (edgeCached) {
            return;
        }
        if (mShouldSuppressAcceptLanguageHeader) {
            // The absent value marks the header as absent and replaces any Accept-Language the
            // caller set.
            mHeaders.put("Accept-Language", Optional.<String>absent());
        }
        final String sessionId = mSessionManager.getSessionId();
        if (sessionId != null) {
            mHeaders.put("x-atv-session-id", Optional.fromNullable(sessionId));
        }

        final Optional<Location> lastLocationOptional = mLocationCoordinator.getLastLocation();
        final Location lastLocation = lastLocationOptional.orNull();
        // Coordinates use Double.toString, e.g. 47.6062 becomes "47.6062", and are sent only when
        // a last location is known.
        if (lastLocation != null) {
            final String latitude = String.valueOf(lastLocation.getLatitude());
            mHeaders.put("x-atv-latitude", Optional.of(latitude));
            final String longitude = String.valueOf(lastLocation.getLongitude());
            mHeaders.put("x-atv-longitude", Optional.of(longitude));
        }

        // This is always overwritten, so a User-Agent passed via setHeaders never survives on
        // requests that are not edge-cached.
        mHeaders.put("User-Agent", getDefaultUserAgent(mHttpClientConfig));
    }

    /**
     * Appends ATV-specific url parameters. Taking a value to determine if this request will be
     * optimized for edge caching.
     */
    private void appendAtvUrlParams(final boolean edgeCached) {
        // The version is defaulted only when it was not explicitly set via urlParamMap.
        mUrlParamMap.put("format", "json");
        if (!mUrlParamMap.containsKey(VERSION_PARAM)) {
            mUrlParamMap.put(VERSION_PARAM, "1");
        }
        if (mLocalizationConfig.shouldAppendStringIds()) {
            mUrlParamMap.put("stringDebug", "true");
        }
        // Besides format and version, this is the only ATV parameter kept on edge-cached requests.
        // Like format, it overwrites a caller's value.
        mUrlParamMap.put("deviceTypeID", mDeviceProperties.getDeviceTypeId());
        // NOTE: The following URL parameters cannot be edge-cached.
        if (edgeCached) {
            return;
        }
        // For example, SDK "30" and client version "2.0" give "fmw:30-app:2.0".
        mUrlParamMap.put("firmware", "fmw:" + Build.VERSION.SDK + "-app:"
                + mDeviceProperties.getATVClientVersion());
        mUrlParamMap.put("deviceID", mDeviceProperties.getDeviceId());
        mUrlParamMap.put("uxLocale", IETFUtils.toAmazonLocaleString(mLocalization.getCurrentApplicationLocale()));
        mUrlParamMap.put("osLocale", IETFUtils.toAmazonLocaleString(mLocalization.getDeviceOSLocale()));
        mUrlParamMap.put("screenWidth", mDeviceProperties.getScreenWidthBucket());
        mUrlParamMap.put("screenDensity", mDeviceProperties.getScreenDensityBucket());
        mUrlParamMap.put("supportsPKMZ", String.valueOf(mDeviceProperties.isCompressedTextureSupported()));
        // This is added as a URL parameter whose key comes from config. It is not sent as a
        // header.
        if (mHttpClientConfig.isSoftwareVersionHeaderEnabled()) {
            mUrlParamMap.put(mHttpClientConfig.getSoftwareVersionHeaderKey(),
                    String.valueOf(mDeviceProperties.getAppMajorVersion()));
        }
    }

    private Uri getPartnerServiceUrl(final boolean edgeCached) throws RequestBuildException {
        final String baseUrl;
        // Precedence is overridden endpoint, then terminator ID, then the per-API debug override,
        // then production. edgeCached only chooses between the production URLs and gates the echo
        // headers.
        if (mOverriddenEndpoint.isPresent()) {
            baseUrl = mOverriddenEndpoint.get();
        } else if (!Strings.isNullOrEmpty(mTerminatorId)) {
            baseUrl = mHttpClientConfig.getTerminatorServiceCallUrl(mTerminatorId);
        } else if (shouldUseServerApiSpecificOverride()) {
            // The override is present here, because shouldUseServerApiSpecificOverride just
            // checked it.
            baseUrl = mServiceDebugConfig.getServerApiSpecificOverride(mUrlPath).get();

            // Persisted echo headers are applied only to requests that are not edge-cached.
            if (!edgeCached) {
                // This runs after appendAtvHeaders, so persisted echo headers replace any header
                // with the same name, including User-Agent.
                mHeaders.putAll(EchoHeadersPersistence.getInstance().get());
            }
        } else {
            // If not using server overrides, go to production, possibly with edge caching if requested.
            baseUrl = edgeCached ? mHttpClientConfig.getEdgeCacheCompliantServiceCallUrl() : mHttpClientConfig.getServiceCallUrl();
        }
        // path() replaces any path already in the base URL with mUrlPath.
        return Uri.parse(baseUrl).buildUpon()
                .path(mUrlPath)
                .build();
    }

    private boolean shouldUseServerApiSpecificOverride() {
        if (!mServiceDebugConfig.shouldUseServerApiSpecificOverride()) {
            return false;
        }

        if (!mServiceDebugConfig.getServerApiSpecificOverride(mUrlPath).isPresent()) {
            return false;
        }
        return true;
    }

    private static Optional<String> sDefaultUserAgent = null;

    /**
     * Get the default user agent, based on System.getProperty("http.agent") with unsafe
     * characters removed, falling back to the configured user agent.
     *
     * @return The default user agent
     */
    @Nonnull
    private static Optional<String> getDefaultUserAgent(@Nonnull final HttpClientConfig config) {
        synchronized (USER_AGENT_LOCK) {
            // Null means not computed yet. The value is computed once per process and then
            // returned to every caller, so only the first caller's config supplies the fallback
            // user agent.
            if (null == sDefaultUserAgent) {
                Optional<String> systemPropUa = Optional.absent();

                // Any exception from reading or sanitizing the property is swallowed, and the
                // configured fallback user agent is used instead.
                try {
                    systemPropUa = Optional.fromNullable(sanitizeUserAgent(System.getProperty("http.agent")));
                } catch (final Exception e) {
                    // Do nothing
                }

                sDefaultUserAgent = systemPropUa.or(Optional.<String>of(config.getFallbackUserAgent()));
            }
            return sDefaultUserAgent;
        }
    }

    /**
     * Sanitizes a given user-agent string. Unsafe characters are removed.
     *
     * @param userAgent String to sanitize.
     * @return Sanitized user-agent.
     */
    @Nullable
    public static String sanitizeUserAgent(@Nullable final String userAgent) {
        // A null input returns null, which the caller wraps as absent so that the fallback is
        // used. An empty input is returned unchanged.
        if (Strings.isNullOrEmpty(userAgent)) {
            return userAgent;
        }

        // Keep tab and printable ASCII characters only.
        final int len = userAgent.length();
        final StringBuilder sb = new StringBuilder(userAgent.length());
        for (int i = 0; i < len; i++) {
            final char c = userAgent.charAt(i);
            // Keeps only tab (0x09) and printable ASCII 0x20..0x7E. CR, LF, other control
            // characters, DEL (0x7F) and every non-ASCII char are dropped, so "Dalvik/2.1.0
            // (Linux; é)\r\n" becomes "Dalvik/2.1.0 (Linux; )".
            if (((c > 0x1F) || (c == 0x09)) && (c < 0x7F)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Retrieves the User associated with the current request via Identity.
     */
    private class RetrieveCurrentUserInterceptor implements HttpInterceptor {
        private final SettableFuture<TokenKey> mTokenKeyFuture;

        private RetrieveCurrentUserInterceptor(@Nonnull final SettableFuture<TokenKey> tokenKeyFuture) {
            mTokenKeyFuture = Preconditions.checkNotNull(tokenKeyFuture, "tokenKeyFuture");
        }

        @Override
        public void beforeExecute(@Nonnull final Params params,
                                  @Nonnull final NetworkContext networkContext) throws IOException {
            // Identity must be initialized before the current user can be determined.
            mIdentity.waitOnInitializationUninterruptibly();
            final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();

            // Without a current user there is no way to know which oauth token to use.
            if (!householdInfo.getCurrentUser().isPresent()) {
                // The future is completed with null before throwing, so handlers waiting on it are
                // not left blocked. SettableFuture keeps only its first value, so if beforeExecute
                // runs again, the later set is ignored.
                mTokenKeyFuture.set(null);
                throw new MissingCustomerException("Cannot authenticate call w/o current user");
            }

            final TokenKey tokenKey;
            if (householdInfo.getCurrentProfile().isPresent()) {
                // A profile token is preferred when a profile is selected. Otherwise the account
                // token is used.
                tokenKey = TokenKey.forCurrentProfile(householdInfo);
            } else {
                tokenKey = TokenKey.forCurrentAccount(householdInfo);
            }

            mTokenKeyFuture.set(tokenKey);

            // Delegate to the StandardOAuthHttpInterceptor
            new StandardOAuthHttpInterceptor(mBearerTokenCache, Optional.of(tokenKey)).beforeExecute(params, networkContext);
        }
    }

}
