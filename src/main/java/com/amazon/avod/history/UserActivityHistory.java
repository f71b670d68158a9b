package com.amazon.avod.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cms.CMSUpsertModel;
import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UserActivityHistory writer class.
 */
public class UserActivityHistory {

    /**
     * A timestamp that indicates this content has never been accessed before.
     */
    public static final long NEVER_ACCESSED = 0L;

    /**
     * Actions a user can take on a content item.
     */
    public enum Action {
        PURCHASED,
        PLAYED,
        DOWNLOADED;
    }

    /**
     * All writes go through this one executor, so queued updates run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService mExecutor;
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * The provider hands this same object to the reader, so the synchronized blocks here also
     * serialize against any reader code that locks it.
     */
    private final Object mDatabaseLock;
    /**
     * This is the value SQLiteDatabase insert methods return when no row was inserted.
     */
    private final static long INSERT_ERROR_CODE = -1L;

    /**
     * Constructor used by UserActivityHistoryProvider.
     */
    UserActivityHistory(@Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier, @Nonnull final Object databaseLock) {
        // A single thread keeps writes ordered. The 30-second core expiry lets the thread end when
        // idle, and a new one starts on the next submit.
        mExecutor = ExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(1).allowCoreThreadExpiry(30, TimeUnit.SECONDS).build();
        mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mDatabaseLock = Preconditions.checkNotNull(databaseLock, "databaseLock");
    }

    /**
     * register for user activity changes
     *
     * @param listener listener to be notified of user activity
     */
    public void addListener(@Nonnull final UserActivityWatcher.UserActivityListener listener) {
        UserActivityWatcher.getInstance().addListener(listener);
    }

    /**
     * unregister from a certain listener for changes in user activity
     *
     * @param listener listener to remove
     */
    public void removeListener(@Nonnull final UserActivityWatcher.UserActivityListener listener) {
        UserActivityWatcher.getInstance().removeListener(listener);
    }

