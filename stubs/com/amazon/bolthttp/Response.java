// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the outcome of running a Request,
// either the handler's value or the BoltException that ended it. Only the members the app calls.
package com.amazon.bolthttp;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Response<T> {

    /** Receives the response of an asynchronously run request. */
    public interface Callback<T> {
        void onResponse(@Nonnull Response<T> response);
    }

    private final Request<T> mRequest;
    @Nullable private final T mValue;
    @Nullable private final BoltException mException;
    private final DownloadStatistics mDownloadStatistics;

    Response(@Nonnull final Request<T> request, @Nullable final T value, @Nullable final BoltException exception,
            @Nonnull final DownloadStatistics downloadStatistics) {
        mRequest = request;
        mValue = value;
        mException = exception;
        mDownloadStatistics = downloadStatistics;
    }

    @Nonnull public Request<T> getRequest() { return mRequest; }

    public boolean hasException() { return mException != null; }

    /** The failure; only call when hasException(). */
    public BoltException getException() { return mException; }

    @Nullable public T getValue() { return mValue; }

    @Nonnull public DownloadStatistics getDownloadStatistics() { return mDownloadStatistics; }

    @Override
    public String toString() {
        return "Response[" + mRequest + (mException != null ? " failed: " + mException : " ok") + "]";
    }
}
