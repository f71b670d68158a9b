package com.amazon.avod.qos.model.internal;

import javax.annotation.Nullable;

/**
 * An audio adaptation set switch in progress: why it happens, the bitrate and adaptation set
 * switched to and the stream selection parameters that chose it.
 */
public class AudioAdaptationSetSwitchContext {
    private final String mCause;
    private final int mBitrate;
    private final String mAdaptationSetName;
    private final String mStreamSelectionParams;

    public AudioAdaptationSetSwitchContext(@Nullable final String cause, final int bitrate,
            @Nullable final String adaptationSetName, @Nullable final String streamSelectionParams) {
        mCause = cause;
        mBitrate = bitrate;
        mAdaptationSetName = adaptationSetName;
        mStreamSelectionParams = streamSelectionParams;
    }

    @Nullable
    public String getCause() {
        return mCause;
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nullable
    public String getAdaptationSetName() {
        return mAdaptationSetName;
    }

    @Nullable
    public String getStreamSelectionParams() {
        return mStreamSelectionParams;
    }
}
