package com.amazon.avod.media.downloadservice;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What one download took: the time to the response headers (latency), the time to the end of the
 * connection (total), the bytes received and the response headers as received.
 */
public final class DownloadStatistics {
    private final long mLatencyInNanos;
    private final long mTotalTimeInNanos;
    private final long mBytesProcessed;
    @Nullable private final Map<String, List<String>> mUnformattedHeaders;
    @Nullable private final String mUrl;

    private DownloadStatistics(@Nonnull final DownloadStatisticsBuilder builder) {
        mLatencyInNanos = builder.mLatencyInNanos;
        mTotalTimeInNanos = builder.mTotalTimeInNanos;
        mBytesProcessed = builder.mBytesProcessed;
        mUnformattedHeaders = builder.mHeaders;
        mUrl = builder.mUrl;
    }

    @Nonnull
    public static DownloadStatisticsBuilder newBuilder() {
        return new DownloadStatisticsBuilder();
    }

    public long getLatencyInNanos() {
        return mLatencyInNanos;
    }

    public long getTotalTimeInNanos() {
        return mTotalTimeInNanos;
    }

    /** The time spent receiving the body: total time less latency. */
    public long getProcessedTimeInNanos() {
        return Math.max(0, mTotalTimeInNanos - mLatencyInNanos);
    }

    public long getBytesProcessed() {
        return mBytesProcessed;
    }

    /** Bits per second over the whole download, latency included; 0 when no time was measured. */
    public long getBandwidth() {
        return mTotalTimeInNanos <= 0 ? 0 : (mBytesProcessed * 8 * TimeUnit.SECONDS.toNanos(1)) / mTotalTimeInNanos;
    }

    /** Bits per second over the time spent receiving the body; 0 when no time was measured. */
    public long getThroughput() {
        final long processedNanos = getProcessedTimeInNanos();
        return processedNanos <= 0 ? 0 : (mBytesProcessed * 8 * TimeUnit.SECONDS.toNanos(1)) / processedNanos;
    }

    /** The response headers as received, or null when none were received. */
    @Nullable
    public Map<String, List<String>> getUnformattedHeaders() {
        return mUnformattedHeaders;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    /** Collects the statistics while a download runs; build() may be called at any point. */
    public static final class DownloadStatisticsBuilder {
        private long mLatencyInNanos;
        private long mTotalTimeInNanos;
        private long mBytesProcessed;
        private Map<String, List<String>> mHeaders;
        private String mUrl;

        private DownloadStatisticsBuilder() {
        }

        public synchronized void onHeadersReceived(final long latencyInNanos, @Nullable final Map<String, List<String>> headers,
                @Nullable final String url) {
            mLatencyInNanos = latencyInNanos;
            // HttpURLConnection keys its status line under a null name, which ImmutableMap refuses.
            if (headers != null) {
                final ImmutableMap.Builder<String, List<String>> copy = ImmutableMap.builder();
                for (final Map.Entry<String, List<String>> e : headers.entrySet()) {
                    if (e.getKey() != null) {
                        copy.put(e.getKey(), e.getValue());
                    }
                }
                mHeaders = copy.build();
            }
            mUrl = url;
        }

        public synchronized void onBytesProcessed(final long bytes) {
            mBytesProcessed += bytes;
        }

        public synchronized void onConnectionClosed(final long totalTimeInNanos) {
            mTotalTimeInNanos = totalTimeInNanos;
        }

        @Nonnull
        public synchronized DownloadStatistics build() {
            return new DownloadStatistics(this);
        }
    }
}
