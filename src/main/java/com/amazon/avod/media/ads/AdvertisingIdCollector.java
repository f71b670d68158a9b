package com.amazon.avod.media.ads;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to retrieve the advertising identifier and tracking-optout status.
 *
 * As much as we can, we want to collect this information up front (as soon as an ad plan has been retrieved)
 * rather than blocking playback start on the operation.
 */
public interface AdvertisingIdCollector {

    /**
     * Get the adId and optout state and blocks until an answer is available or {@code timeoutMillis} elapses.
     *
     * If the requested information is unavailable, {@link NoopAdvertisingIdCollector#DEFAULT_AD_ID} is returned
     * and {@link AdvertisingInfo#isOptOut()} will return {@code null};
     *
     * @param timeoutMillis Number of milliseconds to wait for an answer.
     * @param forceRefresh If true, will wait for a fresh answer rather than returning a cached value.
     * @return The requested information, with an adId of {@link NoopAdvertisingIdCollector#DEFAULT_AD_ID}
     *  and {@link AdvertisingInfo#isOptOut()} will return {@code null} if the information wasn't collected.
     */
    @Nonnull
    AdvertisingInfo get(final long timeoutMillis, boolean forceRefresh);

    /**
     * Convenience class for returning the result of {@link #get(long, boolean)}.
     */
    public static class AdvertisingInfo {
        /**
         * adId must be non-null and throws NullPointerException otherwise; isOptOut may be null,
         * meaning the opt-out state was not collected.
         */
        public AdvertisingInfo(@Nonnull final String adId, final Boolean isOptOut) {
          mAdId = Preconditions.checkNotNull(adId, "adId");
          mIsOptOut = isOptOut;
        }

        /**
         * When collection fails, the id is the DEFAULT_AD_ID string "null", not a null reference,
         * so an equality check against that constant is needed.
         */
        @Nullable public String getAdId() {
          return mAdId;
        }

        // This is a {@Boolean} since we may not have collected it yet; we'll write NULL in this case
        @Nullable
        public Boolean isOptOut() {
          return mIsOptOut;
        }

        /**
         * Both fields are final and set only in the constructor, so an instance can be shared
         * between threads without change.
         */
        private final String mAdId;
        private final Boolean mIsOptOut;
    };

    /**
     * ID to use if the actual advertising id could not be collected yet.
     */
    public static final String DEFAULT_AD_ID = "null";
}
