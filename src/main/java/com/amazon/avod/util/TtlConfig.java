package com.amazon.avod.util;

import amazon.android.config.ConfigurationValue;

import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * <p>
 * This class wraps two {@link ConfigurationValue} fields to model a TTL: the number of milliseconds
 * for which a resource is valid, and the time at which the resource was last updated.
 * </p>
 *
 * <p>
 * <b>Protecting against forward time changes:</b>
 * </p>
 *
 * <p>
 * When the system clock changes, the stored lastUpdated value can end up in the future.
 * Callers can determine how to handle such cases by using {@link LastUpdateInTheFutureHandling}.
 * If the caller does not specify this, the stored value will be cleared.
 * </p>
 */
public class TtlConfig {
    private final ConfigurationValue<Long> mTtlMillis;
    private final ConfigurationValue<Long> mLastUpdatedMillis;
    /**
     * This is applied lazily by repairIfNeeded on each read, not when the value is stored.
     */
    private final LastUpdateInTheFutureHandling mLastUpdateInTheFutureHandling;

    /**
     * @param ttlMillis The number of milliseconds for which the resource is valid
     * @param lastUpdatedMillis The backing storage location for the value in which the resource was last updated
     */
    public TtlConfig(@Nonnull final ConfigurationValue<Long> ttlMillis, @Nonnull final ConfigurationValue<Long> lastUpdatedMillis) {
        // Defaults to CLEAR_VALUE, so a future timestamp makes the resource count as expired.
        this(ttlMillis, lastUpdatedMillis, LastUpdateInTheFutureHandling.CLEAR_VALUE);
    }

    /**
     * @param ttlMillis The number of milliseconds for which the resource is valid
     * @param lastUpdatedMillis The backing storage location for the value in which the resource was last updated
     * @param handling How to handle the case where lastUpdatedMillis points a time in the future.
     */
    public TtlConfig(@Nonnull final ConfigurationValue<Long> ttlMillis, @Nonnull final ConfigurationValue<Long> lastUpdatedMillis,
                     @Nonnull final LastUpdateInTheFutureHandling handling) {
        mTtlMillis = Preconditions.checkNotNull(ttlMillis, "ttlMillis");
        mLastUpdatedMillis = Preconditions.checkNotNull(lastUpdatedMillis, "lastUpdatedMillis");
        mLastUpdateInTheFutureHandling = Preconditions.checkNotNull(handling, "handling");
    }

    public long getTtlMillis() {
        return mTtlMillis.getValue();
    }

    public long getLastUpdatedMillis() {
        // The repair runs first, so this never returns a future time. It returns 0 after
        // CLEAR_VALUE and the current time after REPAIR_FOR_NEXT_TIME.
        repairIfNeeded();
        return mLastUpdatedMillis.getValue();
    }

    public long getNextExpiryMillis() {
        repairIfNeeded();
        // For example, lastUpdated 1,000 with ttl 500 gives an expiry of 1,500. The nested getter
        // repairs again, which finds nothing to do once the value is no longer in the future.
        return getLastUpdatedMillis() + getTtlMillis();
    }

    /** Checks whether the value is expired.
     *
     * @return {@code true} if this value has expired, {@code false} otherwise
     */
    public boolean isExpired() {
        repairIfNeeded();
        // This uses <=, so the value counts as expired at the exact expiry instant. After
        // CLEAR_VALUE the expiry is just the ttl since the epoch, so any ordinary ttl reads as
        // expired. REPAIR_FOR_NEXT_TIME gives a full ttl from now.
        return getNextExpiryMillis() <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Even toString can rewrite the stored lastUpdated value, because isExpired repairs it.
        return String.format("%s %s", isExpired() ? "Expired" : "Will expire", new Date(getNextExpiryMillis()));
    }

    /**
     * Handle the configured condition where lastUpdated was in the future.
     */
    private void repairIfNeeded() {
        // A timestamp equal to now is not treated as being in the future.
        if (mLastUpdatedMillis.getValue() <= System.currentTimeMillis()) {
            return;
        }

        // The clock is read again here, so the logged offset is approximate.
        DLog.warnf("TtlConfig: stored value is %dms in the future; repairing using %s",
                mLastUpdatedMillis.getValue() - System.currentTimeMillis(), mLastUpdateInTheFutureHandling);

        if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.CLEAR_VALUE) {
            mLastUpdatedMillis.updateValue(0L);
        } else if (mLastUpdateInTheFutureHandling == LastUpdateInTheFutureHandling.REPAIR_FOR_NEXT_TIME) {
            setLastUpdatedToNow();
        }
    }

    /** Refreshes this TTL's last updated time to now. */
    public void setLastUpdatedToNow() {
        mLastUpdatedMillis.updateValue(System.currentTimeMillis());
    }

    /**
     * Describes how to handle the case where lastUpdated points to a time in the future.
     */
    public enum LastUpdateInTheFutureHandling {
        /** Clear any existing value for lastUpdatedMillis and treat it as expired already. */
        CLEAR_VALUE,

        /** Reset the value of lastUpdatedMillis to now. */
        REPAIR_FOR_NEXT_TIME,
    }
}
