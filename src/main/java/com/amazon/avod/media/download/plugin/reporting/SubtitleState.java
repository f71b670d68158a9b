package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Whether subtitles are shown, with the name QoS notes give the state.
 */
public enum SubtitleState {
    ON("On"),
    OFF("Off");

    private final String mQosName;

    SubtitleState(@Nonnull final String qosName) {
        mQosName = Preconditions.checkNotNull(qosName, "qosName");
    }

    @Nonnull
    public String getQosName() {
        return mQosName;
    }
}
