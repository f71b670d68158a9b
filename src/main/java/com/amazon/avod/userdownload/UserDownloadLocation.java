package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The storage a download is written to.
 */
public enum UserDownloadLocation implements MetricParameter {
    INTERNAL_STORAGE("INTERNAL_STORAGE", "Internal"),
    SD_CARD("SD_CARD", "SDCard");

    private final String mPersistenceName;
    private final String mShortName;

    UserDownloadLocation(@Nonnull final String persistenceName, @Nonnull final String shortName) {
        mPersistenceName = persistenceName;
        mShortName = shortName;
    }

    /**
     * @return the name stored in the database
     */
    @Nonnull
    public String getPersistenceName() {
        return mPersistenceName;
    }

    /**
     * @return the name used in logs and reports
     */
    @Nonnull
    public String getShortName() {
        return mShortName;
    }

    /**
     * @throws IllegalArgumentException for a name that is no location's
     */
    @Nonnull
    public static UserDownloadLocation fromPersistenceName(@Nonnull final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");
        for (final UserDownloadLocation location : values()) {
            if (location.mPersistenceName.equals(persistenceName)) {
                return location;
            }
        }
        throw new IllegalArgumentException("Unknown download location: " + persistenceName);
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mShortName;
    }
}
