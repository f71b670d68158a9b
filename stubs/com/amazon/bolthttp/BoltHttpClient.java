// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): runs Requests over okhttp3. Each run:
// listeners hear of the start; network attempts (interceptor, then the exchange) are retried by the
// request's NetworkStrategy; the response handler's failures are retried by its RequestStrategy after a
// backoff; the outcome is a Response holding the value or a BoltException.
package com.amazon.bolthttp;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.internal.HttpLogger;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;
import okio.Buffer;

public class BoltHttpClient {

    private final BoltConfig mConfig;
    private final OkHttpClient mOkHttpClient;

    public BoltHttpClient(@Nonnull final BoltConfig config) {
        mConfig = config;
        mOkHttpClient = new OkHttpClient.Builder()
                .proxy(config.getProxy())
                .retryOnConnectionFailure(false)
                .build();
    }

    public <T> void execute(@Nonnull final Request<T> request) {
        execute(request, null, (Executor) null);
    }

    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder) {
        execute(builder, null, (Executor) null);
    }

    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback) {
        execute(request, callback, (Executor) null);
    }

    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback) {
        execute(builder, callback, (Executor) null);
    }

    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
            @Nullable final Handler handler) {
        execute(request, callback, handler == null ? null : (Executor) handler::post);
    }

    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback,
            @Nullable final Handler handler) {
        execute(builder, callback, handler == null ? null : (Executor) handler::post);
    }

    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
            @Nullable final Executor callbackExecutor) {
        mConfig.getThreadingModel().getRequestExecutor().execute(() -> deliver(executeSync(request), callback, callbackExecutor));
    }

    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> builder, @Nullable final Response.Callback<T> callback,
            @Nullable final Executor callbackExecutor) {
        mConfig.getThreadingModel().getRequestExecutor().execute(() -> {
            final Response<T> response = executeSync(builder);
            if (response != null) {
                deliver(response, callback, callbackExecutor);
            }
        });
    }

    /** Runs the request the builder makes; null when the builder fails, which is logged. */
    @Nullable
    public <T> Response<T> executeSync(@Nonnull final Request.AsyncBuilder<T> builder) {
        final Request<T> request;
        try {
            request = builder.build();
        } catch (final Exception e) {
            Log.w(mConfig.getLogTag(), "Request could not be built", e);
            return null;
        }
        return executeSync(request);
    }

    @Nonnull
    public <T> Response<T> executeSync(@Nonnull final Request<T> request) {
        final long startMillis = SystemClock.elapsedRealtime();
        for (final EventListener listener : request.getEventListeners()) {
            listener.onExecutionStart(request);
        }
        final DownloadStatistics.DownloadStatisticsBuilder statistics = DownloadStatistics.newBuilder();
        final Attempts attempts = new Attempts();
        T value = null;
        BoltException failure = null;
        while (failure == null) {
            final HttpResponse<T> httpResponse;
            try {
                httpResponse = runNetworkAttempts(request, attempts, statistics);
            } catch (final BoltException e) {
                failure = e;
                break;
            }
            final long handlerStart = SystemClock.elapsedRealtime();
            try {
                value = request.getResponseHandler().process(httpResponse);
                fireHandlerEvent(request, new EventListener.ResponseHandlerEvent(EventListener.ResponseHandlerEvent.State.SUCCESS,
                        attempts.mCount, SystemClock.elapsedRealtime() - handlerStart, null));
                break;
            } catch (final Exception e) {
                fireHandlerEvent(request, new EventListener.ResponseHandlerEvent(EventListener.ResponseHandlerEvent.State.FAILURE,
                        attempts.mCount, SystemClock.elapsedRealtime() - handlerStart, e));
                attempts.mLastException = e;
                final SimpleRetryPolicy policy = request.getRequestStrategy().getRetryPolicy();
                final boolean retryable = policy.isRetryable(e);
                if (retryable && policy.hasAttemptsLeft(attempts.mRequestAttempts,
                        SystemClock.elapsedRealtime() - startMillis)) {
                    attempts.mRequestAttempts++;
                    sleep(request.getRequestStrategy().getBackoffPolicy().getBackoffMillis(attempts.mRequestAttempts));
                } else {
                    failure = new BoltException(BoltException.Component.RESPONSE_HANDLER,
                            retryable ? new RetryLimitException("Request retries exhausted", e) : e, retryable);
                }
            }
        }
        final long durationMillis = SystemClock.elapsedRealtime() - startMillis;
        statistics.onConnectionClosed(TimeUnit.MILLISECONDS.toNanos(durationMillis));
        final DownloadStatistics downloadStatistics = statistics.build();
        final EventListener.ExecutionCompleteEvent completeEvent = new EventListener.ExecutionCompleteEvent(
                failure == null ? EventListener.ExecutionCompleteEvent.State.SUCCESS : EventListener.ExecutionCompleteEvent.State.FAILURE,
                durationMillis, downloadStatistics, failure);
        for (final EventListener listener : request.getEventListeners()) {
            listener.onExecutionCompleteEvent(completeEvent, request);
        }
        if (mConfig.getLoggingLevel() != BoltConfig.LoggingLevel.NONE) {
            Log.d(mConfig.getLogTag(), request + (failure == null ? " succeeded" : " failed: " + failure.getComponentCause())
                    + " in " + durationMillis + "ms");
        }
        return new Response<>(request, value, failure, downloadStatistics);
    }

    /** Attempt bookkeeping over the whole run, shown to interceptors. */
    private static final class Attempts {
        int mCount;
        int mRequestAttempts = 1;
        Exception mLastException;
    }

    @Nonnull
    private <T> HttpResponse<T> runNetworkAttempts(@Nonnull final Request<T> request, @Nonnull final Attempts attempts,
            @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statistics) throws BoltException {
        final SimpleRetryPolicy policy = request.getNetworkStrategy().getRetryPolicy();
        final long startMillis = SystemClock.elapsedRealtime();
        for (int networkAttempt = 1; ; networkAttempt++) {
            attempts.mCount++;
            final long attemptStart = SystemClock.elapsedRealtime();
            try {
                final HttpResponse<T> response = exchange(request, attempts, statistics);
                fireNetworkEvent(request, new EventListener.NetworkEvent(EventListener.NetworkEvent.State.SUCCESS,
                        attempts.mCount, SystemClock.elapsedRealtime() - attemptStart, null));
                return response;
            } catch (final IOException e) {
                final Exception failure = e instanceof UnknownHostException && !(e instanceof AivUnknownHostException)
                        ? new AivUnknownHostException(request.getUrl(), (UnknownHostException) e)
                        : e;
                fireNetworkEvent(request, new EventListener.NetworkEvent(EventListener.NetworkEvent.State.FAILURE,
                        attempts.mCount, SystemClock.elapsedRealtime() - attemptStart, failure));
                attempts.mLastException = failure;
                final boolean retryable = policy.isRetryable(failure);
                if (!retryable || !policy.hasAttemptsLeft(networkAttempt, SystemClock.elapsedRealtime() - startMillis)) {
                    throw new BoltException(BoltException.Component.NETWORK,
                            retryable ? new RetryLimitException("Network retries exhausted", failure) : failure, retryable);
                }
            }
        }
    }

    @Nonnull
    private <T> HttpResponse<T> exchange(@Nonnull final Request<T> request, @Nonnull final Attempts attempts,
            @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statistics) throws IOException {
        final HttpInterceptor.Params params = new HttpInterceptor.Params(request.getUrl(), request.getHeaders());
        final HttpInterceptor interceptor = request.getHttpInterceptor();
        if (interceptor != null) {
            interceptor.beforeExecute(params, new NetworkContext(request,
                    new NetworkContext.RequestContext(attempts.mCount, attempts.mLastException)));
        }
        final String method = request.getMethod().name();
        RequestBody body = request.getBody() == null ? null : request.getBody().toRequestBody();
        if (body == null && HttpMethod.requiresRequestBody(method)) {
            body = RequestBody.create(null, new byte[0]);
        } else if (!HttpMethod.permitsRequestBody(method)) {
            body = null;
        }
        final SimpleTimeoutPolicy timeouts = request.getNetworkStrategy().getTimeoutPolicy();
        final OkHttpClient client = mOkHttpClient.newBuilder()
                .connectTimeout(timeouts.getConnectionTimeoutMillis(), TimeUnit.MILLISECONDS)
                .readTimeout(timeouts.getSocketTimeoutMillis(), TimeUnit.MILLISECONDS)
                .writeTimeout(timeouts.getSocketTimeoutMillis(), TimeUnit.MILLISECONDS)
                .build();
        final okhttp3.Request okRequest = new okhttp3.Request.Builder()
                .url(params.getUrl())
                .headers(params.getHeaders())
                .method(method, body)
                .build();
        final long startNanos = System.nanoTime();
        try (okhttp3.Response okResponse = client.newCall(okRequest).execute()) {
            statistics.onHeadersReceived(System.nanoTime() - startNanos, okResponse.headers().toMultimap(),
                    request.getUrl().toString());
            final ResponseBody responseBody = okResponse.body();
            final byte[] bytes = responseBody == null ? null : responseBody.bytes();
            if (bytes != null) {
                statistics.onBytesProcessed(bytes.length);
            }
            final HttpLogger logger = request.getHttpLogger();
            if (logger != null) {
                logger.log(request, okRequest.headers(), bodyBytes(body), okResponse.code(), okResponse.message(),
                        okResponse.headers(), bytes);
            }
            return new HttpResponse<>(request, okResponse.code(), okResponse.message(), okResponse.headers(), bytes);
        }
    }

    @Nullable
    private static byte[] bodyBytes(@Nullable final RequestBody body) throws IOException {
        if (body == null) {
            return null;
        }
        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readByteArray();
    }

    private static void fireNetworkEvent(final Request<?> request, final EventListener.NetworkEvent event) {
        for (final EventListener listener : request.getEventListeners()) {
            listener.onNetworkEvent(event, request);
        }
    }

    private static void fireHandlerEvent(final Request<?> request, final EventListener.ResponseHandlerEvent event) {
        for (final EventListener listener : request.getEventListeners()) {
            listener.onResponseHandlerEvent(event, request);
        }
    }

    private static <T> void deliver(@Nonnull final Response<T> response, @Nullable final Response.Callback<T> callback,
            @Nullable final Executor callbackExecutor) {
        if (callback == null) {
            return;
        }
        if (callbackExecutor == null) {
            callback.onResponse(response);
        } else {
            callbackExecutor.execute(() -> callback.onResponse(response));
        }
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
