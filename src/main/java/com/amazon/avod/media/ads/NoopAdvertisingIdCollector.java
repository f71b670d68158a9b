/*
 * Supplies a fixed advertising identity without collecting anything, so every get call returns the
 * same shared opted-out info.
 */
package com.amazon.avod.media.ads;

import javax.annotation.Nonnull;

public class NoopAdvertisingIdCollector implements AdvertisingIdCollector {
    @Override
    @Nonnull
    public AdvertisingIdCollector.AdvertisingInfo get(final long timeoutMillis, boolean forceRefresh) {
        // Ignores timeoutMillis and forceRefresh, so it never blocks or refreshes.
        return DEFAULT_AD_INFO;
    }

    private static final AdvertisingInfo DEFAULT_AD_INFO = new AdvertisingIdCollector.AdvertisingInfo(
            "DefaultAdId", true);
}
