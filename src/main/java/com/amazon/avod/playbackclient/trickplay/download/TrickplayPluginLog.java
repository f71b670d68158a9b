/*
 * Records what happened while a trickplay manifest and its BIF file were loaded, as one immutable
 * set of values for logging. Callers get a Builder from newBuilder, call its with-methods in any
 * order as each step finishes, then call build once. build checks the required fields and the
 * cross-field rules before copying every value into the private constructor. Numeric fields left
 * unset keep -1 and optional fields stay null, so a reader can tell a step that never ran from one
 * that did. Calling the same setter again overwrites the earlier value.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus.Source;
import com.amazon.avod.media.download.plugin.PluginLogConstants.DownloadError;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Contains all info for reporting purposes to log information about {@link TrickplayPlugin} */
/* package */
class TrickplayPluginLog {
    private final String mAsin;
    private final boolean mIsTrailer;
    /**
     * Boxed so that null can mean neither withTrickplayServerEnabled nor
     * withTrickplayServerDisabled was called.
     */
    private final Boolean mIsServerEnabled;
    private final Source mManifestSource;
    private final File mManifestDiskPath;
    /**
     * -1 when never recorded; the builder accepts only values of zero or more, so -1 cannot be
     * confused with a real reading.
     */
    private final long mValidManifestTime;
    private final Source mBifSource;
    private final String mBifUrlPath;
    /**
     * Holds either a DownloadError's text or a raw exception message, whichever builder call came
     * last.
     */
    private final String mBifError;
    /**
     * In kilobytes, because the builder converts the byte count it receives; -1 when unset.
     */
    private final long mBifFileSize;
    private final long mBifFileTime;

    /**
     * Three states: null if no persistence outcome was recorded, otherwise true or false from
     * withManifestPersisted or withManifestNotPersisted.
     */
    private final Boolean mCreateManifestPersisted;
    private final String mCreateManifestError;
    private final long mCreateManifestTime;
    /**
     * Number of withNewParsedImage calls, or -1 if there were none; the builder never leaves it at
     * 0.
     */
    private final int mNumParsedImages;
    private final long mParseImageTime;

    private TrickplayPluginLog(
            @Nonnull final String asin,
            final boolean isTrailer,
            @Nullable final Boolean isServerEnabled,
            @Nullable final Source manifestSource,
            @Nullable final File manifestDiskPath,
            final long validManifestTime,
            @Nullable final Source bifSource,
            @Nullable final String bifUrlPath,
            @Nullable final String bifError,
            final long bifFileSize,
            final long bifFileTime,
            @Nullable final Boolean createManifestPersisted,
            @Nullable final String createManifestError,
            final long createManifestTime,
            final int numParsedImages,
            final long parseImageTime) {
        // Repeats the builder's check, so an instance can never hold a null asin.
        mAsin = Preconditions.checkNotNull(asin, "Asin cannot be null");
        mIsTrailer = isTrailer;
        mIsServerEnabled = isServerEnabled;
        mManifestSource = manifestSource;
        mManifestDiskPath = manifestDiskPath;
        mValidManifestTime = validManifestTime;
        mBifSource = bifSource;
        mBifUrlPath = bifUrlPath;
        mBifError = bifError;
        mBifFileSize = bifFileSize;
        mBifFileTime = bifFileTime;

        mCreateManifestPersisted = createManifestPersisted;
        mCreateManifestError = createManifestError;
        mCreateManifestTime = createManifestTime;

        mNumParsedImages = numParsedImages;
        mParseImageTime = parseImageTime;
    }

    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    public boolean isTrailer() {
        return mIsTrailer;
    }

    @Nullable
    public Boolean isServerEnabled() {
        return mIsServerEnabled;
    }

    @Nullable
    public Source getManifestSource() {
        return mManifestSource;
    }

    @Nullable
    public File getManifestDiskPath() {
        return mManifestDiskPath;
    }

    public long getValidManifestTime() {
        return mValidManifestTime;
    }

    @Nullable
    public Source getBifSource() {
        return mBifSource;
    }

    @Nullable
    public String getBifUrlPath() {
        return mBifUrlPath;
    }

    @Nullable
    public String getBifError() {
        return mBifError;
    }

    public long getBifFileSize() {
        return mBifFileSize;
    }

    public long getBifFileTime() {
        return mBifFileTime;
    }

    @Nullable
    public Boolean createManifestPersisted() {
        return mCreateManifestPersisted;
    }

    @Nullable
    public String getCreateManifestError() {
        return mCreateManifestError;
    }

    public long getCreateManifestTime() {
        return mCreateManifestTime;
    }

    public int getNumParsedImages() {
        return mNumParsedImages;
    }

