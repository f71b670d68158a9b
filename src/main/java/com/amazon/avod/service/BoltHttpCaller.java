/*
 * Runs one configured service call: it turns an HttpServiceClientRequest into a request through
 * ATVRequestBuilder, executes it synchronously on the shared ServiceClient, and returns the parsed
 * value. URL path, HTTP method, parser and optional listener are fixed at construction; everything
 * else comes from the request passed to execute. Parsing happens through ParserAdapter, which
 * decodes the body bytes to a string and hands it to the ATVServiceResponseParser. The optional
 * ResponseListener hears of success or failure before execute returns or rethrows.
 */
package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazonaws.util.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * A HttpCaller that executes requests through Bolt.
 *
 * @param <T> the type of the parsed response
 */
@Deprecated
public class BoltHttpCaller<T> implements HttpCaller<T> {
    /**
     * Translates the builder's request type into a request method; GET and POST map to their
     * same-named methods, and the enum class is passed to the check along with the map.
     */
    private static final ImmutableMap<HttpCallerBuilder.HttpRequestType, Request.HttpMethod> HTTP_METHOD_MAP = Preconditions2.checkFullKeyMapping(
            HttpCallerBuilder.HttpRequestType.class, ImmutableMap.of(
                    HttpCallerBuilder.HttpRequestType.GET, Request.HttpMethod.GET,
                    HttpCallerBuilder.HttpRequestType.POST, Request.HttpMethod.POST));

    /**
     * Holder class: the media type is parsed only when this class is first touched, which happens
     * only for a POST string body without a Content-Type header.
     */
    private static class LazyLoad {
        private static final MediaType STRING_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
    }

    /**
     * Request parameter whose presence, together with a terminator id, decides whether that id is
     * attached.
     */
    private static final String PLAYBACK_TOKEN_KEY = "playbackToken";

    private final ServiceClientSharedComponents mSharedComponents;

    private final String mUrlPath;
    private final Request.HttpMethod mMethod;
    private final ATVServiceResponseParser<T> mParser;

    private final ServiceClient mServiceClient;

    /**
     * May be null; each callback site in execute checks it first.
     */
    @Nullable
    private final ResponseListener<T> mResponseListener;

    BoltHttpCaller(
            final ServiceClientSharedComponents sharedComponents,
            final String urlPath,
            final HttpCallerBuilder.HttpRequestType httpRequestType,
            final ATVServiceResponseParser<T> parser,
            @Nullable final ResponseListener<T> responseListener) {

        mSharedComponents = sharedComponents;

        mUrlPath = urlPath;
        // Looked up once from the two-entry map, so the method is fixed for the life of this
        // caller.
        mMethod = HTTP_METHOD_MAP.get(httpRequestType);
        mParser = parser;
        mServiceClient = ServiceClient.getInstance();
        mResponseListener = responseListener;
    }

    @Override
    public ExecutionResponse<T> execute(final HttpServiceClientRequest request)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // Blocks until the shared components finish initializing, before any part of the request
        // is built.
        mSharedComponents.waitForInitializationUninterruptibly();

        // A POST with no string entity sends its request parameters as a form body instead of in
        // the URL: POST with params {a=1} and no entity gives an empty URL parameter map and a
        // form body a=1, while GET with the same params puts a=1 in the URL and sends no body.
        final boolean forceCommonParams = (mMethod == Request.HttpMethod.POST && request.getStringEntity() == null);
        final ATVRequestBuilder<T> builder = ATVRequestBuilder.<T>newBuilder()
                .setHttpMethod(mMethod)
                .setUrlPath(mUrlPath)
                .setUrlParamMap(getUrlParamMap(request, forceCommonParams))
                .setUrlParamString(getUrlParamString(request))
                .setBody(getBodyForPost(request, forceCommonParams))
                .setRequestPriority(RequestPriority.CRITICAL)
                .setHeaders(getHeaders(request))
                .setResponseParser(new ParserAdapter<>(mParser))
                .setTerminatorId(getTerminatorIdIfNeeded(request));
        // A non-empty customer id override selects that account's token key; an empty string is
        // let through but flagged weakly, since null is the expected way to say there is no
        // override.
        final String customerId = request.getCustomerIdOverride().orNull();
        if (!Strings.isNullOrEmpty(customerId)) {
            builder.setAuthentication(TokenKey.forAccount(customerId));
        } else {
            Preconditions2.checkArgumentWeakly(customerId == null,
                    "We don't check for empty strings everywhere consistently; try to avoid this path. Use null or a valid directed ID.");
        }
        final Request<T> boltRequest = builder.legacyBuildWithFillerAuth();
        // Failures come back inside the Response and are checked below.
        final Response<T> response = mServiceClient.executeSync(boltRequest);
        // On failure the exception is logged, reported to the listener, then rethrown unchanged,
        // so callers still receive the BoltException itself.
        if (response.hasException()) {
            final BoltException boltException = response.getException();
            DLog.exceptionf(boltException, "Bolt exception thrown for %s", response.getRequest());

            if (mResponseListener != null) {
                mResponseListener.onHTTPFailure(boltRequest, boltException, response.getDownloadStatistics());
            }
            throw boltException;
        }

