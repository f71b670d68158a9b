package com.amazon.avod.media.framework.platform.power;

import javax.annotation.Nonnull;

/**
 * Creates the power locks that keep the device's radios awake during playback.
 */
public interface PowerManagementLockFactory {
    /**
     * A lock that is held between {@link #acquire()} and {@link #release()}.
     */
    interface PowerManagementLock {
        void acquire();

        void release();
    }

    @Nonnull
    PowerManagementLock newWifiLock(@Nonnull String name);
}