    public long getParseImageTime() {
        return mParseImageTime;
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /* package */ static class Builder {
        /**
         * Sentinels for numeric fields nobody set. The with-methods reject negative input, so
         * these values cannot collide with recorded data.
         */
        private static final int INT_UNSET_VALUE = -1;
        private static final long LONG_UNSET_VALUE = -1;

        private String mAsin;
        /**
         * Boxed, unlike the built field, so that build can detect that isTrailer was never called.
         */
        private Boolean mIsTrailer;
        private Boolean mIsServerEnabled;
        private Source mManifestSource;
        private File mManifestDiskPath;
        private long mValidManifestTime = LONG_UNSET_VALUE;
        private Source mBifSource;
        private String mBifUrlPath;
        private String mBifError;
        private long mBifFileSize = LONG_UNSET_VALUE;
        private long mBifFileTime = LONG_UNSET_VALUE;
        private Boolean mCreateManifestPersisted;
        private String mCreateManifestError;
        private long mCreateManifestTime = LONG_UNSET_VALUE;
        private int mNumParsedImages = INT_UNSET_VALUE;
        private long mParseImageTime = LONG_UNSET_VALUE;

        public Builder withAsin(@Nonnull final String asin) {
            mAsin = Preconditions.checkNotNull(asin, "Asin cannot be null");
            return this;
        }

        public Builder isTrailer(final boolean isTrailer) {
            mIsTrailer = isTrailer;
            return this;
        }

        public Builder withTrickplayServerEnabled() {
            mIsServerEnabled = true;
            return this;
        }

        public Builder withTrickplayServerDisabled() {
            mIsServerEnabled = false;
            return this;
        }

        public Builder withManifestSource(@Nonnull final Source source) {
            mManifestSource = Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
            return this;
        }

        public Builder withManifestDiskUrl(@Nonnull final File diskUrl) {
            mManifestDiskPath = Preconditions.checkNotNull(diskUrl, "diskUrl cannot be null");
            return this;
        }

        public Builder withManifestValidationTime(@Nonnegative final long validationTime) {
            // Rejecting negatives keeps the -1 sentinel unambiguous; the same check appears in
            // each timing and size setter.
            Preconditions.checkArgument(validationTime >= 0, "valid manifest check time cannot be negative");
            mValidManifestTime = validationTime;
            return this;
        }

        public Builder withBifFileSource(@Nonnull final Source source) {
            mBifSource = Preconditions.checkNotNull(source, "PluginDataSource cannot be null");
            return this;
        }

        public Builder withBifFromUrl(@Nonnull final String url) {
            mBifUrlPath = Preconditions.checkNotNull(url, "url cannot be null");
            return this;
        }

        public Builder withBifDownloadError(@Nonnull final DownloadError downloadError) {
            Preconditions.checkNotNull(downloadError, "DownloadError cannot be null");
            // Shares mBifError with withBifDownloadException, so the later of the two calls
            // decides the stored text.
            mBifError = downloadError.getError();
            return this;
        }

        public Builder withBifDownloadException(@Nonnull final String message) {
            Preconditions.checkNotNull(message, "message");
            mBifError = message;
            return this;
        }

        public Builder withBifFileSize(@Nonnegative final long bifFileSize) {
            Preconditions.checkArgument(bifFileSize >= 0, "bif file size cannot be negative");
            // The incoming value is in bytes and is stored in kilobytes; the long cast drops any
            // fractional part of the conversion.
            mBifFileSize = (long) DataUnit.BYTES.toKiloBytes(bifFileSize);
            return this;
        }

        public Builder withBifFileLoadTime(@Nonnegative final long bifFileTime) {
            Preconditions.checkArgument(bifFileTime >= 0, "bif file time cannot be negative");
            mBifFileTime = bifFileTime;
            return this;
        }

        public Builder withCreateManifestError(@Nonnull final DownloadError downloadError) {
            Preconditions.checkNotNull(downloadError, "DownloadError cannot be null");
            mCreateManifestError = downloadError.getError();
            return this;
        }

        public Builder withCreateManifestException(@Nonnull final Exception exception) {
            Preconditions.checkNotNull(exception, "Exception cannot be null");
            // Joins the exception's simple class name and its message with a space, e.g. an
            // IOException with message "disk full" gives "IOException disk full". A null message
            // is concatenated as the text "null".
            mCreateManifestError = exception.getClass().getSimpleName() + " " + exception.getMessage();
            return this;
        }

        public Builder withManifestPersisted() {
            mCreateManifestPersisted = true;
            return this;
        }

        public Builder withManifestNotPersisted() {
            mCreateManifestPersisted = false;
            return this;
        }

        public Builder withCreateManifestTime(@Nonnegative final long createManifestTime) {
            Preconditions.checkArgument(createManifestTime >= 0, "Create manifest time cannot be negative");
            mCreateManifestTime = createManifestTime;
            return this;
        }

        public Builder withNewParsedImage() {
            // The first call turns the -1 sentinel into 0 and adds one, giving 1; later calls go
            // 2, 3 and so on.
            mNumParsedImages = (mNumParsedImages == INT_UNSET_VALUE ? 0 : mNumParsedImages) + 1;
            return this;
        }

        public Builder withParseImagesTime(@Nonnegative final long imageParseTime) {
            Preconditions.checkArgument(imageParseTime >= 0, "parse image time cannot be negative");
            mParseImageTime = imageParseTime;
            return this;
        }

        @Nonnull
        public TrickplayPluginLog build() {
            Preconditions.checkNotNull(mAsin, "Asin cannot be null");
            // Without this check, a missing isTrailer call would fail during unboxing in the
            // constructor call below, with no message.
            Preconditions.checkNotNull(mIsTrailer, "mIsTrailer cannot be null");

            // A manifest read from DISK must come with its disk path; any other source, or no
            // source, needs none.
            Preconditions.checkState(
                    mManifestSource != Source.DISK || mManifestDiskPath != null,
                    "manifestDiskPath cannot be null if source is from disk");
            // Same rule for the BIF file: a DISK source requires mBifUrlPath to be set.
            Preconditions.checkState(
                    mBifSource != Source.DISK || mBifUrlPath != null,
                    "manifestDiskPath cannot be null if source is from disk");

            return new TrickplayPluginLog(
                    mAsin,
                    mIsTrailer,
                    mIsServerEnabled,
                    mManifestSource,
                    mManifestDiskPath,
                    mValidManifestTime,
                    mBifSource,
                    mBifUrlPath,
                    mBifError,
                    mBifFileSize,
                    mBifFileTime,
                    mCreateManifestPersisted,
                    mCreateManifestError,
                    mCreateManifestTime,
                    mNumParsedImages,
                    mParseImageTime);
        }
    }
}