        if (mResponseListener != null) {
            mResponseListener.onHTTPSuccess(boltRequest, response, response.getDownloadStatistics());
        }
        // Only the parsed value is returned; download statistics reach anyone only through the
        // listener.
        return new ExecutionResponse<>(response.getValue());
    }

    @Override
    public ATVServiceResponseParser<T> getResponseParser() {
        return mParser;
    }

    /**
     * Example: terminator id "t" with no playbackToken parameter yields null; both present and
     * non-blank yields "t".
     */
    @Nullable
    private String getTerminatorIdIfNeeded(final HttpServiceClientRequest request) {
        final String terminatorId = request.getTerminatorId();
        final ImmutableMap<String, String> requestParameters = request.getRequestParameters();
        final String playbackToken = requestParameters == null ? null : requestParameters.get(PLAYBACK_TOKEN_KEY);

        //TerminatorId returned only if both it and the playbackToken are non-blank.
        return (StringUtils.isBlank(terminatorId) || StringUtils.isBlank(playbackToken)) ? null : terminatorId;
    }

    /**
     * Uses the request's parameter map as is for URL parameters, or a new empty map when there are
     * none or when they travel in a form body instead.
     */
    @Nonnull
    private Map<String, String> getUrlParamMap(final HttpServiceClientRequest request, final boolean forceCommonParams) {
        final ImmutableMap<String, String> requestParameters = request.getRequestParameters();
        return ((requestParameters == null) || forceCommonParams) ?
                Maps.<String, String>newHashMap() :
                requestParameters;
    }

    /**
     * Prefixes the extra query arguments with '&', so "x=1" becomes "&x=1"; null or empty
     * arguments give an empty string.
     */
    @Nonnull
    private String getUrlParamString(final HttpServiceClientRequest request) {
        final StringBuilder urlParamString = new StringBuilder();

        final String additionalQueryArgs = request.getAdditionalQueryArgs();
        if (!Strings.isNullOrEmpty(additionalQueryArgs)) {
            urlParamString.append('&').append(additionalQueryArgs);
        }
        return urlParamString.toString();
    }

    /**
     * Non-POST requests get no body; for POST, the form case uses the request parameters, and
     * otherwise the string entity is sent with the Content-Type header's media type, falling back
     * to plain UTF-8 text.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    private Request.Body getBodyForPost(final HttpServiceClientRequest request, final boolean forceCommonParams) {
        if (mMethod != Request.HttpMethod.POST) {
            return null;
        }

        if (forceCommonParams) {
            return Request.Body.createFormBody(request.getRequestParameters());
        } else {
            final Optional<String> header = request.getHeaders().get("Content-Type");
            // Covers both a missing map entry (null) and an entry holding an absent Optional.
            final String value = header != null ? header.orNull() : null;
            final MediaType mediaType = value != null ? MediaType.parse(value) : LazyLoad.STRING_MEDIA_TYPE;
            return Request.Body.create(mediaType, request.getStringEntity());
        }
    }

    @Nonnull
    private static Map<String, Optional<String>> getHeaders(final HttpServiceClientRequest request) {
        return request.getHeaders();
    }

    /**
     * Receives either onHTTPSuccess or onHTTPFailure from execute once the request has run, before
     * the value is returned or the exception rethrown.
     */
    public interface ResponseListener<T> {
        /**
         * Triggered when a request was a success
         *
         * @param request           The request that succeeded
         * @param response          The response from the request
         * @param downloadStatistics The download statistics of the request
         */
        void onHTTPSuccess(
                @Nonnull final Request<T> request,
                @Nonnull final Response<T> response,
                @Nonnull final DownloadStatistics downloadStatistics);

        /**
         * Triggered when a request failed
         *
         * @param request  The request the failure occurred in
         * @param exception The exception that happened, cannot be null
         * @param downloadStatistics The download statistics of the request
         */
        void onHTTPFailure(
                @Nonnull final Request<T> request,
                @Nonnull final BoltException exception,
                @Nonnull final DownloadStatistics downloadStatistics);
    }

    /**
     * Bridges the string-based ATVServiceResponseParser to the byte-based Parser the request
     * expects.
     */
    private static class ParserAdapter<T> implements Parser<T> {

        private final ATVServiceResponseParser<T> mDelegateParser;

        public ParserAdapter(final ATVServiceResponseParser<T> delegateParser) {
            mDelegateParser = delegateParser;
        }

        @Override
        public T parse(
                @Nonnull final Request<T> request,
                @Nonnull final Headers headers,
                @Nonnull final byte[] body) throws UnsupportedEncodingException, AVODRemoteException {
            // Decodes the body with the charset CharsetUtils picks from the response headers
            // before delegating.
            final String stringResponse = new String(body, CharsetUtils.getCharset(headers));

            return mDelegateParser.parseResponse(stringResponse);
        }
    }
}
