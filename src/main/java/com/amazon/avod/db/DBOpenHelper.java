package com.amazon.avod.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.AmazonSharingProxy;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.upgrade.UpgradeManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Provides a way of creating and maintaining both the database tables and database itself.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /** True if it is possible to enable {@link SQLiteDatabase#enableWriteAheadLogging()} on the SQLiteOpenHelper. */
    private static final boolean CAN_ENABLE_WAL_ON_HELPER = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    /** Provide a method wrapper which use reflection to call the method if the SDK doesn't allow us to do so directly. */
    private static final ReflectionUtils.MethodWrapperFactory<Void> ENABLE_WAL = new ReflectionUtils.MethodWrapperFactory<>(
            !CAN_ENABLE_WAL_ON_HELPER, SQLiteOpenHelper.class, "setWriteAheadLoggingEnabled", boolean.class);

    private final ADatabaseInstance mDbInstance;
    private final UpgradeManager<SQLiteDatabase> mUpgradeManager;

    private final StorageHelper mStorageHelper;
    private final AmazonSharingProxy mAmazonSharer;

    // set during an upgrade so that the next fetch reopens the connection
    private volatile boolean mIsVersionChange = false;

    DBOpenHelper(@Nonnull final Context context, @Nonnull final ADatabaseInstance dbInstance, @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager) {
        this(context, dbInstance, upgradeManager, StorageHelper.getInstance(), AmazonSharingProxy.getInstance());
    }

    protected DBOpenHelper(@Nonnull final Context context, @Nonnull final ADatabaseInstance dbInstance, @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager,
            @Nonnull final StorageHelper storageHelper, @Nonnull final AmazonSharingProxy sharingProxy) {
        // dbInstance is dereferenced here for the path and version, so a null dbInstance fails
        // before the checkNotNull below.
        super(context, dbInstance.getFilePath(storageHelper), null, dbInstance.getDBVersion());

        mDbInstance = Preconditions.checkNotNull(dbInstance, "instance");
        mUpgradeManager = Preconditions.checkNotNull(upgradeManager, "upgradeManager");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mAmazonSharer = Preconditions.checkNotNull(sharingProxy, "amazonSharingProxy");

        enableWriteAheadLoggingIfAvailable();
    }

    public static void close(final SQLiteDatabase database) {
        if (database != null) {
            database.close();
        }
    }

    private void enableWriteAheadLoggingIfAvailable() {
        // Above ICE_CREAM_SANDWICH_MR1, setWriteAheadLoggingEnabled(true) is invoked through the
        // wrapper; on older SDKs nothing is enabled here and configureDatabase still enables WAL
        // per connection.
        if (CAN_ENABLE_WAL_ON_HELPER) {
            ENABLE_WAL.createForInstance(this).call(true);
        }
    }

    /**
     * Creates the indexes for the specified table.
     *
     * @param dbTable The {@link DBTable} for which you want to add indexes.
     */
    private void createIndexes(final SQLiteDatabase dbConnection, final DBTable dbTable) {
        DLog.logf("Creating indexes for table \"%s\"", dbTable.getTableName());
        String indexSql;

        // The whole loop sits in one try, so a failing index statement is logged and the table's
        // remaining indexes are skipped; the error is not rethrown.
        try {
            for (final Map.Entry<String, String> entry : dbTable.getIndexes().entrySet()) {
                indexSql = DBSchemaUtils.createIndexStatement(dbTable.getTableName(), entry.getKey(), entry.getValue());
                DLog.devf("Executing SQL statement: %s", indexSql);

                dbConnection.execSQL(indexSql);
            }
        } catch (SQLException e) {
            DLog.exceptionf(e, "Creating indexes");
        }
    }

    /**
     * Creates all indexes for the database instance.
     */
    private void createIndexes(final SQLiteDatabase dbConnection) {
        for (final DBTable dbTable : mDbInstance.getDBTables()) {
            createIndexes(dbConnection, dbTable);
        }
    }

    /**
     * Creates all tables for the database instance.
     */
    private void createTables(final SQLiteDatabase sqliteDb) {
        for (final DBTable dbTable : mDbInstance.getDBTables()) {
            createTable(sqliteDb, dbTable);
        }
    }

    /**
     * Executes the creation statement for the specified table.
     *
     * @param dbTable The SQLiteTable to create.
     */
    private void createTable(final SQLiteDatabase dbConnection, final DBTable dbTable) {
        DLog.logf("Creating table \"%s\" in database \"%s\"", dbTable.getTableName(), mDbInstance.getDBName());

        // Failures are logged and rethrown, so onCreate fails and the helper does not record
        // the new version.
        try {
            String tableSql = DBSchemaUtils.createTableStatement(dbTable.getTableName(), dbTable.getColumns(), dbTable.getConstraints());
            DLog.devf("Executing SQL statement: %s", tableSql);

            dbConnection.execSQL(tableSql);
        } catch (SQLException e) {
            DLog.exceptionf(e, "Creating table");
            throw e;
        }
    }

    /**
     * Synchronized on the helper, so the version-change reset in getDatabase runs for one caller
     * at a time.
     */
    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // offers a deferred programmatic way for base class to accept the results of one method
        class WritableDatabaseProvider implements Provider<SQLiteDatabase> {
            public SQLiteDatabase get() {
                return DBOpenHelper.super.getWritableDatabase();
            }
        }
        return getDatabase(new WritableDatabaseProvider());
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // offers a deferred programmatic way for base class to accept the results of one method
        class ReadableDatabaseProvider implements Provider<SQLiteDatabase> {
            public SQLiteDatabase get() {
                return DBOpenHelper.super.getReadableDatabase();
            }
        }
        return getDatabase(new ReadableDatabaseProvider());
    }

    @Nonnull
    private SQLiteDatabase getDatabase(final @Nonnull Provider<SQLiteDatabase> databaseProvider) {
        // The parent directory is created and shared first, because SQLite does not create missing
        // directories when opening a file.
        createDbDirectoryIfNeeded(getDatabaseName());

        SQLiteDatabase db = null;
        try {
            db = databaseProvider.get();
        } catch (SQLiteCantOpenDatabaseException | SQLiteAccessPermException e) {
            // Only open and permission failures get one retry, and only when forceFixPermissions
            // reports success; a second failure propagates to the caller.
            if (!mAmazonSharer.forceFixPermissions("Db:" + mDbInstance.getClass().getSimpleName())) {
                throw e;
            }

            // at this point if our first call failed, we assume that our fix call worked. allow this to
            // throw out to our caller.
            db = databaseProvider.get();
        }

        // mIsVersionChange is set by onUpgrade, which runs inside databaseProvider.get() above.
        if (!mIsVersionChange) {
            return db;
        }

        // Cache the old database pointer so that we can compare it with the new assigned instance we
        // return to our callers
        final SQLiteDatabase oldDb = db;
        DLog.logf("Detected version change for %s, resetting DB connection", mDbInstance.getDBName());

        // Releases or dereferences current connection given reference is incremental for open/close on db.
        db.close();
        // Cleared before the next fetch so the check below can tell whether that fetch upgraded
        // again.
        mIsVersionChange = false;
        // .get() again will return us a new DB connection so that we use our new upgraded DB schema
        db = databaseProvider.get();
        // A second upgrade on the re-fetch throws IllegalStateException.
        Preconditions.checkState(!mIsVersionChange, "Database upgrade occurred on two subsequent fetch attempts for %s", mDbInstance.getDBName());
        Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Occurrence");
        // Getting the same object back means no fresh connection was obtained; this is only
        // counted and logged, and the instance is still returned.
        if (oldDb == db) {
            Profiler.incrementCounter("AIVMCCORE-2849:DatabaseUpgradeConnectionReset-Failed");
            DLog.warnf("Attempted to acquire a fresh database connection following an upgrade but obtained the same instance: %s", mDbInstance.getDBName());
        }
        return db;
    }

    private void createDbDirectoryIfNeeded(@Nullable final String databaseName) {
        if (databaseName == null) {
            return;
        }

        File dbDir = new File(databaseName).getParentFile();
        // The directory is shared only when it exists or was just created.
        if (dbDir.exists() || dbDir.mkdirs()) {
            mStorageHelper.shareFile(dbDir);
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase sqliteDb) {
        // Tables go before indexes because each index statement refers to its table.
        createTables(sqliteDb);
        createIndexes(sqliteDb);
        share(sqliteDb);
        configureDatabase(sqliteDb);

        DLog.logf("Created database \"%s\"", mDbInstance.getDBName());
    }

    @Override
    public void onOpen(final SQLiteDatabase sqliteDb) {
        super.onOpen(sqliteDb);

        share(sqliteDb);
        configureDatabase(sqliteDb);
        DLog.devf("Opened database \"%s\"", mDbInstance.getDBName());
    }

    @Override
    public void onConfigure(final SQLiteDatabase sqliteDb) {
        // Android calls onConfigure before onCreate, onUpgrade and onOpen, so sharing and WAL are
        // in place before schema work; onOpen repeats both.
        share(sqliteDb);
        configureDatabase(sqliteDb);
        DLog.devf("Configured database \"%s\"", mDbInstance.getDBName());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqliteDb, final int oldVersion, final int newVersion) {
        DLog.logf("Upgrading database \"%s\" from version %d to %d", mDbInstance.getDBName(), oldVersion, newVersion);
        upgradeDB(sqliteDb, oldVersion, newVersion);
    }

    private void upgradeDB(final SQLiteDatabase sqliteDb, final int oldVersion, final int newVersion) {
        // Set before delegating, so the flag stays set even if the upgrade throws.
        mIsVersionChange = true;
        mUpgradeManager.upgrade(sqliteDb, oldVersion, newVersion);
    }

    /**
     * Downgrades are not supported; this defers to the base implementation after logging.
     */
    @Override
    @Deprecated
    public void onDowngrade(final SQLiteDatabase sqliteDb, final int oldVersion, final int newVersion) {
        DLog.logf("Downgrading database is not supported. The application will now crash. Please cleardata in order to resume normal functioning");
        // The base implementation throws SQLiteException, which ends the open.
        super.onDowngrade(sqliteDb, oldVersion, newVersion);
    }

    public void cleanupDB() {
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:CleanupDB", getClass().getSimpleName());
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();

            for (final DBTable dbTable : mDbInstance.getDBTables()) {
                // A null cleanup clause deletes every row of that table.
                database.delete(dbTable.getTableName(), dbTable.getCleanUpWhereClause(), null);
                DLog.devf("Cleaned up DB table: %s", dbTable.getTableName());
            }
        } catch (final SQLiteException e) {
            DLog.exceptionf(e, "Couldn't clean up database");
        } finally {
            if (database != null) {
                // Closes the writable connection even on failure; the next getWritableDatabase
                // call reopens it.
                database.close();
            }
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Deletes a database including its journal file and other auxiliary files
     * that may have been created by the database engine.
     *
     *@return {@code true} if the database was successfully deleted, else {@code false}.
     */
    boolean deleteDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // The path is read from the open connection and the connection is closed before its files
        // are deleted.
        String path = db.getPath();
        db.close();
        return deleteDatabase(new File(path));
    }

    private void share(@Nonnull final SQLiteDatabase db) {
        if (!mDbInstance.requiresSharedFilePermissions()) {
            return;
        }

        final String dbFilePath = db.getPath();
        // "" is the main database file; the other suffixes are the rollback journal and the WAL
        // pair. Files that do not exist are skipped.
        for (String suffix : new String[] { "", "-journal", "-wal", "-shm" }) {
            File f = new File(dbFilePath + suffix);
            if (f.exists()) {
                mStorageHelper.shareFile(f);
            }
        }
    }

    private void configureDatabase(@Nonnull final SQLiteDatabase db) {
        // Enforce write ahead logging for writable connections
        final boolean writeAheadLoggingEnabled = db.enableWriteAheadLogging();
        // Only writable connections are held to WAL; a failure on a read-only one is not logged.
        if (!db.isReadOnly() && !writeAheadLoggingEnabled) {
            DLog.errorf("Write ahead logging could not be enabled for a writable database connection: %s", mDbInstance.getDBName());
        }
        enableForeignKeys(db);
    }

    private void enableForeignKeys(@Nonnull final SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Deletes a database including its journal file and other auxiliary files that may have been created by the database engine.
     *
     * @param file The database file path.
     * @return True if the database was successfully deleted.
     */
    public static boolean deleteDatabase(@Nullable final File file) {
        if (file == null) {
            return false;
        }

        boolean deleted = false;

        // The non-short-circuit |= attempts every deletion; the result is true if at least one
        // file was removed.
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // Matches master journal files named after the database, e.g. "a.db-mj..." for "a.db".
            final String prefix = file.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });

            // listFiles returns null if the directory cannot be read.
            if (files != null) {
                for (File masterJournal : files) {
                    deleted |= masterJournal.delete();
                }
            }
        }

        return deleted;
    }

}
