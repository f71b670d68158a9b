/*
 * Immutable value for a stored license: a type, an expiry time in epoch seconds and a
 * viewing-hours count, with -1 marking fields that do not apply. Instances are built through the
 * static factories, and the constructor enforces which fields each type must have. The expiry
 * checks compare the stored seconds with the current clock, and isPlayable adds a 30-second
 * margin. The nested LicenseType maps between enum constants and their DB names.
 */
package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the various flavors of long-term DRM content rights supported by the current implementation.
 */
public class DrmStoredRights {
    /** Stands for "Don't care / irrelevant / not applicable". */
    public static final long MEANINGLESS = -1;
    /**
     * Minimum number of seconds a license needs to have before its expiry, in order to be
     * treated as playable.
     */
    private static final long MIN_VIEWING_PERIOD_SECONDS = 30L;

    /**
     * Never null, because the constructor checks it.
     */
    private final LicenseType mLicenseType;
    /**
     * Holds epoch seconds, or MEANINGLESS when there is no expiry.
     */
    private final long mExpiryTimeInSeconds;
    /**
     * Holds a count set only for EXPIRES_AFTER_FIRST_USE; every other type stores MEANINGLESS.
     */
    private final long mViewingHours;

    @Nonnull public static DrmStoredRights newEternalLicense() {
        return new DrmStoredRights(LicenseType.ETERNAL, MEANINGLESS, MEANINGLESS);
    }

    @Nonnull public static DrmStoredRights newMissingLicense() {
        return new DrmStoredRights(LicenseType.MISSING, MEANINGLESS, MEANINGLESS);
    }

    @Nonnull public static DrmStoredRights newFixedPeriodLicense(final long expiryTimeInSeconds) {
        return new DrmStoredRights(LicenseType.FIXED_PERIOD, expiryTimeInSeconds, MEANINGLESS);
    }

    @Nonnull public static DrmStoredRights newExpiresAfterFirstUseLicense(final long expiryTimeInSeconds,
            final long viewingHours) {
        return new DrmStoredRights(LicenseType.EXPIRES_AFTER_FIRST_USE, expiryTimeInSeconds, viewingHours);
    }

    @Nonnull public static DrmStoredRights fromPersistedData(
            @Nonnull final LicenseType mLicenseType,
            final long mExpiryTimeInSeconds,
            final long mViewingHours) {
        return new DrmStoredRights(mLicenseType, mExpiryTimeInSeconds, mViewingHours);
    }
    /**
     * Constructor. Use one of the helper factory methods to create the correct type of DrmStoredRights object.
     */
    DrmStoredRights(@Nonnull final LicenseType licenseType, final long expiryTimeInSeconds, final long viewingHours) {
        Preconditions.checkNotNull(licenseType, "Bad DRM content rights [%s]: null license type field", this);

        // A MISSING license ignores any passed-in expiry time and viewing hours
        if (licenseType == LicenseType.MISSING) {
            // Normalising both fields makes every missing license equal, with the same hash,
            // whatever values were stored with it.
            DLog.logf("Returning Missing license, passed in expiry time %s, passed in viewing hours %s", expiryTimeInSeconds, viewingHours);
            mLicenseType = licenseType;
            mExpiryTimeInSeconds = MEANINGLESS;
            mViewingHours = MEANINGLESS;
            return;
        }

        // Only -1 means that no expiry is set; any other value, including 0, counts as an expiry
        // time.
        final boolean hasExpiryTime = expiryTimeInSeconds != MEANINGLESS;

        if (licenseType == LicenseType.FIXED_PERIOD) {
            // checkState throws IllegalStateException, not IllegalArgumentException.
            Preconditions.checkState(hasExpiryTime, "Bad content rights: '%s' license with no expiry time", licenseType);
        }
        if (licenseType == LicenseType.ETERNAL) {
            Preconditions.checkState(!hasExpiryTime, "Bad content rights: '%s' license with expiry time = %ss", licenseType, expiryTimeInSeconds);
        }
        // Viewing hours must be set exactly when the type is EXPIRES_AFTER_FIRST_USE. So
        // newExpiresAfterFirstUseLicense(t, -1) throws, and so does fromPersistedData(ETERNAL, -1,
        // 5).
        Preconditions.checkState((licenseType == LicenseType.EXPIRES_AFTER_FIRST_USE) == (viewingHours != MEANINGLESS), "Bad content rights: '%s' license with viewing hours = %s", licenseType, viewingHours);

        mLicenseType = licenseType;
        mExpiryTimeInSeconds = expiryTimeInSeconds;
        mViewingHours = viewingHours;
    }

    /**
     * @return true if this license allows playback, i.e. it is neither missing nor expired or expiring soon;
     * false otherwise
     */
    public boolean isPlayable() {
        // Uses the margin check rather than isExpired, so a license 10 s from expiry is not
        // playable even though it is not yet expired.
        return !isMissing() && !isExpiredOrExpiringSoon();
    }

    /**
     * @return true if missing, false otherwise
     */
    public boolean isMissing() {
        return mLicenseType == LicenseType.MISSING;
    }

    /**
     * @return true if this license can expire (i.e. fixed period or expires after first use), false otherwise
     */
    public boolean isExpirable() {
        return (mLicenseType == LicenseType.FIXED_PERIOD) || (mLicenseType == LicenseType.EXPIRES_AFTER_FIRST_USE);
    }

