/*
 * Sets up the SQLite storage for ResponseManifest rows through Room. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops, validates and opens the single ResponseManifest
 * table, then asks the configured factory for the helper. createInvalidationTracker registers that
 * same table so observers hear about writes, clearAllTables empties it in a transaction, and
 * getDao lazily hands out one shared ResponseCacheDao_Impl. The delegate's onOpen stores the open
 * database and starts the invalidation tracker, so work through the DAO depends on the helper
 * having opened the database first.
 */
package com.amazon.avod.cache.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class ResponseCacheDatabase_Impl extends ResponseCacheDatabase {
  /**
   * Volatile so the unlocked read in getDao sees a fully built DAO once another thread has
   * published it.
   */
  private volatile ResponseCacheDao _responseCacheDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 2, and the first string after it is the same identity
    // that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The three-column primary key allows one row per cacheKey, account and profile, and
        // because those columns are NOT NULL, ResponseManifest stores a missing account or profile
        // as an empty string.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ResponseManifest` (`cacheKey` TEXT NOT NULL, `accountId` TEXT NOT NULL, `profileId` TEXT NOT NULL, `owner` TEXT, `currentUpdatePolicy` INTEGER NOT NULL, `currentUpdatePolicyReason` TEXT, `fetchTimeMillis` INTEGER NOT NULL, `ttlMillisForNeverStale` INTEGER, `eventsTriggeringNeverStale` INTEGER NOT NULL, `eventsTriggeringStaleIfError` INTEGER NOT NULL, `eventsTriggeringStaleWhileRefresh` INTEGER NOT NULL, PRIMARY KEY(`cacheKey`, `accountId`, `profileId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single identity row, rewriting it rather than failing if
        // createAllTables runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f756b9557ddc95947d23edbbac8b724b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the data table is dropped; room_master_table stays and is overwritten the next time
        // createAllTables runs.
        _db.execSQL("DROP TABLE IF EXISTS `ResponseManifest`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is set up and before user callbacks run, so
        // both can rely on mDatabase.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column's last argument is its place in the primary key (1 to 3 for cacheKey,
        // accountId and profileId, 0 otherwise), and every entry must match the CREATE TABLE
        // statement above or validation fails.
        final HashMap<String, TableInfo.Column> _columnsResponseManifest = new HashMap<String, TableInfo.Column>(11);
        _columnsResponseManifest.put("cacheKey", new TableInfo.Column("cacheKey", "TEXT", true, 1));
        _columnsResponseManifest.put("accountId", new TableInfo.Column("accountId", "TEXT", true, 2));
        _columnsResponseManifest.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 3));
        _columnsResponseManifest.put("owner", new TableInfo.Column("owner", "TEXT", false, 0));
        _columnsResponseManifest.put("currentUpdatePolicy", new TableInfo.Column("currentUpdatePolicy", "INTEGER", true, 0));
        _columnsResponseManifest.put("currentUpdatePolicyReason", new TableInfo.Column("currentUpdatePolicyReason", "TEXT", false, 0));
        _columnsResponseManifest.put("fetchTimeMillis", new TableInfo.Column("fetchTimeMillis", "INTEGER", true, 0));
        _columnsResponseManifest.put("ttlMillisForNeverStale", new TableInfo.Column("ttlMillisForNeverStale", "INTEGER", false, 0));
        _columnsResponseManifest.put("eventsTriggeringNeverStale", new TableInfo.Column("eventsTriggeringNeverStale", "INTEGER", true, 0));
        _columnsResponseManifest.put("eventsTriggeringStaleIfError", new TableInfo.Column("eventsTriggeringStaleIfError", "INTEGER", true, 0));
        _columnsResponseManifest.put("eventsTriggeringStaleWhileRefresh", new TableInfo.Column("eventsTriggeringStaleWhileRefresh", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResponseManifest = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResponseManifest = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoResponseManifest = new TableInfo("ResponseManifest", _columnsResponseManifest, _foreignKeysResponseManifest, _indicesResponseManifest);
        // Reads the schema the migration actually left behind; any difference in a column,
        // nullability or key position throws and stops the open.
        final TableInfo _existingResponseManifest = TableInfo.read(_db, "ResponseManifest");
        if (! _infoResponseManifest.equals(_existingResponseManifest)) {
          throw new IllegalStateException("Migration didn't properly handle ResponseManifest(com.amazon.avod.cache.room.ResponseManifest).\n"
                  + " Expected:\n" + _infoResponseManifest + "\n"
                  + " Found:\n" + _existingResponseManifest);
        }
      }
    }, "f756b9557ddc95947d23edbbac8b724b", "9e7db533d0130dec611fed4766de6bf6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only ResponseManifest is tracked, so writes to any other table never notify observers.
    return new InvalidationTracker(this, "ResponseManifest");
  }

  @Override
  public void clearAllTables() {
    // Clearing does disk work, so calling it on the main thread fails the assertion.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ResponseManifest`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint pushes the delete into the main file,
      // and VACUUM runs only when no outer transaction is still open, because SQLite refuses
      // VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ResponseCacheDao getDao() {
    // Fast path without locking; the synchronized block re-checks so that two racing callers still
    // create only one DAO.
    if (_responseCacheDao != null) {
      return _responseCacheDao;
    } else {
      synchronized(this) {
        if(_responseCacheDao == null) {
          _responseCacheDao = new ResponseCacheDao_Impl(this);
        }
        return _responseCacheDao;
      }
    }
  }
}
