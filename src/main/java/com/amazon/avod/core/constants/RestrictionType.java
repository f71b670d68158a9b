package com.amazon.avod.core.constants;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Different restriction types that have been seen to be associated with text and traits in a content restriction.
 * Each type is identified by a combination of a restriction type string and a restriction reason string.
 * This enum centralizes the semantics associated with all types of restriction.
 */
public enum RestrictionType {
    // needs user age confirmation (restrictionType: ageVerificationRequired, reason: adult)
    NEEDS_AGE_CONFIRMATION( "ageVerificationRequired", "adult"),

    // needs age verification for age restricted rating
    NEEDS_FSK_VERIFICATION("ageVerificationRequired", "ageRestrictedRating"),

    // needs pin setup for age restricted rating
    NEEDS_FSK_PIN_SETUP("pinSetupRequired", "ageRestrictedRating"),

    // needs pin-entry for age restricted rating
    NEEDS_FSK_PIN_ENTRY("pinRequired", "ageRestrictedRating"),

    // needs pin-entry for rating
    NEEDS_RATING_PIN_ENTRY("pinRequired", "rating"),

    // needs pin-entry to purchase content
    NEEDS_WEBSITE_PURCHASE("pinRequired", "purchasePinEnabled"),

    // needs pin setup to allow viewing of time restricted content
    NEEDS_TIME_RESTRICTED_PIN_SETUP("pinSetupRequired", "timeRestrictedRating"),

    // needs pin-entry to view time restricted content
    NEEDS_TIME_RESTRICTED_PIN_ENTRY("pinRequired", "timeRestrictedRating"),

    // non-pin restriction (child profile)
    CHILD_PROFILE_CONTENT_RESTRICTED("contentRestricted", "childProfile"),

    // no restriction
    NONE,

    // restriction not yet determined
    UNDETERMINED,

    // restriction cannot be retrieved from the current the restriction type and restriction reason
    // combination determined by RestrictionType
    OTHER_RESTRICTION,

    // restriction was previously validated and can be safely bypassed
    BYPASS_PIN_PREVIOUSLY_VALIDATED;

    private final String mRestrictionType;
    private final String mRestrictionReason;

    /**
     * NONE, UNDETERMINED, OTHER_RESTRICTION and BYPASS_PIN_PREVIOUSLY_VALIDATED all share the pair
     * ("", ""), so forTypeString can only ever return NONE for that pair.
     */
    RestrictionType() {
        this("", "");
    }

    /**
     * Each real type and reason pair should be unique. If two constants share a pair,
     * forTypeString only ever returns the one declared first.
     */
    RestrictionType(@Nonnull final String type, @Nonnull final String reason) {
        mRestrictionType = Preconditions.checkNotNull(type, "restrictionType cannot be null");
        mRestrictionReason = Preconditions.checkNotNull(reason, "restrictionReason cannot be null");
    }

    String getRestrictionType() {
        return mRestrictionType;
    }

    String getRestrictionReason() {
        return mRestrictionReason;
    }

