package com.amazon.avod.userdownload;

import android.util.Pair;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OfferId;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UserDownloadRequest represents an attempt to queue a given title for download.  It can be
 * converted into a candidate {@link UserDownload}.
 */
public class UserDownloadRequest {
    private final String mTitleId;
    private final ImmutableSet<String> mAllTitleIds;
    private final Optional<DownloadAction> mDownloadAction;
    private final UserDownloadMetadata mUserDownloadMetadata;
    private final ImmutableMultimap<ContentType, OfferId> mTitleIdAliases;
    private final DownloadLocationConfig mDownloadLocationConfig;
    private final User mUser;
    private final MediaQuality mMediaQuality;
    private final AudioFormat mAudioFormat;
    private ImmutableList<String> mAudioTrackIds;
    private final UserDownloadLocation mDownloadLocation;
    private final String mOwningAppPackageName;
    private final Optional<String> mOwningAppSpecificId;
    private final Optional<String> mDownloadRootDir;
    private final DownloadVisibility mVisibility;
    private final GeneralDownloadConfig mGeneralDownloadConfig;
    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;
    private final Optional<String> mProfileId;
    private boolean mIgnoreRightAvailabilityForTesting;

    /**
     * Construct a UserDownloadRequest.
     *
     * @param builder Builder to construct request from.
     */
    private UserDownloadRequest(@Nonnull final Builder builder) {
        // Pulls both configs from process-wide singletons; the three-argument constructor takes
        // them as arguments instead.
        this(builder, Downloads.getInstance().getLocationConfig(), GeneralDownloadConfig.getInstance());
    }

