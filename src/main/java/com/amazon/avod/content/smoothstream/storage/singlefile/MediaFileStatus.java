package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What is on disk of one media file of single file storage: the bitrate of the quality level it
 * holds and its size in bytes.
 */
public final class MediaFileStatus {
    private final int mBitrate;
    private final long mFileSizeBytes;

    @JsonCreator
    public MediaFileStatus(@JsonProperty("bitrate") final int bitrate,
                           @JsonProperty("fileSizeBytes") final long fileSizeBytes) {
        mBitrate = bitrate;
        mFileSizeBytes = fileSizeBytes;
    }

    @JsonProperty("bitrate")
    public int getBitrate() {
        return mBitrate;
    }

    @JsonProperty("fileSizeBytes")
    public long getFileSizeBytes() {
        return mFileSizeBytes;
    }
}
