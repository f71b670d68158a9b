// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp, not served as a jar): the request
// model the app builds and BoltHttpClient runs over okhttp3. Only the members the app calls.
package com.amazon.bolthttp;

import com.amazon.bolthttp.internal.HttpLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class Request<T> {

    public enum HttpMethod { GET, POST, PUT, DELETE, HEAD }

    /** Writes a request into log output. */
    public interface LogOutputFormatter {
        String toString(Request<?> request);
    }

    /** Builds a request when it is run, on the client's thread. */
    public interface AsyncBuilder<T> {
        @Nonnull
        Request<T> build() throws Exception;
    }

    /** A request body; toRequestBody gives the bytes sent. */
    public abstract static class Body {
        @Nonnull
        public abstract RequestBody toRequestBody() throws IOException;

        @Nonnull
        public static Body create(@Nullable final MediaType mediaType, @Nonnull final String content) {
            return new FixedBody(RequestBody.create(mediaType, content));
        }

        @Nonnull
        public static Body create(@Nullable final MediaType mediaType, @Nonnull final byte[] content) {
            return new FixedBody(RequestBody.create(mediaType, content));
        }

        @Nonnull
        public static Body createFormBody(@Nullable final Map<String, String> fields) {
            final FormBody.Builder builder = new FormBody.Builder();
            if (fields != null) {
                for (final Map.Entry<String, String> e : fields.entrySet()) {
                    builder.add(e.getKey(), e.getValue());
                }
            }
            return new FixedBody(builder.build());
        }

        private static final class FixedBody extends Body {
            private final RequestBody mBody;

            FixedBody(final RequestBody body) {
                mBody = body;
            }

            @Nonnull
            @Override
            public RequestBody toRequestBody() {
                return mBody;
            }
        }
    }

    private final HttpMethod mMethod;
    private final URL mUrl;
    private final Headers mHeaders;
    @Nullable private final Body mBody;
    private final RequestStrategy mRequestStrategy;
    private final NetworkStrategy mNetworkStrategy;
    private final HttpResponse.Handler<T> mResponseHandler;
    @Nullable private final LogOutputFormatter mLogOutputFormatter;
    private final List<EventListener> mEventListeners;
    @Nullable private final HttpInterceptor mHttpInterceptor;
    @Nullable private final HttpLogger mHttpLogger;

    private Request(final Builder<T> b) {
        mMethod = b.mMethod;
        mUrl = b.mUrl;
        mHeaders = b.mHeaders.build();
        mBody = b.mBody;
        mRequestStrategy = b.mRequestStrategy;
        mNetworkStrategy = b.mNetworkStrategy;
        mResponseHandler = b.mResponseHandler;
        mLogOutputFormatter = b.mLogOutputFormatter;
        mEventListeners = Collections.unmodifiableList(new ArrayList<>(b.mEventListeners));
        mHttpInterceptor = b.mHttpInterceptor;
        mHttpLogger = b.mHttpLogger;
    }

    @Nonnull
    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    @Nonnull public HttpMethod getMethod() { return mMethod; }
    @Nonnull public URL getUrl() { return mUrl; }
    @Nonnull public Headers getHeaders() { return mHeaders; }
    @Nullable public Body getBody() { return mBody; }
    @Nonnull RequestStrategy getRequestStrategy() { return mRequestStrategy; }
    @Nonnull NetworkStrategy getNetworkStrategy() { return mNetworkStrategy; }
    @Nonnull HttpResponse.Handler<T> getResponseHandler() { return mResponseHandler; }
    @Nonnull List<EventListener> getEventListeners() { return mEventListeners; }
    @Nullable HttpInterceptor getHttpInterceptor() { return mHttpInterceptor; }
    @Nullable HttpLogger getHttpLogger() { return mHttpLogger; }

    @Nonnull
    public String toSimpleString() {
        return "Request@" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public String toString() {
        return mLogOutputFormatter != null
                ? mLogOutputFormatter.toString(this)
                : toSimpleString() + "[" + mMethod + " " + mUrl + "]";
    }

    public static final class Builder<T> {
        private HttpMethod mMethod = HttpMethod.GET;
        private URL mUrl;
        private final Headers.Builder mHeaders = new Headers.Builder();
        private Body mBody;
        private RequestStrategy mRequestStrategy = RequestStrategy.builder().build();
        private NetworkStrategy mNetworkStrategy = NetworkStrategy.builder().build();
        private HttpResponse.Handler<T> mResponseHandler;
        private LogOutputFormatter mLogOutputFormatter;
        private final List<EventListener> mEventListeners = new ArrayList<>();
        private HttpInterceptor mHttpInterceptor;
        private HttpLogger mHttpLogger;

        public Builder<T> setMethod(@Nonnull final HttpMethod method) {
            mMethod = method;
            return this;
        }

        public Builder<T> setUrl(@Nonnull final String url) {
            try {
                mUrl = new URL(url);
            } catch (final MalformedURLException e) {
                throw new IllegalArgumentException("Malformed url: " + url, e);
            }
            return this;
        }

        public Builder<T> setBody(@Nullable final Body body) {
            mBody = body;
            return this;
        }

        public Builder<T> setHeader(@Nonnull final String name, @Nonnull final String value) {
            mHeaders.set(name, value);
            return this;
        }

        public Builder<T> removeHeader(@Nonnull final String name) {
            mHeaders.removeAll(name);
            return this;
        }

        public Builder<T> setRequestStrategy(@Nonnull final RequestStrategy strategy) {
            mRequestStrategy = strategy;
            return this;
        }

        public Builder<T> setNetworkStrategy(@Nonnull final NetworkStrategy strategy) {
            mNetworkStrategy = strategy;
            return this;
        }

        public Builder<T> setResponseHandler(@Nonnull final HttpResponse.Handler<T> handler) {
            mResponseHandler = handler;
            return this;
        }

        public Builder<T> setLogOutputFormatter(@Nullable final LogOutputFormatter formatter) {
            mLogOutputFormatter = formatter;
            return this;
        }

        public Builder<T> addEventListener(@Nonnull final EventListener listener) {
            mEventListeners.add(listener);
            return this;
        }

        public Builder<T> setHttpInterceptor(@Nullable final HttpInterceptor interceptor) {
            mHttpInterceptor = interceptor;
            return this;
        }

        public Builder<T> setHttpLogger(@Nullable final HttpLogger logger) {
            mHttpLogger = logger;
            return this;
        }

        @Nonnull
        public Request<T> build() {
            if (mUrl == null || mResponseHandler == null) {
                throw new IllegalStateException("url and response handler are required");
            }
            return new Request<>(this);
        }
    }
}
