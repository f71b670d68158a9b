package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;

import javax.annotation.Nullable;

/**
 * How loading a plugin's content went; built through {@link PluginLoadStatusImpl.Factory}.
 */
public interface PluginLoadStatus {
    enum Availability {
        AVAILABLE,
        UNAVAILABLE
    }

    enum Status {
        LOADED,
        ERRORED,
        CANCELLED
    }

    enum Source {
        DISK,
        NETWORK
    }

    enum CancellationReason {
        DISABLED_BY_USER,
        DISABLED_FROM_SERVER,
        NOT_APPLICABLE,
        CONTENT_UNAVAILABLE,
        NO_DATA_CONNECTION
    }

    Availability getAvailability();

    Status getStatus();

    Source getSource();

    /**
     * @return the error of an ERRORED status, else null
     */
    @Nullable
    PluginErrorType getErrorType();

    /**
     * @return the reason of a CANCELLED status, else null
     */
    @Nullable
    CancellationReason getCancellationReason();
}
