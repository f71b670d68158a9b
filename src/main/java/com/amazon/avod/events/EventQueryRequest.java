package com.amazon.avod.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The parts of an events table query, as {@link android.database.sqlite.SQLiteDatabase#query} takes them.
 */
public interface EventQueryRequest {

    /**
     * How a column is compared in a WHERE clause element. Values are passed as selection arguments.
     */
    enum MatchType {
        EQUALS("=", "IS NULL"),
        GREATER(">", null);

        private final String mOperator;
        private final String mNullSelection;

        MatchType(@Nonnull final String operator, @Nullable final String nullSelection) {
            mOperator = operator;
            mNullSelection = nullSelection;
        }

        /**
         * @return e.g. "_id > ?"; for a null value "column IS NULL", as a null value has no argument.
         */
        @Nonnull
        public String createSelection(@Nonnull final String column, @Nullable final String value) {
            if (value == null) {
                if (mNullSelection == null) {
                    throw new IllegalArgumentException(String.format("%s can not match null on %s", name(), column));
                }
                return column + " " + mNullSelection;
            }
            return column + " " + mOperator + " ?";
        }
    }

    @Nullable
    String getSelection();

    @Nullable
    String[] getSelectionArgs();

    @Nullable
    String getSortOrder();

    @Nullable
    String getLimit();
}
