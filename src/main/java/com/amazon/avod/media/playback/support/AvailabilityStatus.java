package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the status of a particular third party capability, along with additional details when these aren't the default settings.
 */
public class AvailabilityStatus {
    /**
     * Never null. The profile may be null.
     */
    private final AvailabilityCode mAvailabilityCode;
    private final ThirdPartyProfileName mSupportedProfile;
    /**
     * Integer.MAX_VALUE when no level was given.
     */
    private final int mMaxHdcpLevel;

    /**
     * Construct an {@link AvailabilityStatus} that does not provide any additional
     * information about the capability (i.e. no supported profile or HDCP value).
     * @param availabilityCode the availability code.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode) {
        this(availabilityCode, null);
    }

    /**
     * Construct an {@link AvailabilityStatus} that does not provide any additional
     * information about the capability (i.e. no HDCP value).
     * @param availabilityCode the availability code.
     * @param supportedProfile Preferred profile that this {@link AvailabilityStatus} should be associated with.
     *                            This could be {@code null}, in which case no profile information will be included.
     */
    public AvailabilityStatus(
            @Nonnull final AvailabilityCode availabilityCode,
            @Nullable final ThirdPartyProfileName supportedProfile) {
        // With no HDCP level, Integer.MAX_VALUE is stored, so any finite level compares at or
        // below it.
        this(availabilityCode, supportedProfile, Integer.MAX_VALUE);
    }

    /**
     * Construct an {@link AvailabilityStatus} that does not provide any additional
     * information about the capability (i.e. no supported profile).
     * @param availabilityCode the availability code.
     * @param maxHdcpLevel Maximum HDCP Level for this {@link AvailabilityStatus} to be supported.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode, final int maxHdcpLevel) {
        // A status that carries an HDCP level but no profile.
        this(availabilityCode, null, maxHdcpLevel);
    }

    /**
     * Construct an {@link AvailabilityStatus} that provides additional information about the capability.
     * @param availabilityCode the availability code.
     * @param supportedProfile Preferred profile that this {@link AvailabilityStatus} should be associated with.
     *                            This could be {@code null}, in which case no profile information will be included.
     * @param maxHdcpLevel Maximum HDCP Level for this {@link AvailabilityStatus} to be supported.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode,
                              @Nullable final ThirdPartyProfileName supportedProfile,
                              final int maxHdcpLevel) {
        // Only the code is null-checked. A null profile is allowed.
        this.mAvailabilityCode = Preconditions.checkNotNull(availabilityCode, "availabilityCode");
        this.mSupportedProfile = supportedProfile;
        this.mMaxHdcpLevel = maxHdcpLevel;
    }

    /**
     * Check if this status indicates generally if the capability is considered to be available or not.
     * @return True if the capability is generally available, otherwise false.
     */
    public boolean isAvailable() {
        // Only AVAILABLE counts, and every other code returns false.
        return mAvailabilityCode == AvailabilityCode.AVAILABLE;
    }

    /**
     * Returns the {@link AvailabilityCode} indicating the current state of the capability.
     * @return {@link AvailabilityCode} for the capability.
     */
    @Nonnull
    public AvailabilityCode getAvailabilityCode() {
        return mAvailabilityCode;
    }

    /**
     * Null when no profile was given.
     */
    @Nullable
    public ThirdPartyProfileName getSupportedProfile() {
        return mSupportedProfile;
    }

    public int getMaxHdcpLevel() {
        return mMaxHdcpLevel;
    }

    /**
     * String representation of this object suitable for use in logs.
     * @return Human readable representation containing the {@link AvailabilityCode}, and optional supported
     *          profile and HDCP level.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(mAvailabilityCode.name());
        // The HDCP level is printed only with a profile, so a status with just a level prints only
        // its code. A profile without a level prints the level as 2147483647.
        if (mSupportedProfile != null) {
            sb.append("_");
            sb.append(mSupportedProfile.name());
            sb.append("_");
            sb.append(mMaxHdcpLevel);
        }

        return sb.toString();
    }
}
