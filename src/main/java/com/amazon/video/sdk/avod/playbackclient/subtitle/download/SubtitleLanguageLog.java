/*
 * Records how the download of one language's subtitle file ended: language code, source, download
 * time, file size and an optional error reason. Instances are made only through the nested builder
 * returned by newBuilder. The builder's setters check each value, and build() merges its
 * download-error and exception reasons into the single error reason before the private constructor
 * checks the values again.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLogConstants;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class representing subtitle download log for a language.
 */
class SubtitleLanguageLog {
    private final String mLanguageCode;
    private final PluginLoadStatus.Source mSource;
    private final String mErrorReason;
    private final long mFileSize;
    private final long mDownloadTime;

    /**
     * The constructor checks the values again; build() passes the builder's source as it stands,
     * so a builder that never had withSubtitleFileSource called fails here with a
     * NullPointerException.
     */
    private SubtitleLanguageLog(@Nonnull final String languageCode,
                                @Nonnull final PluginLoadStatus.Source source,
                                @Nonnegative final long downloadTime,
                                @Nonnegative final long fileSize,
                                @Nullable final String errorReason) {
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode cannot be null");
        mSource = Preconditions.checkNotNull(source, "Source cannot be null");
        Preconditions.checkArgument(downloadTime >= 0, "downloadTime cannot be negative");
        Preconditions.checkArgument(fileSize >= 0, "fileSize cannot be negative");
        mDownloadTime = downloadTime;
        mFileSize = fileSize;
        // A null error reason means no error was recorded for this language.
        mErrorReason = errorReason;
    }

    /**
     * @deprecated Use {@link #newBuilder(SubtitleLanguage)} instead.
     */
    @Nonnull
    @Deprecated
    public static SubtitleLanguageLogBuilder newBuilder(@Nonnull final String languageCode) {
        return new SubtitleLanguageLogBuilder(languageCode);
    }

    /**
     * Creates a {@link SubtitleLanguageLogBuilder} for the given language.
     */
    public static SubtitleLanguageLogBuilder newBuilder(@Nonnull final SubtitleLanguage language) {
        // Only the language code is kept from the SubtitleLanguage; a null language fails on the
        // getLanguageCode call.
        return new SubtitleLanguageLogBuilder(language.getLanguageCode());
    }

    @Nonnull
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nonnull
    public PluginLoadStatus.Source getSource() {
        return mSource;
    }

    @Nullable
    public String getErrorReason() {
        return mErrorReason;
    }

    @Nonnegative
    public long getFileSize() {
        return mFileSize;
    }

    @Nonnegative
    public long getDownloadTime() {
        return mDownloadTime;
    }

    final static class SubtitleLanguageLogBuilder {
        private final String mLanguageCode;
        private PluginLoadStatus.Source mSource;
        /**
         * File size and download time default to 0, so a log for a download that never finished
         * can be built without setting them.
         */
        private long mFileSize = 0;
        private long mDownloadTime = 0;
        private String mErrorReason = null;
        /**
         * The exception reason is kept apart from mErrorReason so that build() can tell whether
         * both were set.
         */
        private String mExceptionReason = null;

        private SubtitleLanguageLogBuilder(@Nonnull final String languageCode) {
            mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode cannot be null");
        }

        public SubtitleLanguageLogBuilder withSubtitleFileSource(@Nonnull final PluginLoadStatus.Source source) {
            mSource = Preconditions.checkNotNull(source, "fileSource cannot be null");
            return this;
        }

        public SubtitleLanguageLogBuilder withSubtitleFileSize(@Nonnegative final long fileSize) {
            Preconditions.checkArgument(fileSize >= 0, "fileSize cannot be negative");
            mFileSize = fileSize;
            return this;
        }

        public SubtitleLanguageLogBuilder withSubtitleFileDownloadTime(@Nonnegative final long totalDownloadTime) {
            Preconditions.checkArgument(totalDownloadTime >= 0, "totalDownloadTime cannot be negative");
            mDownloadTime = totalDownloadTime;
            return this;
        }

        public SubtitleLanguageLogBuilder withSubtitleFileDownloadError(
                @Nonnull final PluginLogConstants.DownloadError downloadError) {
            Preconditions.checkNotNull(downloadError, "DownloadError cannot be null");
            mErrorReason = downloadError.getError();
            return this;
        }

        public SubtitleLanguageLogBuilder withSubtitleFileDownloadException(
                @Nonnull final Exception e) {
            Preconditions.checkNotNull(e, "Exception cannot be null");
            // The reason is the exception's simple class name, a space, then its message; for
            // example an IOException with message "timeout" gives "IOException timeout", and a
            // null message gives "IOException null".
            mExceptionReason = e.getClass().getSimpleName() + " " + e.getMessage();
            return this;
        }

        public SubtitleLanguageLog build() {
            // At most one of the two reasons may be set, or an IllegalStateException is thrown;
            // the error reason wins the conditional below, so the log holds whichever one was set,
            // or null if neither was.
            Preconditions.checkState(mExceptionReason == null || mErrorReason == null, "Cannot have both exception reason and error reason");
            return new SubtitleLanguageLog(mLanguageCode,
                    mSource,
                    mDownloadTime,
                    mFileSize,
                    mErrorReason != null ? mErrorReason : mExceptionReason);
        }
    }
}
