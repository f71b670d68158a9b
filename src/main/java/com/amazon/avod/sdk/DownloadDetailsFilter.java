package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.sdk.DownloadDetails.Field;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A filter for the {@link DownloadDetails}.  The filter matches only the fields for which they are set.
 */
public class DownloadDetailsFilter implements Parcelable {
    /**
     * Bundle key for the list of Field names being tested; writeToBundle writes it and the Bundle
     * constructor reads it back.
     */
    private static final String FIELD_NAMES_TO_TEST = "FIELD_NAMES_TO_TEST";

    /**
     * The set of attributes that are included in the filter
     */
    private final Set<DownloadDetails.Field> mFieldsToTest = new HashSet<>();
    /**
     * Identifiers for the TITLE_IDS check, where one match is enough. A non-null ASIN is also
     * stored here, and the Set removes the duplicate when a filter is rebuilt from a Bundle.
     */
    private final Set<String> mTitleIdentifiers = new HashSet<>();

    @Deprecated
    @Nullable
    private final String mAsin;
    @Nullable
    private final String mDirectedId;
    @Nullable
    private final String mOwningAppPackageName;
    /**
     * A primitive, so it cannot mark "unset". It is compared only when DOWNLOADED_FILE_SIZE is in
     * mFieldsToTest, and 0 is a real filter value.
     */
    private final long mDownloadedFileSize;
    @Nullable
    private final String mDownloadedFilePath;
    @Nullable
    private final DownloadState mDownloadState;
    @Nullable
    private final DownloadLocation mDownloadLocation;

    private DownloadDetailsFilter(@Nonnull final Builder builder) {
        this(builder.mFieldsToTest, builder.mAsin, builder.mDirectedId, builder.mOwningAppPackageName,
             builder.mDownloadedFileSize, builder.mDownloadedFilePath, builder.mDownloadState,
             builder.mDownloadLocation, builder.mTitleIdentifiers);
    }

    private DownloadDetailsFilter(@Nonnull final Parcel in) {
        this(in.readBundle());
    }

