/*
 * Runs one download request as a task with a timeout. It checks that a data connection exists,
 * opens an HTTP connection through ConnectionOpener, and accepts only status 200 or 206. It then
 * wraps the response body in a metering stream and passes that stream and its length to the
 * request's save callback. When compression is not disabled, the whole body is first read into a
 * growable memory buffer so the real byte count is known, and the save callback reads from that
 * copy. Failures go through fail(), which may ping a configured URL and then rethrows. onCancel
 * reaches the running call() through volatile fields, and postRun reports the shared statistics
 * builder to the completion listener.
 */
package com.amazon.avod.media.downloadservice.internal;

import android.net.TrafficStats;
import android.net.Uri;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.executors.TimeoutTask;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

class DownloadCallable implements TimeoutTask.TimeoutCallable<Void> {

    /**
     * Starting capacity of the in-memory copy used when compression is allowed; readFully doubles
     * it each time it fills, so 1 MB becomes 2 MB, then 4 MB.
     */
    private static final int INITIAL_TEMP_BUFFER_SIZE_IN_BYTES = (int) DataUnit.MEGABYTES.toBytes(1.0F);
    private static final String CONTENT_LENGTH_HEADER_FIELD = "content-length";
    /**
     * Sentinel for a missing or unparsable header; any length that is not positive makes call()
     * fail on the uncompressed path.
     */
    private static final long INVALID_CONTENT_LENGTH = -1L;
    /**
     * Response header whose value is attached to NetworkResponseException for non-success status
     * codes.
     */
    private static final String X_AMZ_SOURCE_HEADER_FIELD = "x-amz-source";
    private final ConnectionOpener mConnectionOpener;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadCompletedListener mCompletedListener;
    private final DownloadServiceConfig mConfig;
    private final DownloadRequest mDownloadRequest;
    private final DownloadStatistics.DownloadStatisticsBuilder mStatisticsBuilder;
    /**
     * Drives the stopwatch that times the header phase and then the save phase.
     */
    private final Ticker mTicker;

    /**
     * Represents the "parent" of all streams created by this task.  Tracks information for
     * cancellation.
     */
    private volatile CancellableMeteringInputStream mCancellableStream = null;

    /** A flag to track whether this callable has been cancelled or not. */
    private volatile boolean mIsCancelled = false;

    /**
     * Constructor with injectable dependencies.
     */
    DownloadCallable(@Nonnull final ConnectionOpener connectionOpener,
                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                     @Nonnull final DownloadCompletedListener listener,
                     @Nonnull final DownloadRequest downloadRequest,
                     @Nonnull final DownloadServiceConfig config,
                     @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statisticsBuilder,
                     @Nonnull final Ticker ticker) {
        mConnectionOpener = Preconditions.checkNotNull(connectionOpener, "connectionOpener");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mCompletedListener = Preconditions.checkNotNull(listener, "listner");
        mDownloadRequest = Preconditions.checkNotNull(downloadRequest, "request");
        mConfig = Preconditions.checkNotNull(config, "config");
        mStatisticsBuilder = Preconditions.checkNotNull(statisticsBuilder, "statisticsBuilder");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
    }

    /**
     * Constructor.
     *
     * @param listener
     *            The listener to notify on the download's completion.
     * @param downloadRequest
     *            The request this callable is fulfilling.
     * @param config
     *            DownloaderService configuration.
     */
    public DownloadCallable(@Nonnull final DownloadCompletedListener listener,
                            @Nonnull final DownloadRequest downloadRequest,
                            @Nonnull final DownloadServiceConfig config) {
        // Production wiring: the singleton connection manager, a fresh statistics builder and the
        // Android ticker.
        this(new ConnectionOpener(config),
                NetworkConnectionManager.getInstance(),
                listener,
                downloadRequest,
                config,
                DownloadStatistics.newBuilder(),
                Tickers.androidTicker());
    }

    @Override
    public long getTimeoutInNanos() {
        return mDownloadRequest.getTimeoutInNanos();
    }

