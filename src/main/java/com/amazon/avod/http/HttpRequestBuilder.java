package com.amazon.avod.http;

import android.net.Uri;
import android.webkit.URLUtil;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.di.QaComponentProvider;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.service.ResponseRetryPolicy;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.internal.HttpLogger;
import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;

/**
 * Builder for constructing Client http requests.
 *
 * <p>Internally, the Request.Builder returned by {@link Request#builder()} is used to create the
 * requests. This class applies default headers, retry, backoff and timeout strategies and a default
 * response handler, some of which can be adjusted via the setters of this builder.
 * </p>
 *
 * @param <T> The type of Object returned by the request being built.
 */
public class HttpRequestBuilder<T> {

    /**
     * One shared formatter for every built request; it keeps no state.
     */
    private static final Request.LogOutputFormatter LOG_OUTPUT = new SanitizedLogOutput();

    /// The set of default network exceptions which retries will always occur for
    private static final Set<Class<? extends Exception>> DEFAULT_NETWORK_RETRY_SET = new HashSet<>();

    private final HttpClientConfig mHttpClientConfig;
    private final AndroidLocalization mLocalization;

    private Request.HttpMethod mHttpMethod;
    private Uri mUri;
    private Map<String, String> mUrlParamMap;
    @Nullable private String mUrlParamString;
    @Nullable private Request.Body mRequestBody;
    private Map<String, Optional<String>> mHeaders;
    private Parser<T> mParser;
    /**
     * Absent means build() creates a ResponseHandler around mParser at build time.
     */
    private Optional<HttpResponse.Handler<T>> mResponseHandler = Optional.<HttpResponse.Handler<T>>absent();
    /**
     * Cleared by withNoRetryPolicy, which drops both request-level and network-level attempts to
     * 1.
     */
    private boolean mShouldRetry = true;
    /**
     * Absent means DEFAULT_NETWORK_RETRY_SET decides which network exceptions are retried.
     */
    private Optional<Set<Class<? extends Exception>>> mRetryableExceptions = Optional.absent();
    /**
     * When true, Accept-Language is left off so responses do not vary by locale.
     */
    private boolean mSupportsEdgeCaching = false;

    /**
     * A set, so adding an equal listener twice registers it only once.
     */
    final private Set<EventListener> mEventListeners;
    @Nullable private HttpInterceptor mHttpInterceptor;
    @Nullable private HttpLogger mHttpLogger;

    /**
     * Package-private; other callers go through newBuilder, which requires initialized shared
     * components. The defaults are GET, no URL parameters and no extra headers.
     */
    HttpRequestBuilder(@Nonnull final HttpClientConfig httpClientConfig,
                       @Nonnull final AndroidLocalization localization) {
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "config");
        mLocalization = Preconditions.checkNotNull(localization, "localization");