    /**
     * @return true if this license is expirable and its expiry time is already reached,
     * false otherwise
     */
    public boolean isExpired() {
        if (!isExpirable()) {
            return false;
        }
        // Milliseconds are truncated to whole seconds, and the comparison is >=. With expiry 1000,
        // a clock at 1000.9 s reads as 1000, which counts as expired.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= mExpiryTimeInSeconds;
    }

    /**
     * @return true if this license is expired or expiring "soon"
     * (expiry time is less than {@link #MIN_VIEWING_PERIOD_SECONDS} from now);
     * false otherwise
     */
    public boolean isExpiredOrExpiringSoon() {
        if (!isExpirable()) {
            return false;
        }
        // With expiry 1000 the threshold is 970. At 975 s this returns true, and at 969 s it
        // returns false.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= mExpiryTimeInSeconds - MIN_VIEWING_PERIOD_SECONDS;
    }

    @Nonnull
    public LicenseType getLicenseType() {
        return mLicenseType;
    }

    public long getExpiryTimeInSeconds() {
        return mExpiryTimeInSeconds;
    }

    public long getViewingHours() {
        return mViewingHours;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Objects.hashCode(mLicenseType, mExpiryTimeInSeconds, mViewingHours);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DrmStoredRights that = (DrmStoredRights) o;
        return Objects.equal(mLicenseType, that.mLicenseType) &&
                Objects.equal(mExpiryTimeInSeconds, that.mExpiryTimeInSeconds) &&
                Objects.equal(mViewingHours, that.mViewingHours);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("type '");
        sb.append(mLicenseType);
        sb.append("'");

        if (mExpiryTimeInSeconds != MEANINGLESS) {
            // Formats in the default time zone, with a 12-hour clock and a zone suffix. The
            // seconds are multiplied by 1000 because Date takes milliseconds.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' hh:mm z", Locale.US);

            sb.append(": valid until ");
            sb.append(sdf.format(new Date(mExpiryTimeInSeconds * 1000L)));
        }

        if (mViewingHours != MEANINGLESS) {
            sb.append(": viewable for ");
            sb.append(mViewingHours);
            sb.append(" hours");
        }

        return sb.toString();
    }

    @Nonnull
    public String toQosNote() {
        // Starts from the short name, so fixed-period rights print as "started", not
        // "fixed_period".
        final MoreObjects.ToStringHelper sb = MoreObjects.toStringHelper("")
            .addValue(mLicenseType.getNameShort());

        if (mExpiryTimeInSeconds != MEANINGLESS) {
            // Uses a 24-hour, zoneless format in the default time zone.
            sb.add("until", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
                    .format(new Date(mExpiryTimeInSeconds * 1000L)));
        }

        if (mViewingHours != MEANINGLESS) {
            // For example, 48 viewing hours gives "viewable=48hrs".
            sb.add("viewable", String.format(Locale.US, "%dhrs", mViewingHours));
        }

        return sb.toString();
    }

    /**
     * The DRM license types we support for long-term retention.
     */
    public enum LicenseType {
        ETERNAL("eternal"),
        /**
         * Only these two constants have a short name that differs from the DB name.
         */
        FIXED_PERIOD("fixed_period", "started"),
        EXPIRES_AFTER_FIRST_USE("expires_after_first_use", "unstarted"),
        MISSING("missing");

        /**
         * The map is filled after every constant exists. Guava's builder throws on duplicate keys,
         * so each DB name must be distinct.
         */
        private static final ImmutableMap<String, LicenseType> NAME_MAP =
            new ImmutableMap.Builder<String, LicenseType>()
                .put(ETERNAL.mNameInDB, ETERNAL)
                .put(FIXED_PERIOD.mNameInDB, FIXED_PERIOD)
                .put(EXPIRES_AFTER_FIRST_USE.mNameInDB, EXPIRES_AFTER_FIRST_USE)
                .put(MISSING.mNameInDB, MISSING)
              .build();

        private final String mNameInDB;
        private final String mNameShort;

        /**
         * Uses one string as both the DB name and the short name.
         */
        LicenseType(@Nonnull final String nameInDbAndShort) {
            this(nameInDbAndShort, nameInDbAndShort);
        }

        LicenseType(@Nonnull final String nameInDb, @Nonnull final String nameShort) {
            mNameInDB = nameInDb;
            mNameShort = nameShort;
        }

        @Nonnull
        public static LicenseType fromString(@Nullable final String licenseTypeString) {
            // ImmutableMap.get returns null for an unknown or null key, so both cases fall through
            // to MISSING instead of throwing.
            LicenseType errorCode = NAME_MAP.get(licenseTypeString);
            if (errorCode == null) {
                DLog.logf("Unknown licenseType, LicenseType for licenseTypeString %s not found in map. returning MISSING license", licenseTypeString);
                errorCode = LicenseType.MISSING;
            }
            return errorCode;
        }

        @Nonnull
        public String getDBName() {
            return mNameInDB;
        }

        @Nonnull
        public String getNameShort() {
            return mNameShort;
        }

        /**
         * Returning the DB name means DrmStoredRights.toString prints, for example, "type
         * 'fixed_period'".
         */
        @Override
        public String toString() {
            return getDBName();
        }
    }

}