    /**
     * Converts the restrictionType and restrictionReason string values into RestrictionType.
     * @param restrictionTypeString the restriction type string. Cannot be null.
     * @param restrictionReasonString the restriction reason string. Cannot be null.
     * @return the matching RestrictionType, or OTHER_RESTRICTION if no combination matches
     */
    public static RestrictionType forTypeString(@Nonnull final String restrictionTypeString, @Nonnull final String restrictionReasonString) {
        Preconditions.checkNotNull(restrictionTypeString, "restrictionTypeString");
        Preconditions.checkNotNull(restrictionReasonString, "restrictionReasonString");
        // The first match in declaration order wins, with exact, case-sensitive comparison.
        // ("pinRequired", "rating") gives NEEDS_RATING_PIN_ENTRY, and ("", "") gives NONE.
        for (RestrictionType restriction : RestrictionType.values()) {
            if (restriction.getRestrictionType().equals(restrictionTypeString) && restriction.getRestrictionReason().equals(restrictionReasonString)) {
                return restriction;
            }
        }

        // Any unmatched pair, for example a known type with an unknown reason, falls through to
        // OTHER_RESTRICTION and never to null.
        return OTHER_RESTRICTION;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if user age confirmation is required; false otherwise.
     */
    public static boolean needsUserAgeConfirmation(final RestrictionType restrictionType) {
        // All of these predicates compare by identity, so a null argument yields false.
        return restrictionType == RestrictionType.NEEDS_AGE_CONFIRMATION;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if age verification is required.  False otherwise.
     */
    public static boolean needsFSKUserAgeVerification(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_FSK_VERIFICATION;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if user needs to set up a pin for age restricted content.  False otherwise.
     */
    public static boolean needsFSKUserPinSetup(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_FSK_PIN_SETUP;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if the content requires time-restricted pin setup, false otherwise
     */
    public static boolean needsTimeRestrictedUserPinSetup(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_TIME_RESTRICTED_PIN_SETUP;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if age verification, age restricted pin setup or time restricted pin setup is needed.
     *     False otherwise.
     */
    public static boolean needsExternalSetup(final RestrictionType restrictionType) {
        // Covers only the three setup-style restrictions. NEEDS_AGE_CONFIRMATION is not included
        // even though it shares the ageVerificationRequired type.
        return needsFSKUserAgeVerification(restrictionType)
                || needsFSKUserPinSetup(restrictionType)
                || needsTimeRestrictedUserPinSetup(restrictionType);
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if title pin-entry is required. False otherwise
     */
    public static boolean needsTitlePinEntry(final RestrictionType restrictionType) {
        // NEEDS_WEBSITE_PURCHASE also uses the pinRequired type but is not counted as title pin
        // entry.
        return restrictionType == RestrictionType.NEEDS_FSK_PIN_ENTRY
                || restrictionType == RestrictionType.NEEDS_RATING_PIN_ENTRY
                || restrictionType == RestrictionType.NEEDS_TIME_RESTRICTED_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if age restricted pin-entry is required. False otherwise
     */
    public static boolean needsFSK18TitlePinEntry(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_FSK_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if time-restricted content pin-entry is required. False otherwise
     */
    public static boolean needsTimeRestrictedPinEntry(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_TIME_RESTRICTED_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if restrictionType needs external setup or age restricted pin-entry is
     * required. False otherwise
     */
    public static boolean isFSK18Content(final RestrictionType restrictionType) {
        // Also true for NEEDS_TIME_RESTRICTED_PIN_SETUP, because needsExternalSetup includes all
        // three setup types.
        return needsExternalSetup(restrictionType) || restrictionType == RestrictionType.NEEDS_FSK_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return True if restrictionType needs external setup or time restricted pin-entry is
     * required. False otherwise
     */
    public static boolean isTimeRestrictedContent(final RestrictionType restrictionType) {
        // Also true for NEEDS_FSK_VERIFICATION and NEEDS_FSK_PIN_SETUP, because needsExternalSetup
        // includes them.
        return needsExternalSetup(restrictionType) || restrictionType == RestrictionType.NEEDS_TIME_RESTRICTED_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return true if the restrictionType is one that requires a server refresh. false otherwise
     */
    public static boolean needsServerRefresh(final RestrictionType restrictionType) {
        // UNDETERMINED asks for a refresh, while NONE and OTHER_RESTRICTION do not.
        return needsExternalSetup(restrictionType) || restrictionType == RestrictionType.UNDETERMINED;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return true if the restriction type is one that is not recognized as a known restriction type.
     * false otherwise
     */
    public static boolean blockedFromOtherServerRestriction(final RestrictionType restrictionType) {
        // This is the value forTypeString returns for any pair it does not recognise.
        return restrictionType == RestrictionType.OTHER_RESTRICTION;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return true if rating pin-entry is required. false otherwise
     */
    public static boolean blockedFromViewingRestrictionRating(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.NEEDS_RATING_PIN_ENTRY;
    }

    /**
     * @param restrictionType defines the type of restriction the user needs to go through
     * @return true if the pin was previously validated and the check can be bypassed. false otherwise
     */
    public static boolean bypassPINCheckAllowed(final RestrictionType restrictionType) {
        return restrictionType == RestrictionType.BYPASS_PIN_PREVIOUSLY_VALIDATED;
    }
}