    /**
     * Updates the user activity history by adding a CMS model to the history.
     *
     * @param updateReason   UpdateReason indicating the source of the update.
     * @param profileId      an optional Profile Id.
     * @param cmsModel       The cmsModel whose values will be added to or update other values in the history.
     */
    public void updateEntry(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
            @Nonnull final CMSUpsertModel cmsModel) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(cmsModel, "cmsModel");
        updateEntryWithOptionalLastPlayedFrameImageUrl(updateReason, profileId, cmsModel, null);
    }

    /**
     * Updates the user activity history by adding a CoverArtTitleModel to the history.
     *
     * @param updateReason   UpdateReason indicating the source of the update.
     * @param profileId      an optional Profile Id.
     * @param titleModel     The title model whose values will be added to or update other values in the history.
     */
    public void updateEntry(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
            @Nonnull final CoverArtTitleModel titleModel) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");
        updateEntryWithOptionalLastPlayedFrameImageUrl(updateReason, profileId, titleModel, null);
    }

    /**
     * Updates the user activity history by adding a CMS model to the history.
     *
     * @param updateReason                  UpdateReason indicating the source of the update.
     * @param profileId                     An optional Profile Id.
     * @param cmsModel                      The cmsModel whose values will be added to or update other values in the history.
     * @param lastPlayedFrameImageFilePath  An optional image URL to a video frame capture.
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrl(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
                                                               @Nonnull final CMSUpsertModel cmsModel, @Nullable final String lastPlayedFrameImageFilePath) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(cmsModel, "cmsModel");
        // The caller returns before the write happens. A failure is only logged, never reported
        // back.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(updateReason, profileId, cmsModel, lastPlayedFrameImageFilePath);
                } catch (final Throwable e) {
                    // Catching Throwable keeps one bad model from ending the worker thread, so
                    // later queued writes still run.
                    DLog.exceptionf(e, "Error adding CMS model to UserActivityHistory: titleId=%s", cmsModel.getTitleId());
                }
            }
        });
    }

    /**
     * Updates the user activity history by adding a CoverArtTitleModel to the history
     *
     * @param updateReason                  UpdateReason indicating the source of the update.
     * @param profileId                     An optional Profile Id.
     * @param titleModel                    The title model whose values will be added to or update other values in the history.
     * @param lastPlayedFrameImageFilePath  An optional image URL to a video frame capture.
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrl(@Nonnull final LauncherItem.UpdateReason updateReason,
                                                               @Nullable final String profileId, @Nonnull final CoverArtTitleModel titleModel,
                                                               @Nullable final String lastPlayedFrameImageFilePath) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");
        updateEntryWithOptionalLastPlayedFrameImageUrlWithPlaybackInfo(updateReason, profileId, titleModel, lastPlayedFrameImageFilePath,
                Optional.<Long>absent(), Optional.<Long>absent(), Optional.<Long>absent(), Optional.<String>absent());
    }

    /**
     * Writes a cover-art title with optional playback details. An absent runtime falls back to the
     * title model's own length. An absent watched position, credit start or next-up id is stored
     * as null, which leaves an existing row's column unchanged.
     */
    public void updateEntryWithOptionalLastPlayedFrameImageUrlWithPlaybackInfo(@Nonnull final LauncherItem.UpdateReason updateReason,
            @Nullable final String profileId, @Nonnull final CoverArtTitleModel titleModel, @Nullable final String lastPlayedFrameImageFilePath,
            @Nonnull final Optional<Long> creditStartTimeMillis, @Nonnull final Optional<Long> titleRuntimeMillis,
            @Nonnull final Optional<Long> watchedPositionMillis, @Nonnull final Optional<String> nextUpTitleId) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleModel, "titleModel");
        Preconditions.checkNotNull(creditStartTimeMillis, "creditStartTimeMillis");
        Preconditions.checkNotNull(titleRuntimeMillis, "titleRuntimeMillis");
        Preconditions.checkNotNull(watchedPositionMillis, "watchedPositionMillis");
        Preconditions.checkNotNull(nextUpTitleId, "nextUpTitleId");

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(updateReason, profileId, titleModel, lastPlayedFrameImageFilePath, creditStartTimeMillis, titleRuntimeMillis,
                            watchedPositionMillis, nextUpTitleId);
                } catch (final Throwable e) {
                    // The error is only logged; nothing is retried.
                    DLog.exceptionf(e, "Error adding item to UserActivityHistory: asin=%s", titleModel.getAsin());
                }
            }
        });
    }

    /**
     * Updates the user activity history by adding a LauncherItem to the database, or updates an existing database record by setting the most recent access
     * time to the current system time.
     *
     * @param launcherItem   A LauncherItem to add/update, based on its ASIN.
     * @param updateReason   UpdateReason indicating the source of the update.
     * @param profileId      An optional Profile Id.
     */
    public void updateEntry(@Nonnull final LauncherItem launcherItem, @Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId) {
        Preconditions.checkNotNull(launcherItem, "launcherItem");
        Preconditions.checkNotNull(updateReason, "updateReason");
        updateEntry(launcherItem, updateReason, profileId, null);
    }

    /**
     * Updates the user activity history by adding a LauncherItem to the database, or updates an existing database record by setting the most recent access
     * time to the provided lastAccessTime (which is in milliseconds since the epoch).
     *
     * @param launcherItem   A LauncherItem to add/update, based on its ASIN.
     * @param updateReason   UpdateReason indicating the source of the update.
     * @param profileId      An optional Profile Id.
     * @param lastAccessTime A time in milliseconds since the epoch to set the lastAccessed field in the database to. If this is null, the current system
     *                       time will be used instead.
     */
    public void updateEntry(@Nonnull final LauncherItem launcherItem, @Nonnull final LauncherItem.UpdateReason updateReason,
            @Nullable final String profileId, @Nullable final Long lastAccessTime) {
        Preconditions.checkNotNull(launcherItem, "launcherItem");
        Preconditions.checkNotNull(updateReason, "updateReason");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    upsert(launcherItem, updateReason, profileId, lastAccessTime);
                }
                catch (final Throwable e) {
                    // Errors are only logged, so queued writes after this one still run.
                    DLog.exceptionf(e, "Error adding item to UserActivityHistory: titleId=%s", launcherItem.getTitle());
                }
            }
        });
    }

    /**
     * Updates the user activity history by updating an existing record to set its most recent access time to the current time.
     * Does nothing if there is no record in the database with the provided title id.
     *
     * @param updateReason   UpdateReason indicating the source of the update.
     * @param profileId      An optional Profile Id.
     * @param titleId        The id for the content whose access time will be updated.
     */
    public void updateTimestamp(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId, @Nonnull final String titleId) {
        // A null position leaves the stored watched position unchanged.
        updateTimestampWithPlaybackInfo(updateReason, profileId, titleId, null);
    }

    /**
     * Updates the user activity history by updating an existing record to set its most recent access time to the current time, as well as its playback
     * position to the provided value.  Does nothing if there is no record in the database with the provided title id.
     *
     * @param updateReason            UpdateReason indicating the source of the update.
     * @param profileId               An optional Profile Id.
     * @param titleId                 The id for the content whose access time will be updated.
     * @param videoWatchedPosition    The time that should be saved as the new playback position.
     */
    public void updateTimestampWithPlaybackInfo(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
            @Nonnull final String titleId, @Nullable final Long videoWatchedPosition) {
        Preconditions.checkNotNull(updateReason, "updateReason");
        Preconditions.checkNotNull(titleId, "titleId");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // False means the reader found no row for this title, so nothing was queued.
                    boolean isUpdated = updateTimestampSyncWithPlaybackInfo(updateReason, profileId, titleId, videoWatchedPosition);
                    if (!isUpdated) {
                        DLog.errorf("Cannot find item details: titleId=%s", titleId);
                    }
                }
                catch (final Throwable e) {
                    DLog.exceptionf(e, "titleId=%s", titleId);
                }
            }
        });
    }

    /**
     * Writes the given values to the database and reports the added item to listeners.
     *
     * @return whether the item could be read back after it was written.
     */
    private boolean upsert(@Nullable final Long lastAccessTime, @Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
            @Nonnull final String titleId, @Nonnull String title, @Nullable final String titleImageUrl, @Nullable final String detailPageHeroImageUrl,
            @Nullable final String lastPlayedFrameImageUrl, @Nonnull final ContentType contentType, @Nullable final String seasonId,
            @Nullable String seasonTitle, @Nullable String seasonTitleImageUrl, @Nullable final String seriesTitle, @Nonnull final String relatedAsins,
            final boolean supportsExplore, final boolean isAdultContent, final boolean contentPlayable, @Nullable final Long runtime,
            @Nullable final Long watchedPosition, @Nullable final Long creditStartTime, @Nullable final Long releaseDate,
            @Nullable final String regulatoryRating, @Nullable final Integer episodeNumber, @Nullable final Integer seasonNumber,
            @Nullable final Boolean showInLauncher, @Nullable final String ecPrimaryText, @Nullable final String ecSecondaryText,
            @Nullable final String ecContinueWatchingText, @Nullable final String ecStartWatchingText, @Nullable final String ecGoToDetailText,
            @Nullable final String videoMaterialType, @Nullable final String nextUpTitleId) {
        // Runs on the executor thread. The boolean result is not used by the shown callers;
        // listeners learn of success through reportItemAdded.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(titleId), "titleId cannot be null or empty.");
        Preconditions.checkNotNull(contentType, "contentType");
        Preconditions.checkNotNull(title, "title");

        DLog.devf("Adding item to UserActivityHistory: titleId=%s, contentType=%s, imageUrl=%s",
                titleId, contentType, titleImageUrl);

        // This runs before the current-user check, so matching rows are deleted even when this
        // call then returns without writing.
        deleteRelatedAsins(titleId);

        final ContentValues cv = new ContentValues();

        final User currentUser = Identity.getInstance().getHouseholdInfo().getCurrentUser().orNull();
        if (currentUser == null) {
            DLog.warnf("Unable to get a current user from Identity, user activity history will not be saved");
            return false;
        }

        // A season fills the season columns with its own title and image.
        if (ContentType.isSeason(contentType)) {
            seasonTitle = title;
        }

        if (ContentType.isSeason(contentType)) {
            seasonTitleImageUrl = titleImageUrl;
        }

        // Rows are keyed to the account id of the household's current user.
        final String customerId = currentUser.getAccountId();
        cv.put("asin", titleId);
        cv.put("title", title);
        cv.put("contenttype", contentType.name());
        // These columns are put even when false or null, so an update always overwrites them,
        // including profile_id.
        cv.put("supports_explore", supportsExplore);
        cv.put("is_adult_content", isAdultContent);
        cv.put("user_id", customerId);
        cv.put("related_asins", relatedAsins);
        cv.put("content_playable", contentPlayable);
        cv.put("profile_id", profileId);

        // A null lastAccessTime stamps the row with the current time in milliseconds since the
        // epoch.
        if (lastAccessTime == null) {
            cv.put("lastAccessed", System.currentTimeMillis());
        }
        else {
            cv.put("lastAccessed", lastAccessTime);
        }

        // From here on, null values are skipped, not stored as null. On update the existing column
        // keeps its value, and on insert it gets the table default. This lets partial models add
        // to a row without erasing what fuller ones wrote.
        if (titleImageUrl != null) {
            cv.put("image_url", titleImageUrl);
        }
        if (detailPageHeroImageUrl != null) {
            cv.put("hero_image_url", detailPageHeroImageUrl);
        }
        if (lastPlayedFrameImageUrl != null) {
            cv.put("last_played_frame_image_url", lastPlayedFrameImageUrl);
        }
        if (seasonId != null) {
            cv.put("season_asin", seasonId);
        }
        if (seriesTitle != null) {
            cv.put("seriestitle", seriesTitle);
        }
        if (seasonTitle != null) {
            cv.put("seasontitle", seasonTitle);
        }
        if (seasonTitleImageUrl != null) {
            cv.put("season_hero_image_url", seasonTitleImageUrl);
        }
        if (runtime != null) {
            cv.put("runtime", runtime);
        }
        if (watchedPosition != null) {
            cv.put("watched_position", watchedPosition);
        }
        if (creditStartTime != null) {
            cv.put("credits_start_time_millis", creditStartTime);
        }
        if (releaseDate != null) {
            cv.put("release_date", releaseDate);
        }
        if (regulatoryRating != null) {
            cv.put("regulatoryrating", regulatoryRating);
        }
        if (seasonNumber != null) {
            cv.put("seasonNumber", seasonNumber);
        }
        if (episodeNumber != null) {
            cv.put("episodeNumber", episodeNumber);
        }
        if (showInLauncher != null) {
            cv.put("show_in_launcher", showInLauncher);
        }
        if (ecPrimaryText != null) {
            cv.put("ec_primary_text", ecPrimaryText);
        }
        if (ecSecondaryText != null) {
            cv.put("ec_secondary_text", ecSecondaryText);
        }
        if (ecContinueWatchingText != null) {
            cv.put("ec_continue_watching_text", ecContinueWatchingText);
        }
        if (ecStartWatchingText != null) {
            cv.put("ec_start_watching_text", ecStartWatchingText);
        }
        if (ecGoToDetailText != null) {
            cv.put("ec_go_to_detail_text", ecGoToDetailText);
        }
        if (videoMaterialType != null) {
            cv.put("video_material_type", videoMaterialType);
        }

        if (nextUpTitleId != null) {
            cv.put("next_up_title_id", nextUpTitleId);
        }

        // The write must finish before the read-back below, or the reader would not see the new
        // values.
        upsert(titleId, cv, profileId);

        // Listeners are told only when the row can be read back. A null builder means nothing is
        // reported and false is returned.
        LauncherItem.Builder launcherItemBuilder = UserActivityHistoryProvider.getInstance().getReader().getLauncherItemBuilder(titleId,
                updateReason, false, profileId);

        if (launcherItemBuilder != null) {
            final LauncherItem launcherItem = launcherItemBuilder.build();
            UserActivityWatcher.getInstance().reportItemAdded(launcherItem, profileId);
            return true;
        } else {
            DLog.errorf("Error reading values inserted into User Activity History Table for titleId: %s", titleId);
            return false;
        }
    }

    /**
     * Finds the asins of all episodes of the provided season except derivativeId, and marks them to be hidden from the launcher in the database.
     *
     * @param derivativeId asin to exclude from the list of episodes to hide from launcher.
     * @param seasonId The id for the season of the episodes to be hidden.
     * @return the asins of the episodes marked as hidden.
     */
    @Nonnull
    public List<String> setRelatedEpisodesToHideFromLauncher(@Nonnull final String derivativeId, @Nonnull final String seasonId) {
        // Returns the ids that were marked hidden. The row for derivativeId itself is never
        // changed.
        Preconditions.checkNotNull(derivativeId, "titleId");
        Preconditions.checkNotNull(seasonId, "seasonId");

        final ImmutableList.Builder<String> relatedEpisodesIdsBuilder = new ImmutableList.Builder<>();

        // Season and asin are bound as arguments; the episode content type is placed into the SQL
        // as a quoted literal.
        final String relatedEpisodesQuery = String.format("%s = ? AND %s = '%s' AND %s != ?",
                "season_asin",
                "contenttype", ContentType.EPISODE,
                "asin");
        final String[] relatedEpisodesArgs = new String[]{seasonId, derivativeId};

        final List<String> relatedEpisodesIds;

        // The query and the update share one lock, so no write from this class can land between
        // finding the episodes and hiding them.
        synchronized (mDatabaseLock) {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();

            Cursor result = null;
            try {
                result = database.query("playbackHistory", null, relatedEpisodesQuery, relatedEpisodesArgs, null, null, null);

                if (result.moveToFirst()) {
                    do {
                        relatedEpisodesIdsBuilder.add(CursorUtils.getStringFromCursor(result, "asin"));
                    } while (result.moveToNext());
                }
                relatedEpisodesIds = relatedEpisodesIdsBuilder.build();

                // One "?" per id. For example, three ids give "asin IN (?, ?, ?)" with the three
                // ids as arguments. With no episodes, SQLite accepts the empty IN list and it
                // matches no rows.
                final String[] placeholders = new String[relatedEpisodesIds.size()];
                Arrays.fill(placeholders, "?");
                final String setRelatedEpisodesShouldHideFromEligibilityQuery = String.format("%s IN (%s)", "asin",
                        TextUtils.join(", ", placeholders));

                final ContentValues cv = new ContentValues();
                cv.put("show_in_launcher", false);
                database.update("playbackHistory", cv, setRelatedEpisodesShouldHideFromEligibilityQuery,
                        relatedEpisodesIds.toArray(new String[0]));
            } finally {
                CursorUtils.close(result);
                // Each call opens the writable database and closes it here, even if the query or
                // update throws.
                database.close();
            }
        }

        return relatedEpisodesIds;
    }

    /**
     * Add an entry to the database using the data from a CMS model.
     */
    @Deprecated
    private void upsert(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId, final CMSUpsertModel cmsModel, @Nullable final String lastPlayedFrameImageFilePath) {
        // Marked deprecated. The CMS model gives no playback data, so contentPlayable is false and
        // most columns are passed null. Null columns keep their earlier values on update.
        int seasonNumber = cmsModel.getSeasonNumber();
        // A null access time means the current time is used. related_asins holds only the title's
        // own id.
        upsert(null, updateReason, profileId, cmsModel.getTitleId(), cmsModel.getTitle(), cmsModel.getTitleImageUrl().orNull(),
                cmsModel.getDetailPageHeroImageUrl().orNull(), lastPlayedFrameImageFilePath, cmsModel.getContentType(), cmsModel.getSeasonTitleId().orNull(),
                cmsModel.getSeasonTitle().orNull(), cmsModel.getSeasonTitleImageUrl().orNull(), cmsModel.getSeriesTitle().orNull(),
                cmsModel.getTitleId(),/*relatedAsins*/ cmsModel.getHasXray(), cmsModel.getIsAdult(),
                /*contentPlayable*/ false, /*runtime*/ null, /*watchedPosition*/ null, /*creditsStarTime*/ null, /*releaseDate*/ null,
                /*regulatoryRating*/ null, /*episodeNumber*/ null, seasonNumber, /*showInLauncher*/ null, /*ecPrimaryText*/ null,
                /*ecSecondaryText*/ null, /*ecContinueWatchingText*/ null, /*ecStartWatchingText*/ null, /*ecGoToDetailText*/ null,
                /*videoMaterialType*/ null, /* nextUpTitleId*/null);
    }

    /**
     * Add an entry to the database using the data from a CoverArtTitleModel.
     */
    private void upsert(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId, final CoverArtTitleModel titleModel,
            @Nullable final String lastPlayedFrameImageFilePath, @Nonnull final Optional<Long> creditStartTimeMillis,
            @Nonnull final Optional<Long> titleRuntimeMillis, @Nonnull final Optional<Long> titleWatchedPositionMillis,
            @Nonnull final Optional<String> nextUpTitleId) {
        // An explicit runtime wins over the model's length. For example, a present 5400000 is
        // stored as is; when absent, getTitleLengthMillis is used, or nothing if that is absent
        // too. Items written here are always playable and shown in the launcher.
        upsert(null, updateReason, profileId, titleModel.getAsin(), titleModel.getTitle(), titleModel.getRawImageUrl(),
                titleModel.getHeroImageUrl(), lastPlayedFrameImageFilePath, titleModel.getContentType(), titleModel.getSeasonTitleId().orNull(),
                titleModel.getSeasonTitle().orNull(), titleModel.getSeasonHeroImageUrl().orNull(), titleModel.getSeriesTitle().orNull(),
                /*relatedAsins*/ titleModel.getAsin(), titleModel.hasXray(), titleModel.isAdultContent(), /*contentPlayable*/ true,
                titleRuntimeMillis.isPresent() ? titleRuntimeMillis.get() : titleModel.getTitleLengthMillis().orNull(),
                titleWatchedPositionMillis.orNull(), creditStartTimeMillis.orNull(), titleModel.getReleaseDateEpochMillis().orNull(),
                titleModel.getRegulatoryRating().orNull(), titleModel.getEpisodeNumber().orNull(), titleModel.getSeasonNumber().orNull(),
                Boolean.valueOf(true) /* showInLauncher */, /*ecPrimaryText*/ null, /*ecSecondaryText*/ null, /*ecContinueWatchingText*/ null,
                /*ecStartWatchingText*/ null, /*ecGoToDetailText*/ null, /*videoMaterialType*/ null, nextUpTitleId.orNull());
    }

    /**
     * Add an entry to the database using the data from a LauncherItem.
     */
    private void upsert(@Nonnull final LauncherItem launcherItem, @Nonnull final LauncherItem.UpdateReason updateReason,
            @Nullable final String profileId, @Nullable final Long lastAccessTime) {
        // The video material type is stored as its string form, or left unset when absent.
        final VideoMaterialType vmt = launcherItem.getVideoMaterialType().orNull();
        final String vmtStr = vmt == null ? null : vmt.toString();
        upsert(lastAccessTime, updateReason, profileId, launcherItem.getAsin(), launcherItem.getTitle(),
                launcherItem.getImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE), launcherItem.getImageUrl(LauncherItem.CMSImageType.HERO_IMAGE), null,
                ContentType.lookup(launcherItem.getContentTypeString()), launcherItem.getSeasonAsin(), launcherItem.getSeasonTitle().orNull(),
                launcherItem.getImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE), launcherItem.getSeriesTitle(), /*relatedAsins*/ launcherItem.getAsin(),
                launcherItem.supportsExplore(), launcherItem.isAdultContent(), launcherItem.isContentPlayable(),
                launcherItem.getTitleLengthMillis().orNull(), launcherItem.getWatchedPositionMillis().orNull(),
                launcherItem.getCreditsStartTimeMillis().orNull(), launcherItem.getPublicReleaseDate().orNull(),
                launcherItem.getMaturityRating().orNull(), launcherItem.getEpisodeNumber().orNull(), launcherItem.getSeasonNumber().orNull(),
                launcherItem.getShowInLauncher(), launcherItem.getExternalCardPrimaryText().orNull(), launcherItem.getExternalCardSecondaryText().orNull(),
                launcherItem.getExternalCardContinueWatchingText().orNull(), launcherItem.getExternalCardStartWatchingText().orNull(),
                launcherItem.getExternalCardGoToDetailText().orNull(), vmtStr, launcherItem.getNextUpTitleId().orNull());
    }

    /**
     * Deletes the entries, other than the one with the provided titleId, whose related asins contain that titleId.
     */
    private void deleteRelatedAsins(final String taskId) {
        // LIKE matches by substring, so any row whose related_asins text contains the id anywhere
        // is deleted. The row with the same asin is kept. No user or profile is checked, so rows
        // of every profile are affected.
        final String deleteQuery = String.format("%s != ? AND %s like ?",
                "asin", "related_asins");
        final String[] deleteArgs = new String[]{taskId, "%" + taskId + "%"};
        synchronized (mDatabaseLock) {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            final int rowsDeleted = database.delete("playbackHistory", deleteQuery, deleteArgs);
            database.close();
            DLog.devf("deleted %s related asins from UserActivityHistory", rowsDeleted);
        }
    }

    /**
     * Method to update the last access time for a specific content item.
     *
     * @param updateReason            Update reason.
     * @param profileId               The Profile Id.
     * @param titleId                 The id for the title to be updated.
     * @param videoWatchedPosition    The new playback position.
     * @return a boolean indicating if an update actually occurred.
     */
    private boolean updateTimestampSyncWithPlaybackInfo(@Nonnull final LauncherItem.UpdateReason updateReason, @Nullable final String profileId,
            @Nonnull final String titleId, @Nullable final Long videoWatchedPosition) {
        // The write below runs on this executor task while the lock is held, so no later queued
        // update can be overwritten by this snapshot.
        synchronized (mDatabaseLock) {
            final LauncherItem.Builder launcherItemBuilder = UserActivityHistoryProvider.getInstance().getReader().getLauncherItemBuilder(titleId,
                    updateReason, true, profileId);

            if (launcherItemBuilder == null) {
                DLog.errorf("Unable to find titleId related to id: %s", titleId);
                return false;
            }

            if (videoWatchedPosition != null) {
                launcherItemBuilder.setWatchedPositionMillis(videoWatchedPosition);
            }

            // A null access time makes lastAccessed the time this write runs. This is how the
            // timestamp is refreshed.
            upsert(launcherItemBuilder.build(), updateReason, profileId, null);

            return true;
        }
    }

    /**
     * Inserts or updates the row for this asin and profile. The lookup asks for at most one row,
     * lowest _id first, only to decide which of the two paths to take.
     */
    private void upsert(final String taskId, final ContentValues cv, final String profileId) {
        synchronized (mDatabaseLock) {
            final SQLiteDatabase database = mDBOpenHelperSupplier.get().getWritableDatabase();
            final String[] columns = new String[]{"_id", "asin"};
            // The profile part of the clause comes from UserActivityHistoryUtils. The same clause
            // is reused by the update, so the lookup and the update match the same rows.
            final String query = String.format("%s = ? AND %s",
                    "asin", UserActivityHistoryUtils.getProfileQueryWithProfileId(profileId));
            final String[] selectionArgs = new String[]{taskId};
            final String limit = "1";
            final Cursor cursor = database.query("playbackHistory", columns, query, selectionArgs,
                    null, null, "_id" + " LIMIT " + limit);
            boolean exists = cursor.getCount() > 0;

            try {
                if (!exists) {
                    DLog.devf("ASIN does not exist in UserActivityHistory: adding record");
                    // insertOrThrow throws SQLException on failure. The -1 check turns that return
                    // value into an exception too, and the executor task then logs it.
                    final long rowId = database.insertOrThrow("playbackHistory", "", cv);
                    if (rowId == INSERT_ERROR_CODE) {
                        throw new SQLException("Failed to insert row into UserActivityHistory database: asin=" + taskId);
                    }
                }
                else {
                    DLog.devf("ASIN already exists in UserActivityHistory: updating record");
                    cursor.moveToFirst();
                    // All rows with this asin and profile are updated. A count other than 1 is
                    // only logged, and nothing is rolled back.
                    final int rowsAffected = database.update("playbackHistory", cv, query, selectionArgs);
                    if (rowsAffected != 1) {
                        DLog.errorf("Error while inserting row into UserActivityHistory database: asin=%s", taskId);
                    }
                }
            } finally {
                CursorUtils.close(cursor);
                database.close();
            }

        }
    }

    public void cleanupDB() {
        mDBOpenHelperSupplier.get().cleanupDB();
    }
}
