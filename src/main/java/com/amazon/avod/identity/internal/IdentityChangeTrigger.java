/*
 * Decides which identity change events to broadcast by comparing the current household with the
 * identity data last persisted, and carries the resulting ordered event list along with both
 * inputs. Instances come from the static resolveChangeTrigger, which first compares the
 * package-level user's account ID. A user change returns at once with invalidation and/or
 * acquisition events. Only when the user is unchanged are profile, marketplace, video country of
 * record and current country compared, each difference adding one event and bumping a Profiler
 * counter. An empty event list means the two sides count as a match, which toString reports.
 */
package com.amazon.avod.identity.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.identity.VideoRegionError;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * This contains the relevant results of the check of whether the current identity data
 * is considered a match for the persisted identity data last stored by Identity component.
 */
public class IdentityChangeTrigger {
    /**
     * The list of updates to broadcast with regards to change in identity data.
     * Note that even if this is empty, the current and persisted data may differ in insignificant ways.
     * This list is ordered where needed (ie. OldUserInvalidated is before NewUserAcquired)
     */
    private final ImmutableList<IdentityChangeEvent> mEventsToBroadcastOnTrigger;

    /** The current identity data. */
    private final HouseholdInfo mCurrentHousehold;

    /** The last known identity data known prior to change being checked. */
    private final PersistenceStore.IdentityPersistenceData mPersistedData;

    /**
     * Package-private; each argument must be non-null, and checkNotNull throws
     * NullPointerException naming the offending argument.
     */
    IdentityChangeTrigger(@Nonnull final ImmutableList<IdentityChangeEvent> eventsToBroadcastOnTrigger,
                          @Nonnull final HouseholdInfo currentHousehold,
                          @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
        mEventsToBroadcastOnTrigger = Preconditions.checkNotNull(eventsToBroadcastOnTrigger, "eventsToBroadcastOnTrigger");
        mCurrentHousehold = Preconditions.checkNotNull(currentHousehold, "currentHousehold");
        mPersistedData = Preconditions.checkNotNull(persistedData, "persistedData");
    }

    /**
     * An empty list means no significant change was found.
     */
    @Nonnull
    public ImmutableList<IdentityChangeEvent> getEventsToBroadcastOnTrigger() {
        return mEventsToBroadcastOnTrigger;
    }

    @Nonnull
    public HouseholdInfo getCurrentHousehold() {
        return mCurrentHousehold;
    }

    /**
     * This is the persisted data as used in the comparison, which may be the copy with the default
     * profile ID filled in rather than the value originally passed in.
     */
    @Nonnull
    public PersistenceStore.IdentityPersistenceData getPersistedData() {
        return mPersistedData;
    }

