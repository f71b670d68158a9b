package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A details object representing the current status of a single local download.
 */
public class DownloadDetails implements Parcelable {

    /** Value used when a bundle carries no unlimited-playback flag. */
    private static final boolean IS_UNLIMITED_DEFAULT = false;

    /** ASIN of this download. */
    private final String mAsin;
    /** DirectedId of this download. */
    private final String mDirectedId;
    /** Package name of app process initiating the download. */
    private final String mOwningAppPackageName;
    /** File size in bytes for this download. */
    private final long mDownloadedFileSize;
    /** File path for this download. */
    private final String mDownloadedFilePath;
    /** Enumerated state of this download. */
    private final DownloadState mDownloadState;
    /** Location used for this download. */
    private final DownloadLocation mDownloadLocation;
    /** Playback of this download is not limited. */
    private final boolean mIsUnlimited;
    /** Title identifiers that share physical download files with this download. */
    private final Set<String> mTitleAliases;

    /**
     * A CREATOR satisfying the Parcelable interface
     */
    public static final Parcelable.Creator<DownloadDetails> CREATOR =
            new Parcelable.Creator<DownloadDetails>() {
        // The parcel holds one Bundle written by writeToParcel, so both sides must share the Field
        // keys.
        public DownloadDetails createFromParcel(Parcel in) {
            return new DownloadDetails(in);
        }

        public DownloadDetails[] newArray(int size) {
            return new DownloadDetails[size];
        }
    };

    /**
     * Construct a details object based on a parcel.
     *
     * @param parcel holding a bundle with this details' content
     */
    private DownloadDetails(Parcel parcel) {
        // The data is read in exactly the form writeToParcel wrote it: a single Bundle.
        this(parcel.readBundle());
    }

    /**
     * Construct a details object based on a bundle.
     *
     * Missing unlimited flags fall back to IS_UNLIMITED_DEFAULT, and missing title ids fall
     * back to a set holding only the ASIN.
     *
     * @param bundle with this details' content.
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    private DownloadDetails(final Bundle bundle) {
        // Missing values become defaults: size 0, state and location UNKNOWN, not unlimited. The
        // titles become a set holding only the ASIN, or only null if that is missing too. A stored
        // state name that is not a DownloadState constant makes valueOf throw
        // IllegalArgumentException.
        this(
                bundle.getString(Field.ASIN.getBundleKey()),
                bundle.getString(Field.DIRECTED_ID.getBundleKey()),
                bundle.getString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey()),
                bundle.getLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey()),
                bundle.getString(Field.DOWNLOADED_FILE_PATH.getBundleKey()),
                downloadStateFromString(bundle.getString(Field.DOWNLOAD_STATE.getBundleKey())),
                downloadLocationFromString(bundle.getString(Field.DOWNLOAD_LOCATION.getBundleKey())),
                bundle.containsKey(Field.IS_UNLIMITED.getBundleKey())
                        ? bundle.getBoolean(Field.IS_UNLIMITED.getBundleKey())
                        : IS_UNLIMITED_DEFAULT,
                bundle.containsKey(Field.TITLE_IDS.getBundleKey())
                        ? new HashSet<String>(bundle.getStringArrayList(Field.TITLE_IDS.getBundleKey()))
                        : new HashSet<String>(Arrays.asList(bundle.getString(Field.ASIN.getBundleKey())))
        );
    }

    /**
     * Construct a download details object.
     *
     * @param asin             of the download that this details reflects
     * @param directedId       of the download that this details reflects
     * @param packageName      of the parent process that requested it
     * @param downloadedSize   in bytes
     * @param downloadedPath   file path for this download that this details reflects
     * @param downloadState      enum of the download that this details reflects
     * @param downloadLocation   enum of the download that this details reflects
     * @param isUnlimitedPlayback whether this download appears to be available unlimitedly for
     *         playback
     */
    DownloadDetails(final String asin, final String directedId,
            final String packageName, final long downloadedSize,
            final String downloadedPath,
            final DownloadState downloadState, final DownloadLocation downloadLocation, final boolean isUnlimitedPlayback) {
        // This overload gives an empty alias set, so matching relies on the ASIN alone.
        this(asin, directedId,
             packageName, downloadedSize, downloadedPath,
             downloadState, downloadLocation, isUnlimitedPlayback,
             new HashSet<String>());
    }

    /**
     * Construct a download details object.
     *
     * @param asin             of the download that this details reflects
     * @param directedId       of the download that this details reflects
     * @param packageName      of the parent process that requested it
     * @param downloadedSize   in bytes
     * @param downloadedPath   file path for this download that this details reflects
     * @param downloadState      enum of the download that this details reflects
     * @param downloadLocation   enum of the download that this details reflects
     * @param isUnlimitedPlayback whether this download appears to be available unlimitedly for
     *         playback
     * @param titleAliases collection of identifiers for titles that share the same underlying
     *        media download with this one
     */
    DownloadDetails(final String asin, final String directedId,
                          final String packageName, final long downloadedSize,
                          final String downloadedPath,
                          final DownloadState downloadState, final DownloadLocation downloadLocation,
                          final boolean isUnlimitedPlayback, final Set<String> titleAliases) {
        mAsin = asin;
        mDirectedId = directedId;
        mOwningAppPackageName = packageName;
        mDownloadedFileSize = downloadedSize;
        mDownloadedFilePath = downloadedPath;
        mDownloadState = downloadState;
        mDownloadLocation = downloadLocation;
        mIsUnlimited = isUnlimitedPlayback;
        // The set is stored as passed, without a copy.
        mTitleAliases = titleAliases;
    }

    /**
     * Get the ASIN referenced by this details.
     *
     * @return String OPAQUE
     */
    public String getAsin() {
        return mAsin;
    }

