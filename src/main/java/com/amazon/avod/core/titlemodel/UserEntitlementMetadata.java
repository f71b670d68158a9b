package com.amazon.avod.core.titlemodel;

import com.amazon.atv.playbackauthority.service.EntitlementType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Represents the user's entitlement metadata.
 */
public class UserEntitlementMetadata {
    private final boolean mIsRentalClockStarted;

    private final Date mWindowStart;

    /**
     * Every Optional argument must be a non-null Optional. Pass Optional.absent() when there is no
     * value.
     */
    private final Optional<Date> mWindowEnd;

    private final EntitlementType mEntitlementType;

    private final Optional<Integer> mRentalTermHoursToStart;

    private final Optional<Integer> mRentalTermHoursToPlayback;

    private final Optional<String> mBenefitName;

    /**
     * Construct an instance of {@link UserEntitlementMetadata}.
     */
    public UserEntitlementMetadata(@Nonnull final boolean isRentalClockStarted,
                                   @Nonnull final Date windowStart,
                                   @Nonnull final Optional<Date> windowEnd,
                                   @Nonnull final EntitlementType entitlementType,
                                   @Nonnull final Optional<Integer> rentalTermHoursToStart,
                                   @Nonnull final Optional<Integer> rentalTermHoursToPlayback,
                                   @Nonnull final Optional<String> benefitName) {
        // A primitive boolean is autoboxed here, so this check always passes.
        mIsRentalClockStarted = Preconditions.checkNotNull(isRentalClockStarted, "isRentalClockStarted");
        mWindowStart = Preconditions.checkNotNull(windowStart, "windowStart");
        mWindowEnd = Preconditions.checkNotNull(windowEnd, "windowEnd");
        mEntitlementType = Preconditions.checkNotNull(entitlementType, "entitlementType");
        mRentalTermHoursToStart = Preconditions.checkNotNull(rentalTermHoursToStart, "rentalTermHoursToStart");
        mRentalTermHoursToPlayback = Preconditions.checkNotNull(rentalTermHoursToPlayback, "rentalTermHoursToPlayback");
        mBenefitName = Preconditions.checkNotNull(benefitName, "benefitName");
    }

    /**
     * @return true if the rental clock was started.
     */
    public boolean isRentalClockStarted() {
        return mIsRentalClockStarted;
    }

    /**
     * @return the date the entitlement started at.
     */
    @Nonnull
    public Date getWindowStart() {
        // Date is mutable, so a copy is returned and callers cannot change the stored start
        // instant through it.
        return new Date(mWindowStart.getTime());
    }

    /**
     * @return the date the entitlement ended, if any.
     */
    @Nonnull
    public Optional<Date> getWindowEnd() {
        return mWindowEnd;
    }

    /**
     * @return the type of entitlement.
     */
    @Nonnull
    public EntitlementType getEntitlementType() {
        return mEntitlementType;
    }

    /**
     * @return the number of hours for a rental to start before starting the playback session.
     */
    @Nonnull
    public Optional<Integer> getRentalTermHoursToStart() {
        return mRentalTermHoursToStart;
    }

    /**
     * @return the number of hours for a rental to play back the content before expiration.
     */
    @Nonnull
    public Optional<Integer> getRentalTermHoursToPlayback() {
        return mRentalTermHoursToPlayback;
    }

    /**
     * @return the name of the benefit associated with the entitlement.
     */
    @Nonnull
    public Optional<String> getBenefitName() {
        return mBenefitName;
    }
}
