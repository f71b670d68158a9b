package com.amazon.avod.identity;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told by {@link IdentityChangeBroadcaster} of changes to the current identity. Every callback does
 * nothing by default: subclasses override the ones they care about.
 */
public abstract class IdentityChangeListener {
    /**
     * The persisted user with the given directed ID is no longer valid.
     */
    public void onUserInvalidated(@Nonnull final String userDirectedId) {
    }

    /**
     * A new current user was acquired; the household holds it.
     */
    public void onNewUserAcquired(@Nonnull final HouseholdInfo householdInfo) {
    }

    /**
     * The current profile was switched to the one with the given ID (null when none was persisted).
     */
    public void onCurrentProfileSwitched(@Nullable final String profileId,
            @Nonnull final HouseholdInfo householdInfo) {
    }

    /**
     * The user's AV marketplace changed.
     */
    public void onAvMarketplaceUpdated(@Nonnull final Optional<String> avMarketplace,
            @Nonnull final HouseholdInfo householdInfo) {
    }

    /**
     * The user's current country changed.
     */
    public void onCurrentCountryChanged(@Nonnull final Optional<String> currentCountry,
            @Nonnull final HouseholdInfo householdInfo) {
    }

    /**
     * The user's video country of record changed.
     */
    public void onVideoCountryOfRecordChanged(@Nonnull final Optional<String> videoCountryOfRecord,
            @Nonnull final HouseholdInfo householdInfo) {
    }
}