    /**
     * Construct a UserDownloadRequest.
     *
     * @param builder Builder to construct request from.
     * @param downloadLocationConfig Config used to compute/validate the download location.
     * @param generalDownloadConfig Config used for determining download related flags.
     */
    private UserDownloadRequest(@Nonnull final Builder builder,
                                @Nonnull final DownloadLocationConfig downloadLocationConfig,
                                @Nonnull final GeneralDownloadConfig generalDownloadConfig) {
        // These five fields are copied without null checks. build() has already required the
        // metadata and computed the aliases. An absent download action is rejected later in
        // convertToUserDownload, while a null one throws NullPointerException there.
        mTitleId = builder.mTitleId;
        mAllTitleIds = builder.mAllTitleIds;
        mDownloadAction = builder.mDownloadAction;
        mUserDownloadMetadata = builder.mUserDownloadMetadata;
        mTitleIdAliases = builder.mTitleIdAliases;

        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        mUser = Preconditions.checkNotNull(builder.mUser, "builder.mUser");

        mMediaQuality = Preconditions.checkNotNull(builder.mMediaQuality, "builder.mMediaQuality");
        mAudioFormat = Preconditions.checkNotNull(builder.mAudioFormat, "builder.mAudioFormat");
        mAudioTrackIds = builder.mAudioTrackIds;

        mDownloadLocation = Preconditions.checkNotNull(builder.mDownloadLocation, "builder.mDownloadLocation");
        mOwningAppPackageName = Preconditions.checkNotNull(builder.mOwningAppPackageName, "builder.mOwningAppPackageName");
        mOwningAppSpecificId = Preconditions.checkNotNull(builder.mOwningAppSpecificId, "builder.mOwningAppSpecificId");
        mDownloadRootDir = Preconditions.checkNotNull(builder.mDownloadRootDir, "builder.mDownloadRootDir");
        mVisibility = Preconditions.checkNotNull(builder.mVisibility, "builder.mVisibility");
        mAudioTrackMetadataList = builder.mAudioTrackMetadataList;
        mGeneralDownloadConfig = Preconditions.checkNotNull(generalDownloadConfig, "generalDownloadConfig");
        mIgnoreRightAvailabilityForTesting = builder.mIgnoreRightAvailabilityForTesting;
        mProfileId = builder.mProfileId;

        // Only INTERNAL_STORAGE and SD_CARD are accepted. Any other value, whether from
        // setDownloadLocation, setStorageLocation or setExplicitDownloadRootDir, makes build()
        // throw IllegalStateException. The builder default is INTERNAL_STORAGE.
        Preconditions.checkState(mDownloadLocation == UserDownloadLocation.INTERNAL_STORAGE
                || mDownloadLocation == UserDownloadLocation.SD_CARD,
               "Unsupported download location: %s", mDownloadLocation);
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public User getUser() {
        return mUser;
    }

    /**
     * Converts a {@link UserDownloadRequest} to {@link UserDownload} object for
     * use with the download manager.
     *
     * @return {@link UserDownload} object to be used with the download manager.
     * @throws IllegalUserDownloadRequestException if the download action is not valid
     */
    public UserDownload convertToUserDownload() throws IllegalUserDownloadRequestException {
        final Optional<DownloadAction> downloadAction = mDownloadAction;
        final String titleId = mTitleId;

        // An absent action, a missing download right (unless the testing override is set), or a
        // null entitlement type all end here as a checked exception. Past this point
        // downloadAction is known to be present.
        if (!isValidDownloadAction(downloadAction)) {
            throw new IllegalUserDownloadRequestException(
                    String.format("DownloadAction invalid for title: %s", titleId));
        }

        // Every converted download starts in QUEUEING with no session, a queue time taken at
        // conversion, and its time-to-download and error metrics reset.
        final UserDownload.Builder userDownloadBuilder = UserDownload.newBuilder(titleId,
                mUser.getAccountId())
                .setTitleAliasSet(mAllTitleIds)
                .setAudioFormat(mAudioFormat)
                .setAudioTrackIds(mAudioTrackIds)
                .setDownloadQuality(mMediaQuality)
                .setQueueTimeMs(System.currentTimeMillis())
                .setSessionId(Optional.<String>absent())
                .setState(UserDownloadState.QUEUEING)
                .setOwningAppPackageName(mOwningAppPackageName)
                .setOwningAppSpecificId(mOwningAppSpecificId)
                .setVisibility(mVisibility)
                .setProfileId(mProfileId)
                .resetTimeToDownloadMetrics()
                .resetErrorKPIMetrics();

        final File relativePath = mDownloadLocationConfig.getRelativePathFromTitleId(titleId);
        // With a root override, the path is root plus the title's relative path and the requested
        // location is stored as is, with no relative path recorded. For example, root "/r" and
        // relative "a/b" give "/r/a/b".
        if (mDownloadRootDir.isPresent()) {
            final File downloadPath = new File(mDownloadRootDir.get(), relativePath.getPath());
            userDownloadBuilder.setStoragePath(mDownloadLocation, downloadPath, Optional.<File>absent());
        } else {
            // Without an override, the location returned by the config is stored rather than
            // mDownloadLocation, and the relative path is kept alongside the absolute one.
            final Pair<UserDownloadLocation, File> storageLocationInfo =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(mDownloadLocation, relativePath);
            final UserDownloadLocation downloadLocation = storageLocationInfo.first;
            final File downloadPath = storageLocationInfo.second;
            userDownloadBuilder.setStoragePath(downloadLocation, downloadPath, Optional.of(relativePath));
        }

        // get() cannot throw here, because isValidDownloadAction returned true only for a present
        // action.
        final DownloadAction downloadActionValue = downloadAction.get();
        userDownloadBuilder.setType(downloadActionValue.getEntitlementData().getEntitlementType());

        userDownloadBuilder.setTitleMetadata(mUserDownloadMetadata);

        userDownloadBuilder.setAudioTrackMetadataList(mAudioTrackMetadataList);

        // The store type follows the config flag at conversion time, not at build time, so two
        // conversions of one request can differ.
        if (mGeneralDownloadConfig.isSingleFileDownloadEnabled()) {
            userDownloadBuilder.setDownloadStoreType(DownloadStoreType.SINGLE_FILE);
        } else {
            userDownloadBuilder.setDownloadStoreType(DownloadStoreType.FRAGMENTED);
        }

        return userDownloadBuilder.build();
    }

    /**
     * Tests to see if the download action is valid for queueing into a {@link UserDownload}.
     *
     * @param downloadAction a possible {@link DownloadAction}
     * @return true if the {@link DownloadAction} is valid, false otherwise.
     */
    private boolean isValidDownloadAction(final @Nonnull Optional<DownloadAction> downloadAction) {
        // A null Optional throws NullPointerException, whereas an absent one returns false.
        Preconditions.checkNotNull(downloadAction, "downloadAction");

        if (!downloadAction.isPresent()) {
            return false;
        }
        final DownloadAction checkedDownloadAction = downloadAction.get();
        // The testing override bypasses only the download-right check; a null entitlement type
        // still rejects the action.
        return checkedDownloadAction != null
                && (checkedDownloadAction.isDownloadRightAvailable() || this.mIgnoreRightAvailabilityForTesting)
                && checkedDownloadAction.getEntitlementData().getEntitlementType() != null;
    }

    /** @return All OfferIds for this request. */
    public ImmutableMultimap<ContentType, OfferId> getAllOfferIds() {
        // Computed once in build(); a content type may map to several OfferIds.
        return mTitleIdAliases;
    }

    /**
     * @return New builder for a {@link UserDownloadRequest} using default Downloads AppUidManager.
     */
    public static Builder newBuilder() {
        return new Builder(Downloads.getInstance().getAppUidManager());
    }

    /**
     * {@code UserDownloadRequest} is the Guava-style builder for {@link UserDownloadRequest}
     * objects.
     */
    public static class Builder {
        private String mTitleId;
        private ImmutableSet<String> mAllTitleIds;
        private Optional<DownloadAction> mDownloadAction;
        private UserDownloadMetadata mUserDownloadMetadata;
        /**
         * Defaults to empty, so a season built without aliases still gets its season ASIN as its
         * single alias, marked true.
         */
        private ImmutableSet<String> mSeasonAllTitleIds = ImmutableSet.of();
        private ImmutableMultimap<ContentType, OfferId> mTitleIdAliases;
        private User mUser;
        private MediaQuality mMediaQuality;
        private AudioFormat mAudioFormat;
        private ImmutableList<String> mAudioTrackIds = ImmutableList.of();
        private UserDownloadLocation mDownloadLocation;
        private String mOwningAppPackageName;
        private Optional<String> mOwningAppSpecificId = Optional.absent();
        private AppUidManager mAppUidManager;
        private DownloadVisibility mVisibility;
        private boolean mIgnoreRightAvailabilityForTesting = false;
        /**
         * Absent means DownloadLocationConfig resolves the storage path during
         * convertToUserDownload.
         */
        private Optional<String> mDownloadRootDir;
        private ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList = ImmutableList.of();
        private Optional<String> mProfileId = Optional.absent();

        /**
         * Private constructor for Builder.
         */
        private Builder(@Nonnull final AppUidManager appUidManager) {
            // The owning package defaults to the manager's AIV package name. Replacing the manager
            // later through setAppUidManager does not change it.
            mDownloadLocation = UserDownloadLocation.INTERNAL_STORAGE;
            mDownloadRootDir = Optional.absent();
            mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
            mOwningAppPackageName = mAppUidManager.getAIVPackageName();
        }

        public Builder setTitleId(final String titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setAllTitleIds(final ImmutableSet<String> allTitleIds) {
            mAllTitleIds = allTitleIds;
            return this;
        }

        public Builder setDownloadAction(final Optional<DownloadAction> downloadAction) {
            mDownloadAction = downloadAction;
            return this;
        }

        public Builder setDownloadMetadata(final @Nonnull UserDownloadMetadata downloadMetadata) {
            mUserDownloadMetadata = Preconditions.checkNotNull(downloadMetadata, "downloadMetadata");
            return this;
        }

        public Builder setSeasonAllTitleIds(final ImmutableSet<String> seasonAllTitleIds) {
            mSeasonAllTitleIds = seasonAllTitleIds;
            return this;
        }

        /**
         * A null Optional is accepted here but rejected by the constructor's null check at
         * build().
         */
        public Builder setOwningAppSpecificId(final Optional<String> owningAppSpecificId) {
            mOwningAppSpecificId = owningAppSpecificId;
            return this;
        }

        public Builder setAppUidManager(final AppUidManager appUidManager) {
            mAppUidManager = appUidManager;
            return this;
        }

        /**
         * Unlike setStorageLocation, this does not check for a root-dir override.
         */
        public Builder setDownloadLocation(final UserDownloadLocation downloadLocation) {
            mDownloadLocation = downloadLocation;
            return this;
        }

        /**
         * Assigns directly, so a null makes build() throw. It sets no location, unlike
         * setExplicitDownloadRootDir.
         */
        public Builder setDownloadRootDir(final Optional<String> existingDownloadDir) {
            mDownloadRootDir = existingDownloadDir;
            return this;
        }

        public Builder setAudioTrackMetadataList(final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
            mAudioTrackMetadataList = audioTrackMetadataList;
            return this;
        }

        /**
         * Sets the user requesting the download.
         */
        public Builder setUser(final @Nonnull User user) {
            mUser = Preconditions.checkNotNull(user, "user");
            return this;
        }

        /**
         * Sets the quality requested to download.
         */
        public Builder setMediaQuality(final @Nonnull MediaQuality mediaQuality) {
            mMediaQuality = Preconditions.checkNotNull(mediaQuality, "mediaQuality");
            return this;
        }

        /**
         * Sets the audio format requested to download.
         */
        public Builder setAudioFormat(final @Nonnull AudioFormat audioFormat) {
            mAudioFormat = Preconditions.checkNotNull(audioFormat, "audioFormat");
            return this;
        }

        /**
         * Sets the audio tracks requested to download.
         */
        public Builder setAudioTrackIds(final @Nonnull ImmutableList<String> audioTrackIds) {
            mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
            return this;
        }

        /**
         * Sets the storage location to use for the download.
         */
        public Builder setStorageLocation(final @Nonnull UserDownloadLocation downloadLocation) {
            // Alternate storage location cannot be used with an override to the underlying
            // download root directory.
            Preconditions.checkState(!mDownloadRootDir.isPresent(), "Not allowed to specify explicit "
                    + "download location (%s) if download root directory override is in use", downloadLocation);
            // Ordering rule: this must be called before any root override is set, or the check
            // above throws IllegalStateException.
            mDownloadLocation = Preconditions.checkNotNull(downloadLocation, "downloadLocation");
            return this;
        }

        /**
         * Specifies an explicit download root directory to use for the download.
         */
        public Builder setExplicitDownloadRootDir(final @Nonnull UserDownloadLocation downloadLocation,
                                                  final @Nonnull String downloadRootDir) {
            // Does not check for an earlier setStorageLocation call and replaces its location.
            mDownloadLocation = Preconditions.checkNotNull(downloadLocation, "downloadLocation");
            mDownloadRootDir = Optional.of(Preconditions.checkNotNull(downloadRootDir, "downloadRootDir"));
            return this;
        }

        /**
         * Sets the package name of the "owning" app.
         */
        public Builder setOwningAppPackageName(final @Nonnull String owningAppPackageName) {
            mOwningAppPackageName = Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");
            return this;
        }

        /** Sets App Specific ID of the download. */
        public Builder setOwningAppSpecificId(final @Nullable String owningAppSpecificId) {
            // A null value becomes absent, unlike the Optional overload, which stores whatever it
            // is given.
            mOwningAppSpecificId = Optional.fromNullable(owningAppSpecificId);
            return this;
        }

        /**
         * Sets the visibility of the download.
         */
        public Builder setDownloadVisibility(final @Nonnull DownloadVisibility downloadVisibility) {
            mVisibility = Preconditions.checkNotNull(downloadVisibility, "visibility");
            return this;
        }

        /**
         * Sets the local identifier of the user profile that owns the request.
         */
        public Builder setProfileId(final @Nonnull Optional<String> profileId) {
            mProfileId = Preconditions.checkNotNull(profileId, "profileId");
            return this;
        }

        /**
         * Sets whether or not the {@link DownloadAction#isDownloadRightAvailable()} check should be
         * overridden to return true regardless of its actual value. This methods exists for testing
         * purposes only and should never be called in non-test code.
         *
         * @param ignoreRightAvailabilityForTesting true to ignore the download right availability check
         * @return The builder.
         */
        public Builder setIgnoreRightAvailabilityForTesting(final boolean ignoreRightAvailabilityForTesting) {
            if (ignoreRightAvailabilityForTesting) {
                // Warns only when enabling; passing false resets the flag without logging.
                DLog.warnf("DWNLD Overriding initial rights availability check to ignored=%b.", ignoreRightAvailabilityForTesting);
            }
            mIgnoreRightAvailabilityForTesting = ignoreRightAvailabilityForTesting;

            return this;
        }

        /**
         * @return {@link UserDownloadMetadata} a series or movie metadata of the
         * {@link UserDownloadRequest}
         */
        @Nonnull
        public UserDownloadMetadata verifyDownloadMetadata() {
            // Episodes must carry season metadata and every other content type must not. For
            // example, an episode without season metadata fails with "Must include season metadata
            // when queueing an ... download".
            Preconditions.checkState(mUserDownloadMetadata != null, "setDownloadMetadata() is a required call before building");
            final boolean containsSeasonMetadata = ContentType.isEpisode(mUserDownloadMetadata.getContentType());
            Preconditions.checkState(containsSeasonMetadata == mUserDownloadMetadata.getSeasonMetadata().isPresent(),
                    "Must %s season metadata when queueing an %s download",
                    containsSeasonMetadata ? "include" : "not include",
                    mUserDownloadMetadata.getContentType());

            return mUserDownloadMetadata;
        }

        /**
         * Takes the fields supplied to the Builder class and uses that
         * to populate a map of {@link ContentType} to all aliases based on the {@link ContentType}
         *
         * @return a populated multimap of all aliases available for a piece of media content
         */
        @Nonnull
        public ImmutableMultimap<ContentType, OfferId> buildTitleIdAliases() {
            // Entries equal by OfferId.equals under the same key collapse into one, and insertion
            // order is not kept.
            final Multimap<ContentType, OfferId> titleIdAliasesBuilder = HashMultimap.create();

            // Dereferences mUserDownloadMetadata and iterates mAllTitleIds without null checks, so
            // it relies on verifyDownloadMetadata having run and on allTitleIds having been set.
            addTitleIdAliasesToMap(titleIdAliasesBuilder, mTitleId, mAllTitleIds, mUserDownloadMetadata.getContentType());

            final Optional<UserDownloadMetadata.SeasonMetadata> seasonMetadataOptional = mUserDownloadMetadata.getSeasonMetadata();
            if (seasonMetadataOptional.isPresent()) {
                final UserDownloadMetadata.SeasonMetadata seasonMetadata = seasonMetadataOptional.get();
                // The season ASIN is the primary id, and mSeasonAllTitleIds supplies its aliases.
                addTitleIdAliasesToMap(titleIdAliasesBuilder, seasonMetadata.getSeasonAsin(), mSeasonAllTitleIds, ContentType.SEASON);

                // The series always gets exactly one entry, marked true, with no aliases.
                final OfferId typeSerie = new OfferId(seasonMetadata.getSeriesAsin(),
                        "Unknown:NoItem", "Unknown:NoItem", true);
                titleIdAliasesBuilder.put(ContentType.SERIES, typeSerie);
            }

            // Stored on the builder as well as returned, because the constructor reads the field.
            // Calling this directly also changes builder state.
            mTitleIdAliases = ImmutableSetMultimap.copyOf(titleIdAliasesBuilder);
            return mTitleIdAliases;
        }

        private void addTitleIdAliasesToMap(final @Nonnull Multimap<ContentType, OfferId> titleIdAliasesBuilder,
                                            final @Nonnull String typeTitleId,
                                            final @Nonnull ImmutableSet<String> allTitleIdAliases,
                                            final @Nonnull ContentType contentType) {
            // Records whether typeTitleId appears in the alias set, which decides if the fallback
            // entry is needed.
            boolean found = false;
            for (final String aliasId : allTitleIdAliases) {
                final boolean typeEqual = Objects.equal(aliasId, typeTitleId);
                // Only the alias equal to typeTitleId is marked true. For title "B": aliases
                // {"A","B"} give A(false) and B(true); {"A"} gives A(false) plus B(true) from the
                // fallback; an empty set gives B(true) alone.
                final OfferId aliasInfo = new OfferId(aliasId,
                        "Unknown:Default", "Unknown:Default", typeEqual);
                titleIdAliasesBuilder.put(contentType, aliasInfo);

                if (!found && typeEqual) {
                    found = true;
                }
            }
            // The title itself is added when no alias matches it
            if (!found) {
                final OfferId aliasInfo = new OfferId(typeTitleId,
                        "Unknown:Default", "Unknown:Default", true);
                titleIdAliasesBuilder.put(contentType, aliasInfo);
            }
        }

        /**
         * Builds a {@link UserDownloadRequest} from the current state of the builder.
         *
         * @return a properly initialized {@link UserDownloadRequest}
         */
        @Nonnull
        public UserDownloadRequest build() {
            // Order matters: verification guards the metadata that buildTitleIdAliases
            // dereferences, and the aliases must exist before the constructor copies them.
            verifyDownloadMetadata();

            buildTitleIdAliases();

            return new UserDownloadRequest(this);
        }
    }

    /**
     * This exception represents a state when a request to create a {@link UserDownload} has
     * failed.
     */
    public static class IllegalUserDownloadRequestException extends Exception {
        public IllegalUserDownloadRequestException(final String message) {
            super(message);
        }
    }

    /**
     * This exception represents a duplicate request to queue a {@link UserDownload}.
     */
    public static class DuplicateUserDownloadRequestException extends Exception {
        public DuplicateUserDownloadRequestException(final String message) {
            super(message);
        }
    }
}
