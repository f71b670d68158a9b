/*
 * Static helpers used by the reader to read flag columns from a cursor and to build the profile_id
 * SQL condition. Each flag helper returns true only when the column exists in the cursor and holds
 * 1, so an absent column or any other value reads as false.
 */
package com.amazon.avod.history;

import android.database.Cursor;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.util.CursorUtils;

import javax.annotation.Nullable;

class UserActivityHistoryUtils {

    public static boolean supportsExplore(final Cursor cursor) {
        final int index = cursor.getColumnIndex("supports_explore");
        return index >=0 && cursor.getInt(index) == 1;
    }

    /**
     * Null gives "profile_id IS NULL"; otherwise the ID is embedded as a quoted literal, so "O'B"
     * becomes "profile_id = 'O''B'".
     */
    public static String getProfileQueryWithProfileId(@Nullable final String profileId) {
        final String queryWithProfileId;
        if (profileId == null) {
            queryWithProfileId = String.format("%s IS NULL", "profile_id");
        } else {
            // Quotes are doubled so the ID stays inside the SQL string literal.
            queryWithProfileId =
                    String.format(
                            "%s = '%s'",
                            "profile_id",
                            profileId.replace("'", "''")
                    );
        }
        return queryWithProfileId;
    }

    public static boolean isAdultContent(final Cursor cursor) {
        final int index = cursor.getColumnIndex("is_adult_content");
        return index >=0 && cursor.getInt(index) == 1;
    }

    public static boolean isContentPlayable(final Cursor cursor) {
        final int index = cursor.getColumnIndex("content_playable");
        return index >= 0 && cursor.getInt(index) == 1;
    }

    public static boolean showInLauncher(final Cursor cursor) {
        final int index = cursor.getColumnIndex("show_in_launcher");
        return index >= 0 && cursor.getInt(index) == 1;
    }

    @Nullable
    public static VideoMaterialType videoMaterialType(final Cursor cursor) {
        // Null when the stored string is null or not recognized, since the Optional from
        // fromString is unwrapped with orNull.
        return VideoMaterialTypeUtils.fromString(CursorUtils.getStringFromCursor(
                cursor,
                "video_material_type"
        )).orNull();
    }
}
