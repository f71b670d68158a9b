package com.amazon.avod.util;

import android.database.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads columns of the current cursor row by column name.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    /**
     * Closes the cursor if there is one.
     */
    public static void close(@Nullable final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Nullable
    public static String getStringFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return the column's value; 0 when it is NULL.
     */
    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return the column's value; 0 when it is NULL.
     */
    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return the column's value, or {@code defaultValue} when the cursor has no such column or it is NULL.
     */
    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName, final long defaultValue) {
        final int index = cursor.getColumnIndex(columnName);
        return (index < 0 || cursor.isNull(index)) ? defaultValue : cursor.getLong(index);
    }

    /**
     * @return the column's value, or null when it is NULL.
     */
    @Nullable
    public static Long getLongObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * @return the column's value, or null when it is NULL.
     */
    @Nullable
    public static Integer getIntegerObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
