package com.amazon.avod.db;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One instance of a database on a device. When creating an instance by subclassing it, you need
 * to make sure that the constructor call is visible (package-private at the very least, ideally
 * private with a getInstance() static method that ensures there is only one database instance in
 * play).
 * You can create tables for your database via {@link #addTable(DBTable)} passing in an instance of
 * a {@link DBTable}. For each table, a list of columns and their respective data types can be provided
 * as well as constraints.
 */
public abstract class ADatabaseInstance {
    private static final String DATABASE_DIRECTORY = "databases";
    private final int mDbVersion;
    private final String mDbName;
    private final Scope mScope;
    private final Optional<User> mUser;

    /**
     * getDBTables returns this live list, so callers see later additions. DBOpenHelper creates
     * tables and indexes in this insertion order.
     */
    protected ArrayList<DBTable> dbTables = new ArrayList<>();

    /**
     * Creates a database instance that is not bound to an explicit user.
     *
     * @param dbName A database name, relative to the base directory for the scope.
     * @param dbVersion Version number of the database. This must be non-negative.
     * @param scope refer to {@link Scope}. It dictates where the DB will be stored.
     *
     * @throws IllegalArgumentException if dbVersion is negative.
     * @throws IllegalStateException if scope is {@link Scope#USER_SHARED}.
     */
    protected ADatabaseInstance(@Nullable final String dbName, @Nonnegative final int dbVersion,
            @Nonnull final Scope scope) {
        Preconditions.checkArgument(dbVersion >= 0, "dbVersion < 0 (%s)", dbVersion);
        mDbName = dbName;
        mDbVersion = dbVersion;
        mScope = Preconditions.checkNotNull(scope, "scope");
        // Checked after the fields are set; USER_SHARED resolves its directory through mUser, so a
        // user-less instance with that scope would fail later in getFilePath.
        Preconditions.checkState(mScope != Scope.USER_SHARED, "Scope %s requires explicit User to be specified", mScope);
        mUser = Optional.absent();
    }

    /**
     * Creates a new ADatabaseInstance for a user. The database is stored in the shared
     * directory of that user.
     *
     * @param dbName A database name. Database names should be specified relative to the base
     * directory for the scope.
     * @param dbVersion Version number of the database. This must be non-negative.
     * @param scope refer to {@link Scope}. It must be {@link Scope#USER_SHARED}.
     * @param user The user owning the database.
     *
     * @throws IllegalArgumentException if dbVersion is negative.
     * @throws NullPointerException if scope or user is null.
     * @throws IllegalStateException if scope is not {@link Scope#USER_SHARED}.
     *
     * @deprecated Only used by the deprecated {@link Scope#USER_SHARED}.
     */
    @Deprecated
    protected ADatabaseInstance(@Nullable final String dbName, @Nonnegative final int dbVersion,
            @Nonnull final Scope scope, @Nonnull final User user) {
        Preconditions.checkArgument(dbVersion >= 0, "dbVersion < 0 (%s)", dbVersion);

        mDbName = dbName;
        mDbVersion = dbVersion;
        mScope = Preconditions.checkNotNull(scope, "scope");
        // A null user fails here with NullPointerException, before the scope check below, so a
        // null user with a wrong scope reports the null first.
        mUser = Optional.of(Preconditions.checkNotNull(user, "user"));

        Preconditions.checkState(mScope == Scope.USER_SHARED, "Can not specify user for scope %s", mScope);
        Preconditions.checkState(mUser.isPresent(), "Must specify an explicit user for scope: %s", mScope);
    }

    /**
     * @return The name of the database.
     */
    public String getDBName() {
        return mDbName;
    }

    /**
     * @return The database version.
     */
    public int getDBVersion() {
        return mDbVersion;
    }

    /**
     * @return The list of tables contained within this database.
     */
    public List<DBTable> getDBTables() {
        return dbTables;
    }

    /**
     * Adds a new table description to the database.
     *
     * @param dbTable The description of the table to add.
     */
    protected void addTable(final DBTable dbTable) {
        dbTables.add(dbTable);
    }

    /**
     * @return The file system path to the database file.
     */
    public String getFilePath(@Nonnull final StorageHelper helper) {
        // null, absolute and empty names are used as they are
        if (mDbName != null && !mDbName.startsWith("" + File.separatorChar) && !("".equals(mDbName))) {
            // Relative names resolve to <scope dir>/databases/<name>; e.g. "a.db" with
            // USER_PRIVATE becomes <general file dir>/databases/a.db.
            switch (mScope) {
                case USER_PRIVATE:
                    // private app owned directory
                    return getFullDatabasePath(helper.getGeneralFileDir());
                // mUser.get() cannot throw here: only the user constructor accepts USER_SHARED,
                // and it always stores a present user.
                case USER_SHARED:
                    // shared directory of the user
                    return getFullDatabasePath(helper.getSharedFileDir(mUser.get().getAndroidId()));
                case GLOBAL:
                    return getFullDatabasePath(helper.getGlobalSharedDir());
                // Reached only if Scope gains a constant that this switch does not list.
                default:
                    throw new IllegalStateException(
                            "New database scope added without file path definition: " + mScope.name());
            }
        }

        return mDbName;
    }

    /**
     * Generates path to the database by appending the databases directory and the database name to the parent directory.
     * @param parentDir Parent directory for database
     * @return full file path to database
     */
    public String getFullDatabasePath(final File parentDir) {
        // Example: parentDir "/x" and name "a.db" give "/x/databases/a.db". A relative parentDir
        // is resolved against the working directory by getAbsolutePath.
        final File databaseDir = new File(parentDir, DATABASE_DIRECTORY);
        final File databaseFile = new File(databaseDir, mDbName);
        final String dbPath = databaseFile.getAbsolutePath();
        DLog.devf("Database %s with scope %s is located at %s", mDbName, mScope, dbPath);
        return dbPath;
    }

    // whether this database requires anything in terms of shared file permissions
    boolean requiresSharedFilePermissions() {
        // DBOpenHelper checks this before sharing the database file and its journal, WAL and shm
        // files.
        return mScope.requiresSharedFilePermissions();
    }

    /**
     * Defines where the database is stored and whether its files need shared file permissions.
     */
    public static enum Scope {

        /**
         * Private data stored in the app's own file directory.
         */
        USER_PRIVATE(false),

        /**
         * Database in the shared directory of an explicit user, with shared file permissions.
         *
         * @deprecated Requires an explicit user to be specified.
         */
        @Deprecated
        USER_SHARED(true),

        /**
         * Data stored in the global shared directory, shared amongst all accounts.
         */
        GLOBAL(true);
        private final boolean mRequiresSharedFilePermissions;
        /**
         * Only USER_PRIVATE passes false; both shared scopes require shared file permissions.
         */
        Scope(final boolean requiresSharedFilePermissions) {
            mRequiresSharedFilePermissions = requiresSharedFilePermissions;
        }

        /**
         * @return True if the database requires shared file permissions.
         */
        public boolean requiresSharedFilePermissions() {
            return mRequiresSharedFilePermissions;
        }
    };
}
