/*
 * Holds one profile as read from JSON by Jackson. The constructor maps each named property and
 * rejects null for every field except the default flag, which is a primitive. All fields are
 * final, so a built instance does not change.
 */
package com.amazon.avod.profile.model;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/** Represents a user profile */
public class ProfileModel implements Serializable {
    /**
     * Identifier of the profile; GetProfilesResponseParser rejects a response in which two
     * profiles share this value.
     */
    private final String mProfileId;
    /**
     * Name of the profile.
     */
    private final String mName;
    /**
     * Age group of the profile. Possible values: CHILD, TEEN, ADULT.
     */
    private final ProfileAgeGroup mProfileAgeGroup;
    /**
     * true when the profile is the default profile, false otherwise.
     */
    private final boolean mIsDefaultProfile;
    /**
     *  Reference to an {@link Avatar} object
     */
    private final Avatar mAvatar;

    @JsonCreator
    public ProfileModel(
            @JsonProperty("profileId") @Nonnull final String profileId,
            @JsonProperty("name") @Nonnull final String name,
            @JsonProperty("profileAgeGroup") @Nonnull final ProfileAgeGroup profileAgeGroup,
            @JsonProperty("isDefaultProfile") final boolean isDefaultProfile,
            @JsonProperty("avatar") @Nonnull  final Avatar avatar) {
        // A missing or null key arrives here as null and fails with a NullPointerException naming
        // the key. A missing isDefaultProfile becomes false under Jackson's default handling of
        // primitives.
        mProfileId = Preconditions.checkNotNull(profileId, "profileId");
        mName = Preconditions.checkNotNull(name, "name");
        mProfileAgeGroup = Preconditions.checkNotNull(profileAgeGroup, "profileAgeGroup");
        mIsDefaultProfile = isDefaultProfile;
        mAvatar = Preconditions.checkNotNull(avatar, "avatar");
    }

    @Nonnull
    public String getProfileId() {
        return mProfileId;
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    public ProfileAgeGroup getProfileAgeGroup() {
        return mProfileAgeGroup;
    }

    @Nonnull
    public Avatar getAvatar() {
        return mAvatar;
    }

    @Nonnull
    public String getAvatarId() {
        // Reads through the avatar, which cannot be null because the constructor rejects a null
        // avatar.
        return mAvatar.getAvatarId();
    }

    public boolean isDefaultProfile() {
        return mIsDefaultProfile;
    }
    
    @Nonnull
    @Override
    public String toString() {
        // Prints only a masked id, the age group and the default flag; the name and avatar are
        // left out.
        return MoreObjects
                .toStringHelper(this)
                .add("id", DLog.maskString(mProfileId))
                .add("ageGroup", mProfileAgeGroup.name())
                .add("isDefault", mIsDefaultProfile)
                .toString();
    }
}
