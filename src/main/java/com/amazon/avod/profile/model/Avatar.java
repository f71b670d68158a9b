package com.amazon.avod.profile.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/** See {@link ProfileModel} */
public class Avatar implements Serializable {
    /**
     * Both fields are required. A payload missing either one fails in the constructor checks
     * instead of producing a partial avatar.
     */
    private final String mAvatarId;
    private final AvatarUrls mAvatarUrls;

    /** Constructs a new {@link Avatar} */
    @JsonCreator
    Avatar(@JsonProperty("avatarId") @Nonnull final String avatarId,
                  @JsonProperty("avatarUrls") @Nonnull final AvatarUrls avatarUrls) {
        // The constructor is package-private, so outside this package only Jackson builds
        // instances.
        mAvatarId = Preconditions.checkNotNull(avatarId, "avatarId");
        mAvatarUrls = Preconditions.checkNotNull(avatarUrls, "avatarUrls");
    }

    /** @return the id of this avatar */
    @Nonnull
    public String getAvatarId() {
        return mAvatarId;
    }

    /** @return a {@link AvatarUrls} object */
    @Nonnull
    public AvatarUrls getAvatarUrls() {
        return mAvatarUrls;
    }
}