    /**
     * Compares the current household against the persisted identity data.
     *
     * @return {@code IdentityChangeTrigger} which encapsulates the identity change trigger event, with the relevant content to initialize it.
     */
    @Nonnull
    public static IdentityChangeTrigger resolveChangeTrigger(@Nonnull final HouseholdInfo currentHousehold,
                                                             @Nonnull PersistenceStore.IdentityPersistenceData persistedData) {

        /* When profiles are available but none was persisted, treat the default profile as the persisted one. */
        if (currentHousehold.getProfiles().getStatus() == Profiles.Status.AVAILABLE && persistedData.getProfileId() == null) {
            // Copies every persisted field but substitutes the default profile ID, assuming an
            // available profile list always has a default, since get() throws if it is absent.
            // Example: persisted profile null, default "A", current "B" gives PROFILE_SWITCHED
            // further down; with current "A" nothing is reported.
            persistedData = new PersistenceStore.IdentityPersistenceData(persistedData.getAvMarketplace(),
                                                        persistedData.getDirectedId(),
                                                        currentHousehold.getProfiles().getDefaultProfile().get().getProfileId(),
                                                        persistedData.getCurrentCountry(),
                                                        persistedData.getVideoCountryOfRecord());
        }

        final Optional<User> packageUser = currentHousehold.getUsers().getPackageLevelUser();
        // With no package-level user the current ID is null, so a signed-out household compares as
        // null against the persisted ID.
        final String currentDirectedId = packageUser.isPresent() ? packageUser.get().getAccountId() : null;
        final String persistedDirectedId = persistedData.getDirectedId();

        // Objects.equal is null-safe and treats two nulls as equal, so inside this branch at least
        // one ID is non-null.
        if(!Objects.equal(persistedDirectedId, currentDirectedId)) {
            ImmutableList.Builder<IdentityChangeEvent> identityChangeEventBuilder = ImmutableList.builder();
            // Both present means an account switch; OLD_USER_INVALIDATED must precede
            // NEW_USER_ACQUIRED in the list.
            if (persistedDirectedId != null && currentDirectedId != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:AccountSwitch");
                identityChangeEventBuilder.add(IdentityChangeEvent.OLD_USER_INVALIDATED)
                                          .add(IdentityChangeEvent.NEW_USER_ACQUIRED);
            } else if (currentDirectedId != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:Register");
                identityChangeEventBuilder.add(IdentityChangeEvent.NEW_USER_ACQUIRED);
            } else if (persistedDirectedId != null) {
                Profiler.incrementCounter("IdentityChangeTrigger:Deregister");
                identityChangeEventBuilder.add(IdentityChangeEvent.OLD_USER_INVALIDATED);
            } else {
                // Both IDs null would have compared equal above, so this branch cannot be reached.
                Preconditions2.fail("Unreachable line");
            }

            // On a user change the profile, marketplace and country fields are not compared, so
            // their differences are not reported alongside.
            return new IdentityChangeTrigger(identityChangeEventBuilder.build(), currentHousehold, persistedData);
        } else {
            ImmutableList.Builder<IdentityChangeEvent> identityChangeEventBuilder = ImmutableList.builder();
            final Optional<ProfileModel> currentProfile = currentHousehold.getCurrentProfile();
            final String currentProfileId = currentProfile.isPresent() ? currentProfile.get().getProfileId() : null;
            final String persistedProfileId = persistedData.getProfileId();
            if (!Objects.equal(persistedProfileId, currentProfileId)) {
                // Only a switch between two known profiles is reported; gaining or losing a
                // profile (one side null) adds no event.
                if (persistedProfileId != null && currentProfileId != null) {
                    Profiler.incrementCounter("IdentityChangeTrigger:ProfileSwitch");
                    identityChangeEventBuilder.add(IdentityChangeEvent.PROFILE_SWITCHED);
                }
            }

            // orNull lets an absent current marketplace equal a null persisted one.
            if (!Objects.equal(persistedData.getAvMarketplace(), currentHousehold.getAvMarketplace().orNull())) {
                final VideoRegionError videoRegionError = currentHousehold.getVideoRegionAbsenceReason().orNull();
                // The absence reason is consulted only when the marketplaces differ. A null reason
                // (marketplace present but different) falls to the else branch and reports
                // AV_MARKETPLACE_CHANGE.
                if (videoRegionError == VideoRegionError.NOT_RETRIEVED ||
                        videoRegionError == VideoRegionError.NOT_RETRIEVED_SE ||
                        videoRegionError == VideoRegionError.NOT_RETRIEVED_STE ||
                        videoRegionError == VideoRegionError.NOT_RETRIEVED_UHE ||
                        videoRegionError == VideoRegionError.NOT_RETRIEVED_MATE) {
                    // The video region is not known, so no further changes are checked.
                    Profiler.incrementCounter("IdentityChangeTrigger:VideoRegionUnknown");
                    // Returning early skips the country-of-record and current-country checks, so
                    // the list holds at most PROFILE_SWITCHED.
                    return new IdentityChangeTrigger(identityChangeEventBuilder.build(), currentHousehold, persistedData);
                } else {
                    Profiler.incrementCounter("IdentityChangeTrigger:MarketplaceChange");
                    identityChangeEventBuilder.add(IdentityChangeEvent.AV_MARKETPLACE_CHANGE);
                }
            }

            if (!Objects.equal(persistedData.getVideoCountryOfRecord(), currentHousehold.getVideoCountryOfRecordString().orNull())) {
                Profiler.incrementCounter("IdentityChangeTrigger:VideoCountryOfRecordChange");
                identityChangeEventBuilder.add(IdentityChangeEvent.VIDEO_COUNTRY_OF_RECORD_CHANGE);
            }

            if (!Objects.equal(persistedData.getCurrentCountry(), currentHousehold.getCurrentCountryString().orNull())) {
                Profiler.incrementCounter("IdentityChangeTrigger:CurrentCountryChange");
                identityChangeEventBuilder.add(IdentityChangeEvent.CURRENT_COUNTRY_CHANGE);
            }

            // Events appear in a fixed order, each at most once: PROFILE_SWITCHED,
            // AV_MARKETPLACE_CHANGE, VIDEO_COUNTRY_OF_RECORD_CHANGE, CURRENT_COUNTRY_CHANGE.
            return new IdentityChangeTrigger(identityChangeEventBuilder.build(), currentHousehold, persistedData);
        }
    }

    @Override
    public String toString() {
        // Renders "match" for an empty list, otherwise e.g. "no match ([CURRENT_COUNTRY_CHANGE])".
        final String matchingResult = mEventsToBroadcastOnTrigger.isEmpty() ? "match" : String.format("no match (%s)", mEventsToBroadcastOnTrigger);
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("result", matchingResult)
                .add("current", mCurrentHousehold)
                .add("persisted", mPersistedData)
                .toString();
    }
}