    @Override
    public void onCancel() {
        // Reads the volatile field once so the null check and cancel() act on the same stream even
        // if call() swaps or clears it meanwhile.
        final CancellableMeteringInputStream cancellableStream = mCancellableStream;
        if (cancellableStream != null) {
            cancellableStream.cancel();
        }
        // call() checks this flag before opening the response body, and fail() skips the
        // diagnostic ping when it is set.
        mIsCancelled = true;
    }

    @Override
    public void postRun() {
        // Builds statistics from the same builder the metering streams and call() have been
        // updating.
        mCompletedListener.onDownloadComplete(mDownloadRequest, mStatisticsBuilder.build());
    }

    @Override
    public Void call() throws NetworkIOException, NetworkResponseException, MediaException, NoDataConnectionException, InvalidCDNResponseException {
        // Started before the connectivity check, so the header time passed at the status check
        // includes opening the connection and waiting for the response.
        final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);
        final boolean isSocketTaggingEnabled = mConfig.isSocketTaggingEnabled();

        HttpURLConnection connection = null;
        try {
            if (!mNetworkConnectionManager.hasDataConnection()) {
                throw new NoDataConnectionException("Data connection unavailable");
            }
            final String url = mDownloadRequest.getUrl();
            final boolean shouldDisableCompression = mDownloadRequest.shouldDisableCompression();
            // Tags this thread's socket traffic with the request's tag; the finally block clears
            // it only under the same config flag.
            if (isSocketTaggingEnabled) {
                TrafficStats.setThreadStatsTag(mDownloadRequest.getStatsTag());
            }
            connection = mConnectionOpener.openConnection(url, mDownloadRequest.getHeaders(), shouldDisableCompression);
            DLog.logf("DownloadRequest downloading %s | %s", url, mDownloadRequest.getHeaders());

            // Narrowed to int; zero or a negative value turns off the length-mismatch check
            // further down.
            final int expectedDownloadSize = (int) mDownloadRequest.getExpectedDownloadSize();
            final int responseCode = connection.getResponseCode();
            final String responseUrl = connection.getHeaderField(X_AMZ_SOURCE_HEADER_FIELD);
            // Stopping here records time-to-headers; the stopwatch stays stopped until it is
            // restarted just before the save step.
            mStatisticsBuilder.onHeadersReceived(stopwatch.stop().elapsed(TimeUnit.NANOSECONDS), connection.getHeaderFields(), mDownloadRequest.getUrl());
            // Only 200 and 206 pass; for example, a 404 throws with the URL, code, headers and the
            // source-header value.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new NetworkResponseException(String.format(Locale.US,
                        "HttpGet failed for url: %s with response code %d and headers %s",
                        url, responseCode, connection.getHeaderFields()), responseCode, responseUrl);
            }

            // A cancel that arrives before the body is opened becomes an IOException, which fail()
            // turns into NetworkIOException.
            if (mIsCancelled) {
                throw new IOException("Stream has been cancelled already.");
            }

            final InputStream inStream = connection.getInputStream();
            // Can be -1 when the header is absent or not a number.
            long entityLength = getContentLengthLong(connection);

            // The throttled stream's constructor requires a positive length, so an unknown length
            // falls back to the plain metering stream.
            if (mConfig.shouldUseThrottledMeteringInputStream() && entityLength > 0) {
                // wrap the inStream in a Metering and copy the bytes what just being streamed
                mCancellableStream = new CancellableThrottledMeteringInputStream(
                        mDownloadRequest.getListener(),
                        mDownloadRequest,
                        mStatisticsBuilder,
                        inStream,
                        entityLength,
                        mConfig.getThrottledMeteringInputStreamTimeThreshold().getTotalMilliseconds());
            } else {
                // wrap the inStream in a Metering and copy the bytes what just being streamed
                mCancellableStream = new CancellableMeteringInputStream(
                        mDownloadRequest.getListener(),
                        mDownloadRequest,
                        mStatisticsBuilder,
                        inStream,
                        entityLength);
            }

            // Reads the whole body into memory through the metering stream, and the number of
            // bytes actually read replaces the header length.
            if (!shouldDisableCompression) {
                DLog.warnf("DownloadRequest is not disabling compression. Using double-buffering");

                //Double buffering the stream to compute content-length.
                final GrowableBuffer buffer = new DoublingGrowableBuffer(INITIAL_TEMP_BUFFER_SIZE_IN_BYTES);
                entityLength = readFully(buffer);
                // The network-backed stream is closed once buffered; a new stream over the
                // in-memory copy replaces it.
                Closeables.closeQuietly(mCancellableStream);

                // An empty body counts as a failed compressed download; otherwise the buffer is
                // limited to entityLength because its capacity is usually larger than the data.
                if(entityLength != 0) {
                    //wrap the buffer in a stream that allows for bulk data copy.
                    final InputStream limitedStream =
                            ByteStreams.limit(new ByteArrayInputStream(buffer.getBuffer()), entityLength);

                    mCancellableStream = new CancellableMeteringInputStream(
                            mDownloadRequest.getListener(),
                            mDownloadRequest,
                            mStatisticsBuilder,
                            limitedStream, entityLength);
                } else {
                    throw new IOException("Failed to download compressed content.");
                }
            } else if (entityLength > 0) {
                // Checked only when the config asks for it and an expected size is known; for
                // example, header 1000 against expected 1200 throws.
                if (mConfig.failOnContentLengthMismatch()
                        && expectedDownloadSize > 0 && (entityLength != expectedDownloadSize)) {
                    final String invalidMsg = String.format(Locale.US,
                            "Content length returned doesn't match the expected value. entityLength: %s expectedDownloadSize: %s",
                            entityLength, expectedDownloadSize);
                    throw new InvalidCDNResponseException(invalidMsg);
                }
            } else {
                // Cleared before throwing, so the finally block skips closing this stream but
                // still disconnects the connection.
                mCancellableStream = null;
                throw new IOException("Invalid content length is returned in the header.");
            }

            // Restarted so the time reported on close covers only the save step; a failure before
            // here reports the header-phase time instead.
            stopwatch.reset().start();
            // finally we are ready to move forward with processing the stream
            mDownloadRequest.getSaveCallback().save(mCancellableStream, (int)entityLength);
            return null;
        } catch (final IOException e) {
            // fail() always throws, so neither of these returns is reached.
            fail(e);
            return null;
        } catch (final MediaException e) {
            fail(e);
            return null;
        } finally {
            // Guava's Stopwatch.stop() throws if already stopped, which is the case after the
            // status check when the save step was never reached.
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            mStatisticsBuilder.onConnectionClosed(stopwatch.elapsed(TimeUnit.NANOSECONDS));
            // Clearing the field after closing means a later onCancel finds no stream to cancel.
            if (mCancellableStream != null) {
                Closeables.closeQuietly(mCancellableStream);
                mCancellableStream = null;
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (isSocketTaggingEnabled) {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    /**
     * This method extracts content length from the response content-length header.
     *
     * @param httpURLConnection The http connection
     * @return The content length as a long integer or -1 if the header is not present or invalid.
     */
    private static long getContentLengthLong(final HttpURLConnection httpURLConnection) {
        // Null when the header is absent.
        final String contentLengthHeader = httpURLConnection.getHeaderField(CONTENT_LENGTH_HEADER_FIELD);
        try {
            // Long.parseLong throws for null or non-numeric text, so "abc" or a missing header
            // both give -1, while "12345" gives 12345.
            return Long.parseLong(contentLengthHeader);
        } catch (final Exception e) {
            return INVALID_CONTENT_LENGTH;
        }
    }

    /**
     * If a download/processing step failed, rethrow the exception if it's a {@link MediaException} else a {@link NetworkIOException}.
     */
    private void fail(final Exception e) throws NetworkIOException, MediaException {
        // Diagnostic request sent only for failures not caused by cancellation; its response code
        // is logged and any IOException from it is logged and swallowed.
        if (!mIsCancelled && mConfig.shouldPingServerAfterDownloadFailure()) {
            /*
             * Issue a GET request to the configured ping URL to help
             * diagnose download timeouts.
             */
            final String downloadUrl = mDownloadRequest.getUrl();
            final String url = mConfig.getPingUrl();
            HttpURLConnection conn = null;
            try {
                // No extra headers and compression not disabled; the opener may still append the
                // device query parameter.
                conn = mConnectionOpener.openConnection(url, Collections.<String, String>emptyMap(), false);
                DLog.warnf("Download/processing failed for url %s, executing HttpGet request for  %s "
                        + "  responseCode: %d", downloadUrl, url, conn.getResponseCode());
            } catch (final IOException ignored) {
                DLog.warnf("Failed to execute HttpGet request for %s (added to diagnose download timeouts), "
                        + " ErrorMessage : %s", url, ignored.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Non-media exceptions are wrapped; a SocketTimeoutException with a null message becomes a
        // NetworkIOException whose message is "SocketTimeoutException".
        if (!(e instanceof MediaException)) {
            final String message;
            if (e.getMessage() != null) {
                message = e.getMessage();
            } else {
                message = e.getClass().getSimpleName();
            }
            throw new NetworkIOException(message, e);
        }
        throw (MediaException)e;
    }

    /**
     * Captures user agent, timeouts and the device-id setting from the config once, when it is
     * constructed.
     */
    static class ConnectionOpener {
        private final String mUserAgent;
        private final int mConnectTimeoutMillis;
        private final int mReadTimeoutMillis;
        private final String mDeviceTypeId;
        private boolean mIsEnabledDTIDInQueryParameter;

        private ConnectionOpener(@Nonnull final DownloadServiceConfig config) {
            mUserAgent = config.getHttpUserAgent();
            mConnectTimeoutMillis = config.getHttpConnectionTimeoutMilliseconds();
            mReadTimeoutMillis = config.getHttpSocketTimeoutMilliseconds();
            mIsEnabledDTIDInQueryParameter = config.shouldAddDTIDForManifestAndFragment();

            final DeviceProperties deviceProperties = DeviceProperties.getInstance();
            // Null when device properties are not yet initialized.
            mDeviceTypeId = deviceProperties.isInitialized() ? deviceProperties.getDeviceTypeId() : null;
        }

        @Nonnull public HttpURLConnection openConnection(final String url,
                                                         @Nonnull final Map<String, String> headers,
                                                         final boolean shouldDisableCompression) throws IOException {
            // When enabled, appends the amznDtid query parameter using Android's Uri builder,
            // keeping any existing query parameters.
            final String finalUrlWithParams = mIsEnabledDTIDInQueryParameter
                    ? Uri.parse(url).buildUpon().appendQueryParameter("amznDtid", String.valueOf(mDeviceTypeId)).build().toString()
                    : url;

            // URL.openConnection only creates the connection object; the network exchange starts
            // when call() asks for the response code.
            final HttpURLConnection connection = (HttpURLConnection)new URL(finalUrlWithParams).openConnection();
            connection.setRequestProperty("User-Agent", mUserAgent);
            connection.setConnectTimeout(mConnectTimeoutMillis);
            connection.setReadTimeout(mReadTimeoutMillis);
            // Applied after User-Agent, so a User-Agent entry in the request's headers replaces
            // the configured one.
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (shouldDisableCompression) {
                // Asks the server for the body without content encoding.
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            return connection;
        }
    }

    /**
     * Reads the current metering stream until it returns -1, storing the bytes at increasing
     * offsets, and returns the total. For example, a 1.5 MB body in a 1 MB buffer fills it,
     * triggers one doubling to 2 MB, then ends with 1,572,864.
     */
    private int readFully(@Nonnull final GrowableBuffer buffer) throws IOException {
        int bytesRead = 0;
        byte[] byteArray = buffer.getBuffer();

        int readChunk = 0;
        while (readChunk != -1) {
            bytesRead += readChunk;
            // Growing whenever the buffer is full keeps each read asking for at least one byte,
            // since a zero-length read would return 0 and never reach -1.
            if (bytesRead >= byteArray.length) {
                buffer.doubleSize();
                byteArray = buffer.getBuffer();
            }

            // Checked before each read so a cancel stops a large buffered download between chunks.
            if (mCancellableStream.isCancelled()) {
                throw new IOException("Cancelled while reading from stream!");
            }
            readChunk = mCancellableStream.read(byteArray, bytesRead, (byteArray.length - bytesRead));
        }
        return bytesRead;
    }
}
