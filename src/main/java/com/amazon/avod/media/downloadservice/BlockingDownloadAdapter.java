package com.amazon.avod.media.downloadservice;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the asynchronous {@link DownloadService} into a blocking one: the adapter is the
 * listener of the requests it submits, and the submitting thread waits for the request's outcome.
 */
public class BlockingDownloadAdapter implements DownloadListener {
    private final DownloadService mDownloadService;
    private final Map<DownloadRequest, SettableFuture<BlockingDownloadResult>> mPendingRequests = new ConcurrentHashMap<>();

    public BlockingDownloadAdapter(@Nonnull final DownloadService downloadService) {
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
    }

    /**
     * Submits the request (whose listener must be this adapter) and waits until it succeeds, fails
     * or is cancelled.
     *
     * @param immediate passed on to {@link DownloadService#submitDownloadRequest}
     */
    @Nonnull
    public BlockingDownloadResult submitRequestAndBlock(@Nonnull final DownloadRequest request, final boolean immediate) {
        Preconditions.checkNotNull(request, "request");
        final SettableFuture<BlockingDownloadResult> result = SettableFuture.create();
        mPendingRequests.put(request, result);
        try {
            mDownloadService.submitDownloadRequest(request, immediate);
            return result.get();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            mDownloadService.cancelDownloadRequest(request);
            return new BlockingDownloadResult(e, null);
        } catch (final ExecutionException e) {
            return new BlockingDownloadResult(e, null);
        } finally {
            mPendingRequests.remove(request);
        }
    }

    @Override
    public void onSuccess(final DownloadRequest request, final DownloadStatistics statistics) {
        complete(request, new BlockingDownloadResult(null, statistics));
    }

    @Override
    public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics statistics) {
        complete(request, new BlockingDownloadResult(exception, statistics));
    }

    @Override
    public void onCancel(final DownloadRequest request) {
        complete(request, new BlockingDownloadResult(new CancellationException("Download cancelled: " + request.getUrl()), null));
    }

    @Override
    public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics statistics, final long totalBytes) {
        // Only the outcome is waited for.
    }

    private void complete(final DownloadRequest request, final BlockingDownloadResult result) {
        final SettableFuture<BlockingDownloadResult> pending = mPendingRequests.get(request);
        if (pending != null) {
            pending.set(result);
        }
    }

    /**
     * The outcome of a blocking download: a success, or a failure with its exception.
     */
    public static class BlockingDownloadResult {
        private final Exception mException;
        private final DownloadStatistics mStatistics;

        BlockingDownloadResult(@Nullable final Exception exception, @Nullable final DownloadStatistics statistics) {
            mException = exception;
            mStatistics = statistics;
        }

        public boolean isSuccess() {
            return mException == null;
        }

        public boolean isFailure() {
            return mException != null;
        }

        @Nullable
        public Exception getException() {
            return mException;
        }

        @Nullable
        public DownloadStatistics getStatistics() {
            return mStatistics;
        }
    }
}