    /**
     * Get whether a given title identifier refers to the physical download that this details
     * reflects, i.e. whether it is the ASIN or one of the title aliases.
     *
     * @param otherTitleIdentifier to compare
     * @return whether this identifies the same file download
     */
    public boolean matchesTitleIdentifier(String otherTitleIdentifier) {
        // otherTitleIdentifier must not be null, or equals throws NullPointerException. The ASIN
        // matches even when the alias set is empty.
        return otherTitleIdentifier.equals(mAsin) || mTitleAliases.contains(otherTitleIdentifier);
    }

    /**
     * Get the directed id associated with this download.
     *
     * @return OPAQUE
     */
    public String getDirectedId() {
        return mDirectedId;
    }

    /**
     * Get the reporting app's package name.
     *
     * @return the package name of the reporting app
     */
    public String getOwningAppPackageName() {
        return mOwningAppPackageName;
    }

    /**
     * Get the downloaded file size.
     *
     * @return the downloaded file size
     */
    public long getDownloadedFileSize() {
        return mDownloadedFileSize;
    }

    /**
     * Get the downloaded file path.
     *
     * @return the downloaded file path
     */
    public String getDownloadedFilePath() {
        return mDownloadedFilePath;
    }

    /**
     * Get the state of the download.
     *
     * @return one of the allowed download states
     */
    public DownloadState getDownloadState() {
        return mDownloadState;
    }

    /**
     * Get the destination of the download.
     *
     * @return one of the allowed download locations
     */
    public DownloadLocation getDownloadLocation() {
        return mDownloadLocation;
    }

    /**
     * Returns whether the given download is available for unlimited playback.
     *
     * @return True if mIsUnlimited was set at time of download otherwise false.
     */
    public boolean isUnlimited() {
        return mIsUnlimited;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel outParcel, final int flags) {
        final Bundle bundle = new Bundle();
        // flags are not used. Every field goes into one Bundle.
        writeToBundle(bundle);
        outParcel.writeBundle(bundle);
    }

    /**
     * Write this object to the bundle in android wire-serialization bundle format.
     *
     * @param outBundle to map this object into its constituent data
     */
    @SuppressWarnings("checkstyle:FinalParameters")
    public void writeToBundle(final Bundle outBundle) {
        outBundle.putString(Field.ASIN.getBundleKey(), mAsin);
        outBundle.putString(Field.DIRECTED_ID.getBundleKey(), mDirectedId);
        outBundle.putString(Field.OWNING_APP_PACKAGE_NAME.getBundleKey(), mOwningAppPackageName);
        outBundle.putLong(Field.DOWNLOADED_FILE_SIZE.getBundleKey(), mDownloadedFileSize);
        outBundle.putString(Field.DOWNLOADED_FILE_PATH.getBundleKey(), mDownloadedFilePath);
        // A null state is written as null and read back as UNKNOWN, so null does not survive a
        // round trip.
        outBundle.putString(Field.DOWNLOAD_STATE.getBundleKey(), stringFromDownloadState(mDownloadState));
        outBundle.putString(Field.DOWNLOAD_LOCATION.getBundleKey(), stringFromDownloadLocation(mDownloadLocation));
        outBundle.putBoolean(Field.IS_UNLIMITED.getBundleKey(), mIsUnlimited);
        // TITLE_IDS is always written, even when empty. Reading this bundle back therefore keeps
        // the empty set instead of falling back to the ASIN.
        outBundle.putStringArrayList(Field.TITLE_IDS.getBundleKey(), new ArrayList<String>(mTitleAliases));
    }

    private static DownloadState downloadStateFromString(final String name) {
        // The name must be an exact DownloadState constant name; a null name maps to UNKNOWN.
        return name == null ? DownloadState.UNKNOWN : DownloadState.valueOf(name);
    }

    private static DownloadLocation downloadLocationFromString(final String name) {
        return name == null ? DownloadLocation.UNKNOWN : DownloadLocation.valueOf(name);
    }

    private static String stringFromDownloadState(final DownloadState state) {
        // This writes the constant name, so renaming a DownloadState constant changes the value
        // that is written and read back.
        return state == null ? null : state.name();
    }

    private static String stringFromDownloadLocation(final DownloadLocation location) {
        return location == null ? null : location.name();
    }

    enum Field {
        ASIN(0x00),
        DIRECTED_ID(0x01),
        OWNING_APP_PACKAGE_NAME(0x02),
        DOWNLOADED_FILE_SIZE(0x03),
        DOWNLOADED_FILE_PATH(0x04),
        DOWNLOAD_STATE(0x05),
        DOWNLOAD_LOCATION(0x06),
        IS_UNLIMITED(0x07),
        TITLE_IDS(0x08);

        /**
         * This takes constant names such as "ASIN", not bundle keys. An unknown name throws
         * IllegalArgumentException.
         */
        public static List<Field> valuesOf(List<String> fields) {
            final List<Field> fieldList = new ArrayList<Field>();
            for (final String field : fields) {
                fieldList.add(Field.valueOf(field));
            }
            return fieldList;
        }

        /**
         * These codes are the wire keys. Each must stay unique and unchanged, or stored bundles
         * read back under the wrong field.
         */
        private Field(final int bundleInt) {
            mBundleKey = bundleInt;
        }

        @SuppressWarnings("checkstyle:VisibilityModifier")
        private final int mBundleKey;

        /**
         * @return the key that this field uses in a bundle.
         */
        public String getBundleKey() {
            // The key is the code in lower-case hex with no padding, e.g. TITLE_IDS 0x08 -> "8",
            // and a code of 0x1A would give "1a".
            return Integer.toHexString(mBundleKey);
        }
    }


}