        mHttpMethod = Request.HttpMethod.GET;
        mUrlParamMap = ImmutableMap.of();
        mHeaders = ImmutableMap.of();
        mEventListeners = Sets.newHashSet();
    }

    /**
     * Creates a new instance of an {@link HttpRequestBuilder}.
     *
     * @return an {@link HttpRequestBuilder} instance
     */
    public static <T> HttpRequestBuilder<T> newBuilder() {
        return HttpRequestBuilder.newBuilder(ServiceClientSharedComponents.getInstance());
    }

    /**
     * Creates a new instance of an {@link HttpRequestBuilder}.
     * @param sharedComponents Shared components
     * @return an {@link HttpRequestBuilder} instance
     */
    static <T> HttpRequestBuilder<T> newBuilder(final ServiceClientSharedComponents sharedComponents) {
        // Throws IllegalStateException before config or localization is read from components that
        // are not ready.
        Preconditions.checkState(sharedComponents.isInitialized(), "SharedComponents not initialized");
        return new HttpRequestBuilder<>(sharedComponents.getHttpClientConfig(), sharedComponents.getLocalization());
    }

    /**
     * Sets the {@link Request.HttpMethod} of the {@link Request} to be returned by this builder's
     * {@link #build()} method; if this function is never called, {@link Request.HttpMethod#GET}
     * is used by default.
     *
     * @param httpMethod the {@link Request.HttpMethod} for the request to be built
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setHttpMethod(@Nonnull final Request.HttpMethod httpMethod) {
        mHttpMethod = Preconditions.checkNotNull(httpMethod, "method");
        return this;
    }

    /**
     * Sets the {@link Uri} representing the base URL of the {@link Request} to be returned by
     * this builder's {@link #build()} method.
     *
     * @param uri the {@link Uri} specifying the base of the {@link Request}'s URL
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setUri(@Nonnull final Uri uri) {
        mUri = Preconditions.checkNotNull(uri, "uri");
        return this;
    }

    /**
     * Sets the key-value parameters to be added to the base URL in this builder's {@link #build()}
     * method.
     *
     * @param urlParamMap a {@link Map} containing {@link String} keys and {@link String} values,
     *              representing the parameter names/values to be added to the URL
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setUrlParamMap(@Nonnull final Map<String, String> urlParamMap) {
        // The map is kept by reference, so changes made to it before build() show up in the URL.
        mUrlParamMap = Preconditions.checkNotNull(urlParamMap, "urlParamMap");
        return this;
    }

    /**
     * Sets the URL parameter string to be added to the base URL in this builder's {@link #build()}
     * method.
     *
     * @param urlParamString a {@link String} representing the URL parameters to be added to the URL
     *        (this should <i>not</i> contain a leading question mark).
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setUrlParamString(@Nullable final String urlParamString) {
        // Null or empty means no raw parameter string is appended.
        mUrlParamString = urlParamString;
        return this;
    }

    /**
     * Sets the {@link Request.Body} of the {@link Request} to be returned by this builder's {@link #build()} method.
     *
     * <p>Note that the {@link Request.Body} provided may be null; in this case, the builder will return a
     * null body as well.
     *
     * @param body the {@link Request.Body} for the request to be built
     *
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setBody(@Nullable final Request.Body body) {
        mRequestBody = body;
        return this;
    }

    /**
     * Defines the {@link Map} of key-value header field names/values to be applied to the
     * {@link Request} that is returned by this builder's {@link #build()} method.
     *
     * @param headers the {@link Map} of {@link String} keys and {@link Optional} {@link String}
     *        values; absent values remove the header field
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setHeaders(@Nonnull final Map<String, Optional<String>> headers) {
        // Kept by reference. Entries are applied after the default headers; see attachHeaders.
        mHeaders = Preconditions.checkNotNull(headers, "headers");
        return this;
    }

    /**
     * Defines the {@link Parser} which this builder will apply to the response returned
     * by the {@link Request} which is returned from {@link #build()}. Note that by default,
     * this transformation is applied to the raw bytes of the response body.
     *
     * @param parser the {@link Parser} the {@link Request} should use to deserialize
     *        and transform the response body raw bytes
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setResponseParser(@Nonnull final Parser<T> parser) {
        // Needed unless a custom handler is set; without one, build() fails with
        // NullPointerException when it creates the default handler.
        mParser = Preconditions.checkNotNull(parser, "parser");
        return this;
    }

    /**
     * Provides a custom {@link HttpResponse.Handler} to apply to the {@link HttpResponse} received by
     * the {@link Request} returned from {@link #build()}.
     *
     * @param responseHandler the {@link HttpResponse.Handler} used instead of the default one based on
     *        the {@link Parser} set via {@link #setResponseParser(Parser)}
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setResponseHandler(@Nonnull final Optional<HttpResponse.Handler<T>> responseHandler) {
        // Passing absent restores the default parser-based handler.
        mResponseHandler = Preconditions.checkNotNull(responseHandler, "responseHandler");
        return this;
    }

    /**
     * Returns a modified instance of this builder to build a {@link Request} with a
     * {@link #build()} method which uses a no retry policy in its {@link RequestStrategy}
     * and {@link NetworkStrategy}.
     *
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> withNoRetryPolicy() {
        // Both the request-level and the network-level retry policies then allow a single attempt.
        mShouldRetry = false;
        return this;
    }

    /**
     * Add an {@link EventListener} to the request which will receive various callbacks at points during
     * the request's lifecycle.
     *
     * @param eventListener the {@link EventListener} which will be registered on this {@link HttpRequestBuilder}
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> addEventListener(@Nonnull final EventListener eventListener) {
        Preconditions.checkNotNull(eventListener, "eventListener");
        mEventListeners.add(eventListener);
        return this;
    }

    /**
     * Add a {@link HttpInterceptor} which will receive each call and can add custom logic to
     * adjust, reject, or respond to the request without hitting the underlying service.
     *
     * @param interceptor the {@link HttpInterceptor} for the {@link HttpRequestBuilder}
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setHttpInterceptor(@Nullable final HttpInterceptor interceptor) {
        // Stores whatever the QA component's wrapper returns for the given interceptor, not the
        // interceptor itself.
        mHttpInterceptor = QaComponentProvider.getInstance().newQaComponent()
                .provideHttpInterceptorWrapper().wrap(interceptor);
        return this;
    }

    /**
     * Add a {@link HttpLogger} which will be called with specific lifecycle events for the
     * request; only allowed when the debug configuration is enabled.
     *
     * @param httpLogger the {@link HttpLogger} for the {@link HttpRequestBuilder}
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setHttpLogger(@Nonnull final HttpLogger httpLogger) {
        // Throws IllegalStateException unless the debug configuration is on, so this setter can
        // never attach a logger in a release build.
        Preconditions.checkState(Framework.isDebugConfigurationEnabled(), "Can't enable request/response logging on release build!");
        mHttpLogger = httpLogger;
        return this;
    }

    /**
     * Sets the set of Exception classes that should be retried if they are received
     * during the execution of a given call. This overrides the existing set of "default
     * retryable exceptions".
     *
     * @param retryableExceptions A {@code Set<Class<? extends Exception>>} containing the
     *              set of retryable exceptions.
     * @return {@code this}, to facilitate method chaining
     */
    public @Nonnull HttpRequestBuilder<T> setRetryableExceptions(
            final Set<Class<? extends Exception>> retryableExceptions) {
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");
        // Replaces the default set rather than adding to it.
        mRetryableExceptions = Optional.<Set<Class<? extends Exception>>>fromNullable(retryableExceptions);
        return this;
    }

    /**
     * Drops the Accept-Language header so the response can be shared across locales; see
     * attachHeaders.
     */
    public @Nonnull HttpRequestBuilder<T> supportsEdgeCaching() {
        mSupportsEdgeCaching = true;
        return this;
    }

    /**
     * Produces a {@link Request} given the current state of this builder,
     * reflecting all aspects of the request specified by the setter methods of this
     * object.
     *
     * @return a {@link Request} configured based on the current state of this
     *         object
     * @throws RequestBuildException if a valid URL for the request cannot be determined
     */
    public @Nonnull Request<T> build() throws RequestBuildException {
        // Each call builds a new Request from the current state, so the builder can be changed and
        // built again. setUri must have been called, because buildUrl reads mUri without a check.
        Request.Builder<T> requestBuilder = Request.builder();

        requestBuilder.setMethod(mHttpMethod);
        // A URL that is not http or https throws RequestBuildException here, before any other part
        // is set.
        requestBuilder.setUrl(buildUrl());
        requestBuilder.setBody(mRequestBody);
        attachHeaders(requestBuilder);

        configureStrategies(requestBuilder);

        // The default handler is created only when no custom one was set. It uses the parser in
        // effect at this moment.
        requestBuilder.setResponseHandler(mResponseHandler.or(new HandlerSupplier()));
        requestBuilder.setLogOutputFormatter(LOG_OUTPUT);

        // Listeners are added in HashSet iteration order, which is not defined; they must not
        // depend on each other's order.
        for (final EventListener eventListener : mEventListeners) {
            requestBuilder.addEventListener(eventListener);
        }

        // Interceptor and logger are passed even when null, if their setters were never called.
        requestBuilder.setHttpInterceptor(mHttpInterceptor);
        requestBuilder.setHttpLogger(mHttpLogger);

        return requestBuilder.build();
    }

    private @Nonnull String buildUrl() throws RequestBuildException {
        final StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(mUri.toString())
                .append(buildUrlParams());

        final String url = urlBuilder.toString();

        if (!URLUtil.isNetworkUrl(url)) {
            throw new RequestBuildException(new MalformedURLException("Url is malformed: " + url));
        }

        return url;
    }

    /**
     * Keys are sorted case-insensitively, so the same map always yields the same query string,
     * e.g. {b:2, A:1} gives ?A=1&b=2. URLEncoder form-encodes keys and values, so a space becomes
     * +.
     */
    private @Nonnull String buildUrlParams() {
        final StringBuilder queryBuilder = new StringBuilder();
        final List<String> keys = Lists.newArrayList(mUrlParamMap.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        boolean needConjunction = false;
        String conjunction = "?";
        for (final String key : keys) {
            final String val = mUrlParamMap.get(key);
            // '?' until a pair has been written, then '&'; a dropped pair does not count.
            conjunction = needConjunction ? "&" : "?";

            // Only maps that allow nulls can reach this; such pairs are logged and skipped.
            if (key == null || val == null) {
                DLog.warnf("Dropping pair (key: %s, val: %s) due to null value(s)", key, val);
                continue;
            }

            try {
                queryBuilder.append(conjunction)
                        .append(URLEncoder.encode(key, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(val, "UTF-8"));
                needConjunction = true;
            } catch (final UnsupportedEncodingException ex) {
                DLog.exceptionf(ex);
            }
        }

        // Appended unencoded after the map pairs, e.g. map {a:1} plus "x=y" gives ?a=1&x=y, and
        // "x=y" alone gives ?x=y.
        if (!Strings.isNullOrEmpty(mUrlParamString)) {
            conjunction = needConjunction ? "&" : "?";
            queryBuilder.append(conjunction)
                    .append(mUrlParamString);
        }

        return queryBuilder.toString();
    }

    private void attachHeaders(final Request.Builder<T> requestBuilder) {

        // if we want to leverage edge caching, don't include requests with variable Accept-Language
        if (!mSupportsEdgeCaching) {
            // A null or empty locale string leaves the header off.
            final String acceptedLanguages = IETFUtils.toAmazonLocaleString(mLocalization.getCurrentApplicationLocale());
            if (!Strings.isNullOrEmpty(acceptedLanguages)) {
                requestBuilder.setHeader(HttpConstants.Headers.ACCEPT_LANGUAGE, acceptedLanguages);
            }
        }

        // Sent on every request unless setHeaders removes or replaces it.
        requestBuilder.setHeader(HttpConstants.Headers.X_GASC_ENABLED, "true");

        // Applied last, so caller headers win over the defaults above; an absent value removes the
        // header, including the defaults.
        for (final Map.Entry<String, Optional<String>> e : mHeaders.entrySet()) {
            final Optional<String> v = e.getValue();
            if (v.isPresent()) {
                requestBuilder.setHeader(e.getKey(), v.get());
            } else {
                requestBuilder.removeHeader(e.getKey());
            }
        }
    }

    private void configureStrategies(final Request.Builder<T> requestBuilder) {
        // Maximum attempts come from config, or 1 when retries are off. The config's maximum
        // duration applies either way.
        final ResponseRetryPolicy requestRetryPolicy = new ResponseRetryPolicy(
                mShouldRetry
                        ? mHttpClientConfig.getMaxRequestRetryAttempts()
                        : 1,
                mHttpClientConfig.getMaxRequestRetryDuration());
        // Backoff starts at the configured base interval and adds the configured jitter; 2.0 is
        // passed as the growth factor.
        final ExponentialBackoffPolicy backoffPolicy = new ExponentialBackoffPolicy(
                mHttpClientConfig.getBaseRequestRetryIntervalBackoff(),
                2.0,
                mHttpClientConfig.getRequestRetryJitterBackoff());
        final RequestStrategy responseStrategy = RequestStrategy.builder()
                .setRetryPolicy(requestRetryPolicy)
                .setBackoffPolicy(backoffPolicy)
                .build();
        requestBuilder.setRequestStrategy(responseStrategy);

        // Network-level retries are separate from request-level ones: 3 attempts, or 1 when
        // retries are off, and only for exceptions in the chosen set.
        final SimpleRetryPolicy networkRetryPolicy = new SimpleRetryPolicy(
                mShouldRetry
                        ? 3
                        : 1,
                SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS,
                mRetryableExceptions.or(DEFAULT_NETWORK_RETRY_SET)
        );
        // Connectivity, connection and socket timeouts from config, in that argument order.
        final SimpleTimeoutPolicy timeoutPolicy = new SimpleTimeoutPolicy(
                mHttpClientConfig.getConnectivityTimeout(),
                mHttpClientConfig.getConnectionTimeout(),
                mHttpClientConfig.getSocketTimeout());
        final NetworkStrategy networkStrategy = NetworkStrategy.builder()
                .setRetryPolicy(networkRetryPolicy)
                .setTimeoutPolicy(timeoutPolicy)
                .build();
        requestBuilder.setNetworkStrategy(networkStrategy);
    }

    /**
     * Writes only the request's simple string, the method, the sanitized URL and whether a body
     * exists; headers and body content are never written.
     */
    private static class SanitizedLogOutput implements Request.LogOutputFormatter {

        @Override
        public String toString(final Request<?> request) {
            final String methodAndUrl = String.format(
                    "%s[%s %s%s]",
                    request.toSimpleString(),
                    request.getMethod(),
                    DLog.sanitize_avod_message(request.getUrl().toString()),
                    request.getBody() != null ? " w/ body" : "");

            return methodAndUrl;
        }

    }

    /**
     * A {@link HttpResponse.Handler} implementation which, given a {@link Parser} implementation,
     * transforms the raw bytes of the response body into an object of type {@code T}.
     *
     * @param <T> The type of object resulting from this handler's processing.
     */
    public static class ResponseHandler<T> implements HttpResponse.Handler<T> {

        private final Parser<T> mParser;

        public ResponseHandler(final @Nonnull Parser<T> parser) {
            mParser = Preconditions.checkNotNull(parser, "parser == null");
        }

        /**
         * Only 200 counts as success; any other code, including other 2xx such as 204, throws
         * HttpStatusCodeException. The exception carries the body, decoded with the charset from
         * the response headers, and the x-amzn-ErrorType header value.
         */
        @Override
        public T process(final HttpResponse<T> httpResponse) throws Exception {
            final int statusCode = httpResponse.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                final String errorMessage = "Invalid response: " + httpResponse.getResponseCode() + " " +
                        httpResponse.getResponseMessage() + " " +
                        ((httpResponse.getBody() == null)
                                ? null
                                : new String(httpResponse.getBody(), CharsetUtils.getCharset(httpResponse.getHeaders())));

                throw new HttpStatusCodeException(errorMessage, statusCode,
                        ((httpResponse.getBody() == null)
                                ? null
                                : new String(httpResponse.getBody(), CharsetUtils.getCharset(httpResponse.getHeaders()))),
                        httpResponse.getHeaders().get(HttpConstants.Headers.X_AMZN_ERRORTYPE));
            }

            // A 200 with no body is treated as an error rather than passing null to the parser.
            final byte[] responseBody = httpResponse.getBody();
            if (responseBody == null) {
                throw new MissingResponseBodyException("No response body");
            }

            return mParser.parse(httpResponse.getRequest(), httpResponse.getHeaders(), responseBody);
        }
    }

    /**
     * Non-static, so it reads the outer builder's mParser at the moment get() runs.
     */
    private class HandlerSupplier implements Supplier<HttpResponse.Handler<T>> {

        @Override
        public HttpResponse.Handler<T> get() {
            return new ResponseHandler<>(HttpRequestBuilder.this.mParser);
        }

    }

    static {
        // Filled once at class load. The same instance goes to every builder's network retry
        // policy, so it must not be changed afterwards.
        DEFAULT_NETWORK_RETRY_SET.addAll(Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
    }

    /**
     * Holder class, so the media type is parsed only when STRING_MEDIA_TYPE is first used.
     */
    public static class LazyLoad {
        public static final MediaType STRING_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
    }
}
