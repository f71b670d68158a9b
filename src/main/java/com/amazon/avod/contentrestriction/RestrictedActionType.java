package com.amazon.avod.contentrestriction;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * This enum represents all the parts of the application that can be restricted and should more restrictions be added,
 * they must added in this structure.
 */
public enum RestrictedActionType {
    /**
     * Restriction that locks the application.
     */
    APPLICATION_LOCK("VIDEO_STORE_BLOCKED"),
    /**
     * Restriction on playback.
     */
    PLAYBACK("PASSWORD_PROTECT_VIDEO_PLAYBACK"),
    /**
     * Restriction on purchases.
     */
    PURCHASE("PASSWORD_PROTECT_PURCHASE"),
    /**
     * Restriction on downloads; has no admin name.
     */
    DOWNLOAD();

    /**
     * Absent only for DOWNLOAD; the other three constants carry an admin name.
     */
    private final Optional<String> mAdminName;

    /**
     * Used by the constants that name an admin restriction; DOWNLOAD uses the no-argument
     * constructor below.
     */
    private RestrictedActionType(@Nonnull final String adminName) {
        this.mAdminName = Optional.of(adminName);
    }

    private RestrictedActionType() {
        this.mAdminName = Optional.absent();
    }

    /**
     * The admin name of the restriction, if any.
     */
    public Optional<String> getRestrictionAdminName() {
        return this.mAdminName;
    }
}
