/*
 * Defines the schema of the download_display_messages table, which holds one display message and
 * its action bitmask per title, user and download location. The column-to-type map and the
 * constraint list are built once in static fields from DownloadsDatabase.DATABASE_VERSION, and the
 * DBTable getters return those same instances. Column names live in ColumnNames_V22 and are
 * reached through ColumnNames. The one uniqueness constraint lives in Constraints_V22 and is
 * reached through Constraints.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A download's display message table is used to store a download's
 * display messages and their associated actions.
 */
public class DownloadDisplayMessagesTable implements DBTable {

    /**
     * Static constants are inherited, so ColumnNames.TITLE_ID resolves to the ColumnNames_V22
     * value. Callers outside the class can only use this public name, not the private versioned
     * class.
     */
    public static class ColumnNames extends ColumnNames_V22 {
    }

    private static class ColumnNames_V22 {
        /** The Title ID */
        public static final String TITLE_ID = "title_id";

        /** The User ID */
        public static final String USER_ID = "user_id";

        /** The Download Location. */
        public static final String LOCATION = "location";

        /** A bitmask of valid actions. */
        public static final String ACTIONS = "actions";

        /** The message to display to the user. */
        public static final String MESSAGE_BODY = "message_body";

        /** The message title to display to the user. */
        public static final String MESSAGE_TITLE = "message_title";

        /** The code used to handle locally-generated error messages. */
        public static final String REASON = "error_code_type";

        private ColumnNames_V22() { }
    }

    /**
     * Built during class initialisation from the current database version. getColumns hands out
     * this same immutable map every time.
     */
    private static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(DownloadsDatabase.DATABASE_VERSION);

    @Nonnull
    @Override
    public ImmutableMap<String, String> getColumns() { return COLUMNS; }

    private static final ImmutableMap<String, String> INDICES =
            ImmutableMap.of();

    @Nonnull
    @Override
    public ImmutableMap<String, String> getIndexes() { return INDICES; }

    /**
     * The key is title ID, user ID and location, the same three columns the schema marks NOT NULL.
     * "REPLACE" is passed to UniquenessConstraint alongside those columns.
     */
    private static class Constraints_V22 {
        private Constraints_V22() { }

        /**
         * Only a single record is allowed for each title ID / user ID / download location.
         */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT
                = new UniquenessConstraint(ImmutableList.of(ColumnNames_V22.TITLE_ID, ColumnNames_V22.USER_ID, ColumnNames_V22.LOCATION),
                                           "REPLACE");
    }

    /**
     * Holds no members of its own; getConstraintsForVersion reads SECONDARY_KEY_CONSTRAINT through
     * this subclass.
     */
    private static class Constraints extends Constraints_V22 {
        private Constraints(){ }
    }

    private static final ImmutableList<DBConstraint> CONSTRAINTS = getConstraintsForVersion(DownloadsDatabase.DATABASE_VERSION);

    @Nonnull
    @Override
    public ImmutableList<DBConstraint> getConstraints() { return CONSTRAINTS; }

    @Nullable
    @Override
    public String getCleanUpWhereClause() {
        // No where clause is supplied for this table.
        return null;
    }

    @Nonnull
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public static final String TABLE_NAME = "download_display_messages";
    
    /**
     * The version argument is not read, so every version gets the same seven columns. The builder
     * keeps insertion order, so the map lists title, user and location first. Only actions,
     * message title and reason may be null.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
            final ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();

        mapBuilder.put(ColumnNames.TITLE_ID, "TEXT NOT NULL")
        .put(ColumnNames.USER_ID, "TEXT NOT NULL")
        .put(ColumnNames.LOCATION, "TEXT NOT NULL")
        .put(ColumnNames.ACTIONS, "INTEGER")
        .put(ColumnNames.MESSAGE_BODY, "TEXT NOT NULL")
        .put(ColumnNames.MESSAGE_TITLE, "TEXT")
        .put(ColumnNames.REASON, "TEXT");
        
        return mapBuilder.build();
    }

    /**
     * The version argument is not read here either, so the list always holds exactly one
     * constraint.
     */
    public static ImmutableList<DBConstraint> getConstraintsForVersion(final int version) {
        final ImmutableList.Builder<DBConstraint> constraintBuilder = ImmutableList.builder();

        constraintBuilder.add(Constraints.SECONDARY_KEY_CONSTRAINT);

        return constraintBuilder.build();
    }

}
