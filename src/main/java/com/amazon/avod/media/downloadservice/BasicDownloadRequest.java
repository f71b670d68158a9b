/*
 * Holds everything a download needs (url, headers, save callback, listener, timeout, requested
 * priority and the compression flag), fixed at construction and handed back through the
 * DownloadRequest getters. The two shorter constructors chain into the full one and fill in
 * defaults. Only the enqueue priority can change after construction: setEnqueuePriority records
 * it, and getEnqueuePriority falls back to the requested priority until that happens.
 */
package com.amazon.avod.media.downloadservice;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Basic implementation of {@link DownloadRequest} with request url and header population.
 */
public class BasicDownloadRequest implements DownloadRequest {

    private static final boolean DISABLE_GZIP_COMPRESSION = true;
    private final String mDownloadUrl;
    private final Map<String, String> mHeaders;
    private final SaveCallback mSaveCallback;
    private final DownloadListener mDownloadListener;
    /**
     * Measured in nanoseconds; ContentPluginActionGetFileFromURL fills it from
     * timeout.getTotalNanoSeconds().
     */
    private final long mTimeoutInNanos;
    private final DownloadRequestPriority mPriority;
    private final boolean mShouldDisableCompression;
    /**
     * Not final and null until setEnqueuePriority runs; getEnqueuePriority uses that null to tell
     * whether the request has been given an enqueue priority yet.
     */
    private DownloadRequestPriority mEnqueuePriority;

    public BasicDownloadRequest(@Nonnull final String url,
                                @Nonnull final SaveCallback saveCallback,
                                @Nonnull final DownloadListener downloadListener,
                                @Nonnull final long timeoutInNanos,
                                @Nonnull final DownloadRequestPriority priority) {
        // Passes false, so compression stays allowed unless a caller uses a constructor that takes
        // the flag.
        this(url, saveCallback, downloadListener, timeoutInNanos, priority, false);
    }

    public BasicDownloadRequest(@Nonnull final String url,
                                @Nonnull final SaveCallback saveCallback,
                                @Nonnull final DownloadListener downloadListener,
                                @Nonnull final long timeoutInNanos,
                                @Nonnull final DownloadRequestPriority priority,
                                final boolean shouldDisableCompression) {
        // An empty immutable map means the request sends no extra headers, and a caller of
        // getHeaders cannot add entries to it.
        this(url, Collections.<String, String>emptyMap(), saveCallback, downloadListener, timeoutInNanos, priority, shouldDisableCompression);
    }

    public BasicDownloadRequest(@Nonnull final String url,
                                @Nonnull final Map<String, String> headers,
                                @Nonnull final SaveCallback saveCallback,
                                @Nonnull final DownloadListener downloadListener,
                                @Nonnull final long timeoutInNanos,
                                @Nonnull final DownloadRequestPriority priority,
                                final boolean shouldDisableCompression) {
        mDownloadUrl = url;
        mHeaders = headers;
        mSaveCallback = saveCallback;
        mDownloadListener = downloadListener;
        mTimeoutInNanos = timeoutInNanos;
        mPriority = priority;
        mShouldDisableCompression = shouldDisableCompression;
    }

    @Nonnull
    @Override
    public String getUrl() {
       return mDownloadUrl;
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Nonnull
    @Override
    public SaveCallback getSaveCallback() {
        return mSaveCallback;
    }

    @Nonnull
    @Override
    public DownloadListener getListener() {
        return mDownloadListener;
    }

    @Override
    public long getTimeoutInNanos() {
        return mTimeoutInNanos;
    }

    @Override
    @Nonnull
    public DownloadRequestPriority getPriority() {
        return mPriority;
    }

    @Override
    @Nonnull
    public DownloadRequestPriority getEnqueuePriority() {
        // For example, before enqueueing this returns mPriority; after setEnqueuePriority(p) it
        // returns p from then on, because the field is never cleared.
        if (mEnqueuePriority != null) {
            return mEnqueuePriority;
        } else {
            return mPriority;
        }
    }

    @Override
    public void setEnqueuePriority(@Nonnull final DownloadRequestPriority enqueuePriority) {
        // A null argument throws NullPointerException and leaves the current value in place, so
        // the fallback to mPriority cannot be restored once a value is set.
        mEnqueuePriority = Preconditions.checkNotNull(enqueuePriority, "enqueuePriority");
    }

    @Override
    public boolean shouldDisableCompression() {
        return mShouldDisableCompression;
    }

    /**
     * @return -1 as the expected download size is currently not provided.
     */
    @Override
    public long getExpectedDownloadSize() {
        return -1L;
    }

    /**
     * @return the base stats tag as no custom stats tag is currently needed.
     */
    @Override
    public int getStatsTag() {
        return BASE_STATS_TAG;
    }
}
