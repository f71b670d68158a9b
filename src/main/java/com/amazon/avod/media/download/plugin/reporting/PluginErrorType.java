package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Why a plugin failed to load its content, with the QoS event subtype it is reported under.
 */
public enum PluginErrorType {
    RUNTIME("RuntimeError");

    private final String mEventSubtype;

    PluginErrorType(@Nonnull final String eventSubtype) {
        mEventSubtype = Preconditions.checkNotNull(eventSubtype, "eventSubtype");
    }

    @Nonnull
    public String getEventSubtype() {
        return mEventSubtype;
    }
}
