/*
 * Bundles the household's users, profiles and video region info, checking them once at
 * construction. Four Optional values are drawn from the video region up front, so each is present
 * exactly when a region is present. The other accessors delegate to Users, Profiles or
 * VideoRegionInfo.
 */
package com.amazon.avod.identity;

import com.amazon.avod.profile.model.ProfileModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the users, profiles and video region information of the current device's household.
 */
public class HouseholdInfo implements Serializable {
    private final Users mUsers;
    private final Profiles mProfiles;
    private final VideoRegion.VideoRegionInfo mVideoRegionInfo;
    /**
     * These four are fixed in the constructor and never recomputed.
     */
    private final Optional<CountryCode> mVideoCountryOfRecord;
    private final Optional<String> mAvMarketplace;
    private final Optional<String> mVideoCountryOfRecordString;
    private final Optional<String> mCurrentCountryString;

    /**
     * Creates a new {@link HouseholdInfo}. Profiles cannot be available without a signed in user.
     */
    public HouseholdInfo(@Nonnull final Users users, @Nonnull final Profiles profiles, @Nonnull final VideoRegion.VideoRegionInfo videoRegionInfo) {
        // A null argument throws NullPointerException before any further check.
        mUsers = Preconditions.checkNotNull(users, "users");
        mProfiles = Preconditions.checkNotNull(profiles, "profiles");
        mVideoRegionInfo = Preconditions.checkNotNull(videoRegionInfo, "videoRegionInfo");

        // Rule: with no signed-in user, any Profiles status other than AVAILABLE passes; AVAILABLE
        // throws IllegalArgumentException.
        if (!mUsers.getCurrentUser().isPresent()) {
            Preconditions.checkArgument(mProfiles.getStatus() != Profiles.Status.AVAILABLE,
                    "Cannot have available profiles without a signed in account.");
        }

        // Each Optional.of below throws NullPointerException if the region's getter returns null.
        final Optional<VideoRegion> videoRegion = mVideoRegionInfo.videoRegion;
        mVideoCountryOfRecord = videoRegion.isPresent() ? Optional.of(videoRegion.get().getVideoCountryOfRecord()) : Optional.<CountryCode> absent();
        mAvMarketplace = videoRegion.isPresent() ? Optional.of(videoRegion.get().getAvMarketplace()) : Optional.<String> absent();
        mVideoCountryOfRecordString = videoRegion.isPresent() ? Optional.of(videoRegion.get().getVideoCountryOfRecordString()) : Optional.<String> absent();
        mCurrentCountryString = videoRegion.isPresent() ? Optional.of(videoRegion.get().getCurrentCountry()) : Optional.<String> absent();
    }

    @Nonnull
    public Users getUsers() {
        return mUsers;
    }

    @Nonnull
    public Profiles getProfiles() {
        return mProfiles;
    }

    @Nonnull
    public VideoRegion.VideoRegionInfo getVideoRegionInfo() {
        return mVideoRegionInfo;
    }

    @Nonnull
    public Optional<User> getCurrentUser() {
        return mUsers.getCurrentUser();
    }

    @Nonnull
    public Optional<ProfileModel> getCurrentProfile() {
        return mProfiles.getCurrentProfile();
    }

    @Nullable
    public String getCurrentProfileId() {
        // Returns null rather than an absent Optional when there is no current profile;
        // getCurrentProfile is called twice.
        return mProfiles.getCurrentProfile().isPresent() ? mProfiles.getCurrentProfile().get().getProfileId() : null;
    }

    /**
     * @deprecated
     */
    @Deprecated
    @Nonnull
    public Optional<User> getDevicePrimaryUser() {
        return mUsers.getDevicePrimaryUser();
    }

    /**
     * @return All registered users.
     *
     * @deprecated registered users can be looked up through {@link #getUsers()}.
     */
    @Deprecated
    @Nonnull
    public ImmutableSet<User> getAllRegisteredUsers() {
        return mUsers.getAllRegisteredUsers();
    }

    /**
     * @deprecated registered users can be looked up through {@link #getUsers()}.
     */
    @Deprecated
    @Nonnull
    public Optional<User> getRegisteredUser(@Nonnull final String userId) {
        return mUsers.getRegisteredUser(userId);
    }

    @Nonnull
    public Optional<CountryCode> getVideoCountryOfRecord() {
        return mVideoCountryOfRecord;
    }

    @Nonnull
    public Optional<String> getVideoCountryOfRecordString() {
        return mVideoCountryOfRecordString;
    }

    @Nonnull
    public Optional<String> getAvMarketplace() {
        return mAvMarketplace;
    }

    @Nonnull
    public Optional<String> getCurrentCountryString() {
        return mCurrentCountryString;
    }

    public boolean hasValidVideoRegion() {
        // True exactly when the four region-derived getters return present values.
        return getVideoRegion().isPresent();
    }

    @Nonnull
    public Optional<VideoRegionError> getVideoRegionAbsenceReason() {
        // Read straight from the region info; the constructor never checks it against videoRegion.
        return mVideoRegionInfo.absenceReason;
    }

    @Nonnull
    public Optional<VideoRegion> getVideoRegion() {
        return mVideoRegionInfo.videoRegion;
    }

    @Override
    public String toString() {
        // The derived country and marketplace fields are left out; they follow from the region
        // info already printed.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("users", mUsers)
            .add("profiles", mProfiles)
            .add("videoRegion", mVideoRegionInfo)
            .toString();
    }
}
