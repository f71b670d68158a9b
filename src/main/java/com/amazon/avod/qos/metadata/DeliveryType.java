package com.amazon.avod.qos.metadata;

import javax.annotation.Nonnull;

/**
 * How the content reaches the player, with the name reported in QoS events.
 */
public enum DeliveryType {
    STREAMING(QOSMetaData.STREAMING_PLAYBACK),
    DOWNLOAD(QOSMetaData.DOWNLOADED_PLAYBACK),
    READYNOW("ReadyNow"),
    FREETIME("FreeTime");

    private final String mReportingName;

    DeliveryType(@Nonnull final String reportingName) {
        mReportingName = reportingName;
    }

    @Nonnull
    public String getReportingName() {
        return mReportingName;
    }
}