    private DownloadDetailsFilter(@Nonnull final Bundle bundle) {
        // Reads back exactly the keys writeToBundle writes. A missing size reads as 0 and a
        // missing TITLE_IDS key gives an empty set. An unknown state or location name throws from
        // valueOf.
        this(Field.valuesOf(bundle.getStringArrayList(FIELD_NAMES_TO_TEST)),
             bundle.getString(Field.ASIN.getBundleKey()),
             bundle.getString(Field.DIRECTED_ID.getBundleKey()),
             bundle.getString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey()),
             bundle.getLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey()),
             bundle.getString(Field.DOWNLOADED_FILE_PATH.getBundleKey()),
             downloadStateFromString(bundle.getString(Field.DOWNLOAD_STATE.getBundleKey())),
             downloadLocationFromString(bundle.getString(Field.DOWNLOAD_LOCATION.getBundleKey())),
             bundle.containsKey(Field.TITLE_IDS.getBundleKey()) ? bundle.getStringArrayList(Field.TITLE_IDS
             .getBundleKey()) : new HashSet<String>());
    }


    private DownloadDetailsFilter(@Nonnull final Collection<DownloadDetails.Field> fieldsToTest,
                                  @Nullable final String asin,
                                  @Nullable final String directedId,
                                  @Nullable final String owningAppPackageName,
                                  final long downloadedFileSize,
                                  @Nullable final String downloadedFilePath,
                                  @Nullable final DownloadState downloadState,
                                  @Nullable final DownloadLocation downloadLocation,
                                  @Nonnull final Collection<String> titleIdentifiers) {
        // Copies into this filter's own sets, so later changes to the Builder do not change a
        // built filter.
        this.mFieldsToTest.addAll(fieldsToTest);
        this.mAsin = asin;
        this.mDirectedId = directedId;
        this.mOwningAppPackageName = owningAppPackageName;
        this.mDownloadedFileSize = downloadedFileSize;
        this.mDownloadedFilePath = downloadedFilePath;
        this.mDownloadState = downloadState;
        this.mDownloadLocation = downloadLocation;
        // The ASIN also counts as a title identifier, so an ASIN filter and its TITLE_IDS check
        // agree.
        if (asin != null) {
            mTitleIdentifiers.add(asin);
        }
        mTitleIdentifiers.addAll(titleIdentifiers);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Return a filter that will match all instances of {@link DownloadDetails}.
     *
     * @return a filter with no fields to test
     */
    @Nonnull
    public static DownloadDetailsFilter all() {
        // With no fields to test, apply returns true for every non-null DownloadDetails.
        return builder().build();
    }

    /**
     * Checks that each attribute has the expected value.  If any attribute fails, then this method will return false.
     *
     * @param downloadDetails the object to validate.  A null object never matches.
     * @return true if the object matches the filter
     */
    public boolean apply(@Nullable final DownloadDetails downloadDetails) {
        if (downloadDetails == null) {
            return false;
        }

        // All tested fields must match. An empty field set matches everything, and the HashSet
        // order does not change the result.
        for (final Field field : mFieldsToTest) {
            if (!fieldMatches(field, downloadDetails)) {
                return false;
            }
        }

        return true;
    }

    private boolean fieldMatches(@Nonnull final Field field, @Nonnull final DownloadDetails downloadDetails) {
        // Any one identifier is enough. With no identifiers the check always fails, so the whole
        // filter never matches.
        if (field == Field.TITLE_IDS) {
            for (final String titleId : mTitleIdentifiers) {
                if (downloadDetails.matchesTitleIdentifier(titleId)) {
                    return true;
                }
            }
            return false;
        } else if (field == Field.ASIN) {
            // ASIN goes through title-identifier matching rather than plain equality with a stored
            // value.
            return downloadDetails.matchesTitleIdentifier(mAsin);
        } else if (field == Field.DIRECTED_ID) {
            // Through the helper below, a null filter value matches only a null value on the
            // details.
            return equals(mDirectedId, downloadDetails.getDirectedId());
        } else if (field == Field.OWNING_APP_PACKAGE_NAME) {
            return equals(mOwningAppPackageName, downloadDetails.getOwningAppPackageName());
        } else if (field == Field.DOWNLOADED_FILE_SIZE) {
            return mDownloadedFileSize == downloadDetails.getDownloadedFileSize();
        } else if (field == Field.DOWNLOADED_FILE_PATH) {
            return equals(mDownloadedFilePath, downloadDetails.getDownloadedFilePath());
        } else if (field == Field.DOWNLOAD_STATE) {
            return equals(mDownloadState, downloadDetails.getDownloadState());
        } else if (field == Field.DOWNLOAD_LOCATION) {
            return equals(mDownloadLocation, downloadDetails.getDownloadLocation());
        }
        // A Field with no branch here never matches. A new Field needs its own branch, or every
        // filter that tests it rejects everything.
        return false;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DownloadDetailsFilter)) {
            return false;
        }

        final DownloadDetailsFilter that = (DownloadDetailsFilter) obj;

        // Compares every stored value, including values of fields that are not tested. Two filters
        // can act the same and still be unequal. The file size is autoboxed and compared by value.
        return equals(mFieldsToTest, that.mFieldsToTest)
                && equals(mAsin, that.mAsin)
                && equals(mDirectedId, that.mDirectedId)
                && equals(mOwningAppPackageName, that.mOwningAppPackageName)
                && equals(mDownloadedFileSize, that.mDownloadedFileSize)
                && equals(mDownloadedFilePath, that.mDownloadedFilePath)
                && equals(mDownloadState, that.mDownloadState)
                && equals(mDownloadLocation, that.mDownloadLocation)
                && equals(mTitleIdentifiers, that.mTitleIdentifiers);
    }

    /**
     * @return a hash of the fields in the filter
     */
    @Override
    public int hashCode() {
        // Must hash the same fields that equals compares, so that equal filters get equal hashes.
        return Objects.hashCode(mFieldsToTest, mAsin, mDirectedId, mOwningAppPackageName, mDownloadedFileSize,
                                mDownloadedFilePath, mDownloadState, mDownloadLocation, mTitleIdentifiers);
    }

    /**
     * A two-argument helper, separate from equals(Object). Two nulls count as equal.
     */
    private <T> boolean equals(@Nullable final T actual, @Nullable final T expected) {
        return (actual == null && expected == null) || (actual != null && actual.equals(expected));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The parcel holds one Bundle, which the Parcel constructor reads back with readBundle.
        // Both formats therefore share writeToBundle.
        final Bundle bundle = new Bundle();
        writeToBundle(bundle);
        out.writeBundle(bundle);
    }

    public void writeToBundle(final Bundle out) {
        // Fields are stored by enum name(). Renaming a Field constant stops older Bundles from
        // being read.
        final ArrayList<String> fieldNamesToTest = new ArrayList<>();
        for (final Field field : mFieldsToTest) {
            fieldNamesToTest.add(field.name());
        }
        out.putStringArrayList(FIELD_NAMES_TO_TEST, fieldNamesToTest);
        // The ASIN is written on its own and is also inside the TITLE_IDS list. Reading re-adds
        // it, and the Set absorbs the duplicate.
        out.putString(Field.ASIN.getBundleKey(), mAsin);
        out.putString(Field.DIRECTED_ID.getBundleKey(), mDirectedId);
        out.putString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey(), mOwningAppPackageName);
        out.putLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey(), mDownloadedFileSize);
        out.putString(Field.DOWNLOADED_FILE_PATH.getBundleKey(), mDownloadedFilePath);
        // Enums are stored by name() and restored with valueOf. A null value round-trips as null.
        out.putString(Field.DOWNLOAD_STATE.getBundleKey(), stringFromDownloadState(mDownloadState));
        out.putString(Field.DOWNLOAD_LOCATION.getBundleKey(), stringFromDownloadLocation(mDownloadLocation));
        out.putStringArrayList(Field.TITLE_IDS.getBundleKey(), new ArrayList<>(mTitleIdentifiers));
    }

    @Nonnull
    public static final Creator<DownloadDetailsFilter> CREATOR = new Creator<DownloadDetailsFilter>() {
        @Override
        public DownloadDetailsFilter createFromParcel(@Nonnull final Parcel in) {
            return new DownloadDetailsFilter(in);
        }

        @Override
        public DownloadDetailsFilter[] newArray(final int size) {
            return new DownloadDetailsFilter[size];
        }
    };

    @Nullable
    private static DownloadState downloadStateFromString(@Nullable final String val) {
        // valueOf throws IllegalArgumentException for a name this enum does not have.
        return val == null ? null : DownloadState.valueOf(val);
    }

    @Nullable
    private static DownloadLocation downloadLocationFromString(@Nullable final String val) {
        return val == null ? null : DownloadLocation.valueOf(val);
    }

    @Nullable
    private static String stringFromDownloadState(@Nullable final DownloadState val) {
        return val == null ? null : val.name();
    }

    @Nullable
    private static String stringFromDownloadLocation(@Nullable final DownloadLocation val) {
        return val == null ? null : val.name();
    }

    /**
     * A builder class for {@link DownloadDetailsFilter}
     */
    public static class Builder {

        /**
         * Each setter marks its field as tested even when the value is null. A null value then
         * means the details must hold null.
         */
        private final Set<DownloadDetails.Field> mFieldsToTest = new HashSet<>();
        private final Set<String> mTitleIdentifiers = new HashSet<>();
        private String mAsin;
        private String mDirectedId;
        private String mOwningAppPackageName;
        private long mDownloadedFileSize;
        private String mDownloadedFilePath;
        private DownloadState mDownloadState;
        private DownloadLocation mDownloadLocation;

        private Builder() {
        }

        /**
         * Only filter on Downloads that match the given ASIN. The ASIN is also added to the title identifiers.
         *
         * @param asin the asin to filter on
         * @return the builder
         */
        @Nonnull
        @Deprecated
        public Builder asin(@Nullable final String asin) {
            // Enables both the ASIN and TITLE_IDS checks. The ASIN is added to the identifiers as
            // well.
            this.mAsin = asin;
            mFieldsToTest.add(Field.ASIN);
            mTitleIdentifiers.add(asin);
            // The empty set adds no identifiers and only marks TITLE_IDS as tested.
            return titleIdentifiers(new HashSet<String>());
        }

        /**
         * Sets the title identifier (an Asin or an OfferId)
         *
         * @param titleIdentifier the title identifier to filter on
         * @return the builder
         */
        @Nonnull
        public Builder titleIdentifier(@Nullable final String titleIdentifier) {
            // Identifiers add up across calls instead of replacing each other. Calling this with
            // "a" and then "b" matches either one.
            Set<String> titleIdentifiers = new HashSet<>();
            titleIdentifiers.add(titleIdentifier);
            return titleIdentifiers(titleIdentifiers);
        }

        /**
         * Sets a set of title identifiers. If any one of the identifiers matches the download details, then
         * this filter matches that download metadata.
         *
         * @param titleIdentifiers a set of title identifiers
         * @return the builder
         */
        @Nonnull
        public Builder titleIdentifiers(@Nullable final Set<String> titleIdentifiers) {
            // Adds to any identifiers already set. An empty set still enables TITLE_IDS, which
            // never matches when no identifiers exist at all.
            for (String identifier : titleIdentifiers) {
                mTitleIdentifiers.add(identifier);
            }

            mFieldsToTest.add(Field.TITLE_IDS);
            return this;
        }

        /**
         * Only filter on Downloads that have the given directedId
         *
         * @param directedId the directedId to filter on
         * @return the builder
         */
        @Nonnull
        public Builder directedId(@Nullable final String directedId) {
            this.mDirectedId = directedId;
            mFieldsToTest.add(Field.DIRECTED_ID);
            return this;
        }

        /**
         * Only filter on Downloads that have the given owningAppPackageName
         *
         * @param owningAppPackageName the owningAppPackageName to filter on
         * @return the builder
         */
        @Nonnull
        public Builder owningAppPackageName(@Nullable final String owningAppPackageName) {
            this.mOwningAppPackageName = owningAppPackageName;
            mFieldsToTest.add(Field.OWNING_APP_PACKAGE_NAME);
            return this;
        }

        /**
         * Only filter on Downloads that have the downloadedFileSize
         *
         * @param downloadedFileSize the downloadedFileSize to filter on
         * @return the builder
         */
        @Nonnull
        public Builder downloadedFileSize(final long downloadedFileSize) {
            // Because 0 is a valid size, only the field set tells "filter on 0" apart from "not
            // filtering".
            this.mDownloadedFileSize = downloadedFileSize;
            mFieldsToTest.add(Field.DOWNLOADED_FILE_SIZE);
            return this;
        }

        /**
         * Only filter on Downloads that have the given downloadedFilePath
         *
         * @param downloadedFilePath the downloadedFilePath to filter on
         * @return the builder
         */
        @Nonnull
        public Builder downloadedFilePath(@Nullable final String downloadedFilePath) {
            this.mDownloadedFilePath = downloadedFilePath;
            mFieldsToTest.add(Field.DOWNLOADED_FILE_PATH);
            return this;
        }

        /**
         * Only filter on Downloads that have the given downloadState
         *
         * @param downloadState the downloadState to filter on
         * @return the builder
         */
        @Nonnull
        public Builder downloadState(@Nullable final DownloadState downloadState) {
            this.mDownloadState = downloadState;
            mFieldsToTest.add(Field.DOWNLOAD_STATE);
            return this;
        }

        /**
         * Only filter on Downloads that have the given downloadLocation
         *
         * @param downloadLocation the downloadLocation to filter on
         * @return the builder
         */
        @Nonnull
        public Builder downloadLocation(@Nullable final DownloadLocation downloadLocation) {
            this.mDownloadLocation = downloadLocation;
            mFieldsToTest.add(Field.DOWNLOAD_LOCATION);
            return this;
        }

        /**
         * Creates the filter
         *
         * @return the new filter
         */
        @Nonnull
        public DownloadDetailsFilter build() {
            return new DownloadDetailsFilter(this);
        }
    }
}
