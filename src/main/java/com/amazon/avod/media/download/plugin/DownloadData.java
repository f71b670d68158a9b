package com.amazon.avod.media.download.plugin;

import javax.annotation.Nullable;

/**
 * What a plugin download gave: the data (null if the download failed) and the time it took in
 * milliseconds (-1 if unknown).
 */
public class DownloadData<T> {
    private final T mDownloadData;
    private final long mDownloadTimeMillis;

    public DownloadData(@Nullable final T downloadData, final long downloadTimeMillis) {
        mDownloadData = downloadData;
        mDownloadTimeMillis = downloadTimeMillis;
    }

    @Nullable
    public T getDownloadData() {
        return mDownloadData;
    }

    public long getDownloadTime() {
        return mDownloadTimeMillis;
    }
}
