package com.amazon.avod.sdk;

/**
 * Contains download status based on the particular download key.
 */
public class DownloadStatus {

    /**
     * The download key alone is the identity of a status; see equals and hashCode.
     */
    private final String mDownloadKey;
    private final DownloadState mState;
    private final int mErrorCode;

    /* package */ DownloadStatus(final String downloadKey, final DownloadState state, final int errorCode) {
        mDownloadKey = downloadKey;
        mState = state;
        mErrorCode = errorCode;
    }

    /**
     * Returns the download key of this status.
     *
     * @return Current downloadKey under status check.
     */
    public String getDownloadKey() {
        return mDownloadKey;
    }

    /**
     * Returns the download state of this status.
     *
     * @return Current download state of the download.
     */
    public DownloadState getState() {
        return mState;
    }


    /**
     * Returns the error code describing the reason a download transitioned to the error state.
     *
     * @return The error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Only the download key is compared. Two statuses for the same key with different states or
     * error codes are equal, so a set keeps just one of them. A null key makes this throw
     * NullPointerException.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final DownloadStatus that = (DownloadStatus)o;

        return mDownloadKey.equals(that.mDownloadKey);
    }

    /**
     * This must stay consistent with equals, so it hashes the key only.
     */
    @Override
    public int hashCode() {
        return mDownloadKey.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "mDownloadKey='" + mDownloadKey + '\'' +
                ", mState=" + mState +
                ", mErrorCode=" + mErrorCode +
                '}';
    }
}
