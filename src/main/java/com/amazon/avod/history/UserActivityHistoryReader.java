/*
 * Reads saved playback history from the "playbackHistory" SQLite table and turns rows into
 * timestamps, ASIN sets, launcher item builders or a per-ASIN value table. Each public read takes
 * the shared lock, opens a readable database from the supplier, runs one query (two for the
 * timestamp lookup), and closes the cursor and database before leaving the lock. Profile filtering
 * comes from UserActivityHistoryUtils as a literal SQL clause appended to the selection. Launcher
 * queries go through getMostRecentTitlesInternal and getLauncherItemsFromCursor, and ASIN lookups
 * expand to related ASINs through getRelatedAsinsInternal.
 */
package com.amazon.avod.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserActivityHistoryReader {

    /**
     * Returned by getLastAccessedTimestamp when no row matches or the lookup fails, and used as
     * the fallback lastAccessed value in the value table.
     */
    public static final long NEVER_ACCESSED = 0L;
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;
    /**
     * Supplied by the caller; every database read here synchronizes on it, so reads are serialized
     * against any other code holding the same object.
     */
    private final Object mDatabaseLock;


    /**
     * Both arguments must be non-null; checkNotNull throws with the argument name otherwise.
     */
    UserActivityHistoryReader(@Nonnull final DBOpenHelperSupplier dbOpenHelperSupplier, @Nonnull final Object databaseLock) {
        mDBOpenHelperSupplier = Preconditions.checkNotNull(dbOpenHelperSupplier, "dbOpenHelperSupplier");
        mDatabaseLock = Preconditions.checkNotNull(databaseLock, "databaseLock");
    }

    /**
     * Builds the profile clause for the household's current profile, so a null current profile ID
     * yields "profile_id IS NULL".
     */
    private String getProfileIdQuery() {
        return UserActivityHistoryUtils.getProfileQueryWithProfileId(Identity.getInstance().getHouseholdInfo()
                .getCurrentProfileId());
    }


    /**
     * @return num ms since epoch when this title was last watched, or 0 if title was not watched
     */
    public long getLastAccessedTimestamp(final String asin) {
        // The related-ASIN expansion and the timestamp query share one database handle opened
        // under the lock.
        synchronized (mDatabaseLock) {
            Cursor cursor = null;
            SQLiteDatabase readableDb = null;
            try {
                readableDb = mDBOpenHelperSupplier.get().getReadableDatabase();
                // Expands the title to every ASIN recorded as related to it, so watching any one
                // of them counts; with no row this is just the given ASIN.
                final ImmutableSet<String> asins = getRelatedAsinsInternal(readableDb, asin);

                final String queryWithProfileId = getProfileIdQuery();

                // For ASINs {A, B, C} and profile P this yields "asin in (?,?,?) AND profile_id =
                // 'P'".
                final String selection = String.format(Locale.US,
                        "%s in (%s) AND %s",
                        "asin",
                        makeWildcards(asins.size()),
                        queryWithProfileId);

                // Copies the set in iteration order so there is exactly one argument per
                // placeholder from makeWildcards.
                final String[] selectionArgs = new String[asins.size()];
                int i = 0;
                for (final String a : asins) {
                    selectionArgs[i++] = a;
                }

                // get the lastAccessed column
                final String[] projection = {"lastAccessed"};

                // sort in descending order so that the record with the greatest value for lastAccessed will be at the top of the cursor
                final String sortOrder = String.format(Locale.US, "%s desc", "lastAccessed");

                cursor = readableDb.query("playbackHistory", projection, selection, selectionArgs, null, null, sortOrder);

                if (cursor != null && cursor.moveToFirst()) {
                    // A count other than one is passed to checkStateWeakly; if that call does not
                    // throw, the top row, which has the largest lastAccessed because of the
                    // descending sort, is read.
                    Preconditions2.checkStateWeakly(cursor.getCount() == 1, "At most 1 result should be present across all related asins, received %s for %s",
                            cursor.getCount(), asin);
                    return CursorUtils.getLongFromCursor(cursor, "lastAccessed", NEVER_ACCESSED);
                }
            } catch (final Exception e) {
                // Any failure, including makeWildcards rejecting an empty ASIN set, is logged and
                // falls through to NEVER_ACCESSED, so callers cannot tell a failure from a title
                // never watched.
                DLog.exceptionf(e, "unable to retrieve lastAccessed timestamp: asin=%s", asin);
            } finally {
                // Runs on every path, including the early return with the timestamp.
                CursorUtils.close(cursor);
                DBOpenHelper.close(readableDb);
            }
            return NEVER_ACCESSED;
        }
    }

    /**
     * Get a set of related asins. This method does not take into account profile IDs.
     *
     * @param asin ASIN to check for
     * @return a list of one or more related asins
     */
    public ImmutableSet<String> getRelatedAsins(final String asin) {
        // Any exception is logged and the result falls back to a set holding only the given ASIN,
        // the same answer as when no row exists.
        synchronized (mDatabaseLock) {
            SQLiteDatabase readableDb = null;
            try {
                readableDb = mDBOpenHelperSupplier.get().getReadableDatabase();
                return getRelatedAsinsInternal(readableDb, asin);
            } catch (final Exception e) {
                DLog.exceptionf(e, "Error when fetching offline playback ASIN for %s", asin);
            } finally {
                DBOpenHelper.close(readableDb);
            }
        }

        return ImmutableSet.of(asin);
    }

    /**
     * @return up to {@code maxNum} of the most recent movies or tv shows the user interacted with
     * that also support showing up in launchers.
     */
    @Nonnull
    public List<LauncherItem> getMostRecentTitlesToShowInLauncher(final int maxNum) {
        // The profile clause is built outside the lock; only the query itself runs under it.
        final String queryWithProfileId = getProfileIdQuery();

        // Yields "show_in_launcher = 1 AND contenttype IN ('EPISODE', 'MOVIE') AND profile_id =
        // 'P'" for profile P.
        final String whereClause = String.format(Locale.US,
                                                 "%s = %d AND %s IN ('%s', '%s') AND %s",
                                                 "show_in_launcher",
                                                 1,
                "contenttype",
                ContentType.EPISODE.name(),
                ContentType.MOVIE.name(),
                queryWithProfileId);

        return getMostRecentTitlesInternal(maxNum, whereClause);
    }

    /**
     * @return up to {@code maxNum} of the most recent movies and tv shows the user interacted with
     */
    public @Nonnull
    List<LauncherItem> getMostRecentTitles(final int maxNum) {
        // No profile clause is added, so titles from every profile and from rows without a profile
        // are returned.
        final String whereClause = String.format(Locale.US,
                "%s IN ('%s', '%s')",
                "contenttype",
                ContentType.EPISODE.name(),
                ContentType.MOVIE.name());

        return getMostRecentTitlesInternal(maxNum, whereClause);
    }

    /**
     * @return up to {@code maxNum} of the most recent titles matching the given where clause.
     */
    private List<LauncherItem> getMostRecentTitlesInternal(final int maxNum, @Nonnull final String whereClause) {
        // There is no catch here, so query or conversion failures propagate to the caller after
        // the finally block closes the cursor and database.
        synchronized (mDatabaseLock) {
            final SQLiteDatabase readableDb = mDBOpenHelperSupplier.get().getReadableDatabase();
            Cursor cursor = null;

            try {
                final String sortOrder = String.format(
                        Locale.US,
                        "%s DESC",
                        "lastAccessed");

                // maxNum is passed as the query LIMIT string, so 5 becomes "5" and at most five
                // rows, newest first, are read.
                final String maxNumToReturn = String.format(Locale.US, "%d", maxNum);

                cursor = readableDb.query("playbackHistory", null, whereClause, null, null, null, sortOrder,
                        maxNumToReturn);
                // Builders come back in cursor order, so the list keeps the newest-first sort.
                final List<LauncherItem.Builder> launcherBuilders = getLauncherItemsFromCursor(cursor, LauncherItem.UpdateReason.SYSTEM_QUERY);
                final List<LauncherItem> launcherItems = new ArrayList<>();

                if (launcherBuilders != null) {
                    for (final LauncherItem.Builder lib : launcherBuilders) {
                        launcherItems.add(lib.build());
                    }
                }

                return launcherItems;
            } finally {
                CursorUtils.close(cursor);
                readableDb.close();
            }
        }
    }

    /**
     * Walks every row from the first and makes one builder per row, so an empty cursor gives an
     * empty list, never null. Flag fields use UserActivityHistoryUtils, which return false when
     * the column is absent from the cursor.
     */
    @Nonnull
    private List<LauncherItem.Builder> getLauncherItemsFromCursor(@Nonnull final Cursor cursor,
                                                                  @Nonnull final LauncherItem.UpdateReason
                                                                          updateReason) {
        Preconditions.checkNotNull(cursor, "cursor");
        Preconditions.checkNotNull(updateReason, "updateReason");

        final List<LauncherItem.Builder> launcherItemBuilders = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                final LauncherItem.Builder launcherItemBuilder = LauncherItem.newBuilder(
                        updateReason,
                        CursorUtils.getStringFromCursor(cursor, "asin"),
                        ContentType.lookup(CursorUtils.getStringFromCursor(cursor, "contenttype")),
                        CursorUtils.getStringFromCursor(cursor, "title"),
                        CursorUtils.getStringFromCursor(cursor, "user_id"))
                        .setSeriesTitle(CursorUtils.getStringFromCursor(cursor, "seriestitle"))
                        .setImageUrl(LauncherItem.CMSImageType.COVER_ART_IMAGE, CursorUtils.getStringFromCursor(cursor, "image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.HERO_IMAGE, CursorUtils.getStringFromCursor(cursor, "hero_image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.SEASON_HERO_IMAGE, CursorUtils.getStringFromCursor(cursor, "season_hero_image_url"))
                        .setImageUrl(LauncherItem.CMSImageType.LAST_PLAYED_FRAME_IMAGE, CursorUtils.getStringFromCursor(cursor, "last_played_frame_image_url"))
                        .setSupportsExplore(UserActivityHistoryUtils.supportsExplore(cursor))
                        .setIsAdultContent(UserActivityHistoryUtils.isAdultContent(cursor))
                        .setSeasonTitle(CursorUtils.getStringFromCursor(cursor, "seasontitle"))
                        .setTitleLengthMillis(CursorUtils.getLongObjectFromCursor(cursor, "runtime"))
                        .setWatchedPositionMillis(CursorUtils.getLongObjectFromCursor(cursor, "watched_position"))
                        .setPublicReleaseDate(CursorUtils.getLongObjectFromCursor(cursor, "release_date"))
                        .setSeasonNumber(CursorUtils.getIntegerObjectFromCursor(cursor, "seasonNumber"))
                        .setEpisodeNumber(CursorUtils.getIntegerObjectFromCursor(cursor, "episodeNumber"))
                        .setMaturityRating(CursorUtils.getStringFromCursor(cursor, "regulatoryrating"))
                        .setSeasonAsin(CursorUtils.getStringFromCursor(cursor, "season_asin"));

                // Only the stored value 1 counts as true; any other value, including the default
                // of the int read, gives false.
                final boolean showInLauncher = CursorUtils.getIntFromCursor(cursor, "show_in_launcher") == 1;

                launcherItemBuilder
                        .setShowInLauncher(showInLauncher)
                        .setLastAccessed(CursorUtils.getLongFromCursor(cursor, "lastAccessed"))
                        .setVideoMaterialType(UserActivityHistoryUtils.videoMaterialType(cursor))
                        .setContentPlayable(UserActivityHistoryUtils.isContentPlayable(cursor))
                        .setExternalCardPrimaryText(CursorUtils.getStringFromCursor(cursor, "ec_primary_text"))
                        .setExternalCardSecondaryText(CursorUtils.getStringFromCursor(cursor, "ec_secondary_text"))
                        .setExternalCardContinueWatchingText(CursorUtils.getStringFromCursor(cursor, "ec_continue_watching_text"))
                        .setExternalCardStartWatchingText(CursorUtils.getStringFromCursor(cursor, "ec_start_watching_text"))
                        .setExternalCardGoToDetailText(CursorUtils.getStringFromCursor(cursor, "ec_go_to_detail_text"))
                        .setCreditsStartTimeMillis(CursorUtils.getLongObjectFromCursor(cursor, "credits_start_time_millis"))
                        .setNextUpTitleId(CursorUtils.getStringFromCursor(cursor, "next_up_title_id"));
                launcherItemBuilders.add(launcherItemBuilder);
            } while (cursor.moveToNext());
        }
        return launcherItemBuilders;
    }

    /**
     * If searchRelatedAsins is true, then titleId is used as a like substring, else used as an exact ASIN.
     *
     * @return a builder by the provided title ID, or null if the title ID was not found.
     */
    @Nullable
    public LauncherItem.Builder getLauncherItemBuilder(@Nonnull final String titleId,
                                                       @Nonnull final LauncherItem.UpdateReason updateReason,
                                                       final boolean searchRelatedAsins,
                                                       @Nullable final String profileId) {
        // Both checks run before any SQL is built or the lock is taken.
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(updateReason, "updateReason");

        // If the caller wants all titles that relate to this asin, search the related_asins column, else search the primary ID column.
        final String queryWithProfileId = UserActivityHistoryUtils.getProfileQueryWithProfileId(profileId);

        final String selection;

        // With searchRelatedAsins and titleId "X1" the arg becomes "%X1%", a substring match, so
        // it also matches a related_asins value containing "X12"; any % or _ in titleId act as
        // LIKE wildcards.
        if (searchRelatedAsins) {
            selection = String.format(Locale.US,
                                      "%s like ? AND %s",
                                      "related_asins",
                                      queryWithProfileId);
        } else {
            selection = String.format(Locale.US,
                                      "%s = ? AND %s",
                                      "asin",
                                      queryWithProfileId);
        }

        final String[] selectionArgs;
        if (searchRelatedAsins) {
            selectionArgs = new String[]{"%" + titleId + "%"};
        } else {
            selectionArgs = new String[]{titleId};
        }

        // Only the query and row conversion run under the lock; selection strings are built before
        // it.
        synchronized (mDatabaseLock) {
            final SQLiteDatabase readableDb = mDBOpenHelperSupplier.get().getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDb.query("playbackHistory", null, selection, selectionArgs, null, null, null);

                // An empty result skips to the final null return after the finally block closes
                // everything.
                if (cursor.moveToFirst()) {
                    final List<LauncherItem.Builder> builders = getLauncherItemsFromCursor(cursor, updateReason);

                    // Only return the item if only 1 item is in the query result.
                    if (builders.size() == 1) {
                        return builders.get(0);
                    } else {
                        // If we found more than one item, don't return anything.
                        return null;
                    }
                }
            } finally {
                CursorUtils.close(cursor);
                readableDb.close();
            }
        }

        // If cursor query doesn't return anything, return null.
        return null;
    }

    /**
     * Expects the caller to hold the lock and to own and later close readableDb. Reads
     * related_asins of the first row whose asin matches exactly, splits it on commas, trims
     * entries and drops empty ones; duplicates collapse in the set.
     */
    private ImmutableSet<String> getRelatedAsinsInternal(@Nonnull final SQLiteDatabase readableDb, @Nonnull final String asin) {
        Cursor cursor = null;

        try {
            cursor = readableDb.query("playbackHistory", new String[]{"related_asins"},
                    String.format(Locale.US, "%s = ?", "asin"), new String[]{asin}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final String relatedAsins = CursorUtils.getStringFromCursor(cursor, "related_asins");

                if (!Strings.isNullOrEmpty(relatedAsins)) {
                    // For "A, B,,A" this gives {A, B}; the result need not contain the queried
                    // ASIN itself, and a value of only commas and spaces gives an empty set.
                    return ImmutableSet.copyOf(Splitter.on(",").trimResults().omitEmptyStrings().split(relatedAsins));
                }
            }
        } finally {
            CursorUtils.close(cursor);
        }

        // Reached when no row matches or related_asins is null or empty.
        return ImmutableSet.of(asin);
    }

    /**
     * @return set of asins with an entry in the playback history table that contains the userId
     */
    public ImmutableSet<String> getAsinsWithHistory(final String userId) {
        // Matches user_id exactly and applies no profile filter.
        final String[] userIds = {userId};
        synchronized (mDatabaseLock) {
            Cursor c = null;
            SQLiteDatabase offlineDB = null;
            try {
                offlineDB = mDBOpenHelperSupplier.get().getReadableDatabase();
                c = offlineDB.query("playbackHistory", new String[] {"asin"},
                        "user_id=?", userIds, null, null, null);

                // Throws if the column is missing; moveToNext from the start position visits every
                // row, and repeated ASINs collapse in the set.
                final int index = c.getColumnIndexOrThrow("asin");
                final ImmutableSet.Builder<String> asins = ImmutableSet.builder();
                while (c.moveToNext()) {
                    asins.add(c.getString(index));
                }

                return asins.build();
            } finally {
                CursorUtils.close(c);
                DBOpenHelper.close(offlineDB);
            }
        }
    }

    /**
     * @return Table keyed off asin from the playback history table, for entries that have a user ID.
     */
    public Table<String, String, Object> getUserActivityHistoryContent() {
        // Row key is the ASIN and column key is the column name; a later row with the same ASIN
        // overwrites earlier values for each column it writes.
        final Table<String, String, Object> map = HashBasedTable.create();
        synchronized (mDatabaseLock) {
            Cursor c = null;
            SQLiteDatabase offlineDB = null;
            try {
                offlineDB = mDBOpenHelperSupplier.get().getReadableDatabase();
                c = offlineDB.query(
                    /* table name */ "playbackHistory",
                    /* columns */ new String[] {
                        "asin",
                        "title",
                        "contenttype",
                        "image_url",
                        "hero_image_url",
                        "last_played_frame_image_url",
                        "lastAccessed",
                        "supports_explore",
                        "user_id",
                        "is_adult_content"
                    },
                    /* selection */ "user_id IS NOT NULL",
                    /* selectionArgs */ null,
                    /* groupBy */ null,
                    /* having */ null,
                    /* orderBy */ null);
                // Returning here still runs the finally block, which closes the database.
                if (c == null) {
                    return map;
                }
                while (c.moveToNext()) {
                    final String asin = CursorUtils.getStringFromCursor(c, "asin");
                    map.put(asin, "title", CursorUtils.getStringFromCursor(c, "title"));
                    map.put(asin, "contenttype", CursorUtils.getStringFromCursor(c, "contenttype"));

                    // Image URLs are stored only when present, because a Guava Table holds no null
                    // values.
                    final String imageUrl = CursorUtils.getStringFromCursor(c, "image_url");
                    if (imageUrl != null) {
                        map.put(asin, "image_url", imageUrl);
                    }

                    final String heroImageUrl = CursorUtils.getStringFromCursor(c, "hero_image_url");
                    if (heroImageUrl != null) {
                        map.put(asin, "hero_image_url", heroImageUrl);
                    }

                    final String lastPlayedFrameImageUrl = CursorUtils.getStringFromCursor(c, "last_played_frame_image_url");
                    if (lastPlayedFrameImageUrl != null) {
                        map.put(asin, "last_played_frame_image_url", lastPlayedFrameImageUrl);
                    }

                    // Stored as a boxed Long, falling back to NEVER_ACCESSED.
                    map.put(asin, "lastAccessed",
                            CursorUtils.getLongFromCursor(c, "lastAccessed", NEVER_ACCESSED));
                    map.put(asin, "user_id",
                            CursorUtils.getStringFromCursor(c, "user_id"));
                    // Flags are stored as Booleans derived from the stored value 1.
                    map.put(asin, "is_adult_content",
                            UserActivityHistoryUtils.isAdultContent(c));
                    map.put(asin, "supports_explore",
                            UserActivityHistoryUtils.supportsExplore(c));
                }
            } finally {
                CursorUtils.close(c);
                DBOpenHelper.close(offlineDB);
            }
        }

        return map;
    }

    @Nullable
    public String getMostRecentActiveEpisodeAsin(final String seasonAsin) {
        // Null or empty input returns null without taking the lock or opening the database.
        if (Strings.isNullOrEmpty(seasonAsin)) {
            return null;
        }

        synchronized (mDatabaseLock) {
            final SQLiteDatabase readableDb = mDBOpenHelperSupplier.get().getReadableDatabase();

            final String selection = String.format(Locale.US, "%s=? AND %s=?",
                    "season_asin",
                    "contenttype"
            );
            final String[] selectionArgs = {
                    seasonAsin,
                    "EPISODE"
            };
            // The LIMIT is appended to the order clause, giving "lastAccessed desc LIMIT 1", so at
            // most the most recently accessed episode row is returned.
            final String sortOrder = String.format(Locale.US, "%s desc LIMIT 1", "lastAccessed");

            final Cursor cursor = readableDb.query(
                    "playbackHistory",
                    new String[]{"asin"},
                    selection, selectionArgs, null, null, sortOrder);
            String asin = null;

            // With no matching episode, asin stays null and is returned as null.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    asin = cursor.getString(cursor.getColumnIndex("asin"));
                }
            }

            // Both are closed while the lock is still held, before returning.
            CursorUtils.close(cursor);
            readableDb.close();

            return asin;
        }
    }

    @Nonnull
    private String makeWildcards(@Nonnegative final int num) {
        // For num 3 this returns "?" plus ",?,?", that is "?,?,?"; num 0 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(num >= 1, "Cannot query with no parameters");
        return "?" + Strings.repeat(",?", num - 1);
    }

}
