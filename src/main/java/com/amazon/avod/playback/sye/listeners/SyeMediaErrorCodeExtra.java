package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Live-stream errors that the app finds itself rather than the player reporting them.
 */
public enum SyeMediaErrorCodeExtra implements MediaErrorCode {
    /** The stream's UDP traffic does not get through. */
    UDP_BLOCKED;

    @Nonnull
    @Override
    public String getName() {
        return "SYE_" + name();
    }

    @Override
    public int getNumber() {
        return 0;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getName();
    }
}
