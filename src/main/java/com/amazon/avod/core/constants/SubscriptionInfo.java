package com.amazon.avod.core.constants;

import com.google.common.base.Converter;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A utility class used to represent types and statuses.
 */
public enum SubscriptionInfo {
    /** Prime Enrolled Status. **/
    PRIME_ENROLLED(Status.ENROLLED, Type.PRIME),

    /** Prime Available Status. **/
    PRIME_AVAILABLE(Status.AVAILABLE, Type.PRIME),

    /** Third Party Enrolled Status. **/
    THIRD_PARTY_ENROLLED(Status.ENROLLED, Type.THIRD_PARTY),

    /** Third Party Available Status. **/
    THIRD_PARTY_AVAILABLE(Status.AVAILABLE, Type.THIRD_PARTY),

    /** Unknown Enrolled Status. **/
    UNKNOWN_ENROLLED(Status.ENROLLED, Type.UNKNOWN),

    /** Unknown Available Status. **/
    UNKNOWN_AVAILABLE(Status.AVAILABLE, Type.UNKNOWN),

    /** Unavailable Status **/
    UNAVAILABLE(Status.UNAVAILABLE, Type.UNAVAILABLE);

    /** Converter from strings to SubscriptionInfo. **/
    private static final Converter<String, SubscriptionInfo> LOOKUP = Enums.stringConverter(SubscriptionInfo.class);

    /** Subscription information type. **/
    private final Type mType;

    /** Subscription information status. **/
    private final Status mStatus;

    /**
     * Constructor for Subscription Info
     *
     * @param status Status of customers current tier
     * @param type Type of customer tier
     */
    private SubscriptionInfo(final Status status, final Type type) {
        // Parameters arrive as status then type, the reverse of the constant names. PRIME_ENROLLED
        // passes (ENROLLED, PRIME). Neither value is checked for null.
        mType = type;
        mStatus = status;
    }

    /**
     * @return The type of tier information.
     */
    @Nonnull
    public Type getType() {
        return mType;
    }

    /**
     * @return The status of the tier.
     */
    @Nonnull
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Utility look up method.
     *
     * @param tierInfoString Enum to look for.
     * @return Returns the subscription information.
     */
    public static SubscriptionInfo lookup(final String tierInfoString) {
        // Enum.valueOf requires the exact constant name, such as "PRIME_ENROLLED". An unknown name
        // throws IllegalArgumentException here, while a null input converts to null.
        final SubscriptionInfo tierInfo = LOOKUP.convert(tierInfoString);
        // Only reachable with null when the input string was null, which then becomes a
        // NullPointerException carrying the input in its message.
        return Preconditions.checkNotNull(tierInfo, "Subscription was not found. %s", tierInfoString);
    }

    /**
     * TierInfo Type enum used to indicate the type of subscription.
     */
    public enum Type {

        /** Prime type. **/
        PRIME,

        /** Third party type. **/
        THIRD_PARTY,

        /** Unknown Type. **/
        UNKNOWN,

        /** Type is not in TierInfo. **/
        UNAVAILABLE;

        /**
         * Checks is a subscription is actually a prime subscription.
         * @return Returns boolean if the subscription is the right type.
         */
        public boolean isPrime() {
            // At most one of these Type checks is true. For UNAVAILABLE none of them is.
            return this == PRIME;
        }

        /**
         * Checks is a subscription is an unknown type.
         * @return Returns boolean if the subscription is the right type.
         */
        public boolean isUnknown() {
            return this == UNKNOWN;
        }

        /**
         * Checks is a subscription is a third party type.
         * @return Returns boolean if the subscription is the right type.
         */
        public boolean isThirdParty() {
            return this == THIRD_PARTY;
        }
    }

    /** Different status for TierInfo objects. **/
    public enum Status {

        /** customer is enrolled in the tier. **/
        ENROLLED,

        /** customer is not enrolled and it is available. **/
        AVAILABLE,

        /** not in tier info response, treated as user not enrolled and not available. */
        UNAVAILABLE;

        /**
         * @return true if TierInfo status is "AVAILABLE"
         */
        public boolean isAvailable() {
            // At most one of these Status checks is true for any value.
            return this == AVAILABLE;
        }

        /**
         * @return true if TierInfo status is "ENROLLED"
         */
        public boolean isEnrolled() {
            return this == ENROLLED;
        }

        /**
         * @return true if TierInfo status is "UNAVAILABLE"
         */
        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }
    }
}
