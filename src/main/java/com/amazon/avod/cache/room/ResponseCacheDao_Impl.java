/*
 * Stores and reads cache-response metadata in the ResponseManifest SQLite table through Room,
 * implementing the abstract ResponseCacheDao. The constructor builds, against one RoomDatabase, an
 * insert-or-replace adapter, a keyed delete adapter and one reusable statement for each fixed
 * write query. Read methods bind arguments into pooled RoomSQLiteQuery objects and map cursor rows
 * back into ResponseManifest or DbStats values. Every write runs inside a database transaction.
 * Four methods only open a transaction around the base class's implementation, so the writes it
 * makes commit or roll back together. Rows are keyed by cacheKey, accountId and profileId, and
 * rows with an empty profileId get special handling in the default-profile migration and
 * hasAccountWideEntries.
 */
package com.amazon.avod.cache.room;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ResponseCacheDao_Impl extends ResponseCacheDao {
  /**
   * The database that every statement is compiled against and every transaction is opened on; the
   * adapters and shared statements below all hold this same instance.
   */
  private final RoomDatabase __db;
  /**
   * Reusable insert used by upsert; it binds all eleven columns of a ResponseManifest in the
   * table's column order.
   */
  private final EntityInsertionAdapter __insertionAdapterOfResponseManifest;
  /**
   * Reusable keyed delete used by delete; it binds only the three key columns of the manifest.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfResponseManifest;
  /**
   * Each SharedSQLiteStatement holds one compiled query for a fixed SQL string. Methods acquire
   * it, bind fresh arguments and release it in a finally block, so the next call can reuse the
   * compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllResponsesWithPolicy;
  private final SharedSQLiteStatement __preparedStmtOfInvalidateEntryInternal;
  private final SharedSQLiteStatement __preparedStmtOfUpdateAllNeverStaleTtls;
  private final SharedSQLiteStatement __preparedStmtOfTriggerIfNeverStale;
  private final SharedSQLiteStatement __preparedStmtOfTriggerIfStaleIfError;
  private final SharedSQLiteStatement __preparedStmtOfTriggerIfStaleWhileRefresh;
  private final SharedSQLiteStatement __preparedStmtOfMigrateAccountIdAndKey;
  private final SharedSQLiteStatement __preparedStmtOfMigrateAccountId;
  private final SharedSQLiteStatement __preparedStmtOfUpdateOwners;
  private final SharedSQLiteStatement __preparedStmtOfUpdateNeverStaleTtl;
  private final SharedSQLiteStatement __preparedStmtOfMigrateToDefaultProfile_deleteDuplicates;
  private final SharedSQLiteStatement __preparedStmtOfMigrateToDefaultProfile_updateRemaining;
  /**
   * Builds every adapter and shared statement up front; each createQuery only returns SQL text,
   * and compiling happens when a statement is acquired.
   */
  public ResponseCacheDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfResponseManifest = new EntityInsertionAdapter<ResponseManifest>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes upsert overwrite an existing row with a matching unique key
        // instead of failing. The column list fixes the placeholder positions that bind uses, so
        // adding a column means changing both together.
        return "INSERT OR REPLACE INTO `ResponseManifest`(`cacheKey`,`accountId`,`profileId`,`owner`,`currentUpdatePolicy`,`currentUpdatePolicyReason`,`fetchTimeMillis`,`ttlMillisForNeverStale`,`eventsTriggeringNeverStale`,`eventsTriggeringStaleIfError`,`eventsTriggeringStaleWhileRefresh`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResponseManifest value) {
        // Nullable String fields bind SQL NULL explicitly because bindString does not accept null;
        // the same pattern repeats for every nullable argument in this class.
        if (value.cacheKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.cacheKey);
        }
        if (value.accountId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.accountId);
        }
        if (value.profileId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.profileId);
        }
        final String _tmp;
        // The owner enum is stored as text through Converters; a null result from the converter is
        // stored as NULL.
        _tmp = Converters.cacheOwnerToString(value.owner);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        // The update policy is stored as an integer, which lets the trigger and invalidation
        // queries compare levels with <.
        stmt.bindLong(5, Converters.cacheUpdatePolicyToInt(value.currentUpdatePolicy));
        if (value.currentUpdatePolicyReason == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.currentUpdatePolicyReason);
        }
        stmt.bindLong(7, value.fetchTimeMillis);
        // ttlMillisForNeverStale is a boxed Long, so a missing TTL is stored as NULL rather than
        // zero; the age check in deleteAllResponsesWithPolicy then never matches that row.
        if (value.ttlMillisForNeverStale == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.ttlMillisForNeverStale);
        }
        // The three event columns are bit masks that the trigger queries test with a bitwise AND
        // against the caller's mask.
        stmt.bindLong(9, value.eventsTriggeringNeverStale);
        stmt.bindLong(10, value.eventsTriggeringStaleIfError);
        stmt.bindLong(11, value.eventsTriggeringStaleWhileRefresh);
      }
    };
    this.__deletionAdapterOfResponseManifest = new EntityDeletionOrUpdateAdapter<ResponseManifest>(__db) {
      @Override
      public String createQuery() {
        // Deletes by the exact cacheKey, accountId and profileId triple. NULL = NULL is not true
        // in SQL, so a manifest with any of these fields null deletes nothing.
        return "DELETE FROM `ResponseManifest` WHERE `cacheKey` = ? AND `accountId` = ? AND `profileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResponseManifest value) {
        if (value.cacheKey == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.cacheKey);
        }
        if (value.accountId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.accountId);
        }
        if (value.profileId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.profileId);
        }
      }
    };
    this.__preparedStmtOfDeleteAllResponsesWithPolicy = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes rows that carry the given policy or whose fetch time plus TTL lies before now.
        // With fetchTimeMillis 1000, ttl 500 and now 2000, 1500 < 2000, so the row goes. A NULL
        // ttl makes the sum NULL, so such rows are removed only by the policy clause.
        final String _query = "DELETE FROM ResponseManifest WHERE currentUpdatePolicy = ?    OR fetchTimeMillis + ttlMillisForNeverStale < ?";
        return _query;
      }
    };
    this.__preparedStmtOfInvalidateEntryInternal = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The trailing currentUpdatePolicy < ? keeps an invalidation from lowering an entry's
        // level. With new policy 2, a row at 1 is updated, while a row at 2 or 3 keeps both its
        // policy and its reason.
        final String _query = "UPDATE ResponseManifest SET currentUpdatePolicy = ?,     currentUpdatePolicyReason = ? WHERE cacheKey = ? AND accountId = ? AND profileId = ?   AND currentUpdatePolicy < ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAllNeverStaleTtls = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets one TTL on every row for an owner, account and profile, whatever its cacheKey.
        final String _query = "UPDATE ResponseManifest SET ttlMillisForNeverStale = ? WHERE owner = ? AND accountId = ? AND profileId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfTriggerIfNeverStale = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Raises matching rows to the invalidated policy and records the reason as 'Trigger:'
        // followed by the event name; a NULL name makes the whole concatenation NULL. Each ? IS
        // NULL OR column = ? pair lets a null accountId or profileId drop that filter instead of
        // matching nothing, which is why each is bound twice.
        final String _query = "UPDATE ResponseManifest SET currentUpdatePolicy = ?,     currentUpdatePolicyReason = 'Trigger:' || ? WHERE currentUpdatePolicy < ?   AND (eventsTriggeringNeverStale & ?) <> 0   AND (? IS NULL OR accountId = ?)  AND (? IS NULL OR profileId = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfTriggerIfStaleIfError = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same as the never-stale trigger but tests eventsTriggeringStaleIfError. The mask test
        // passes when any bit is shared: mask 4 against events 6 gives 4 and matches, while events
        // 3 gives 0 and is skipped.
        final String _query = "UPDATE ResponseManifest SET currentUpdatePolicy = ?,     currentUpdatePolicyReason = 'Trigger:' || ? WHERE currentUpdatePolicy < ?   AND (eventsTriggeringStaleIfError & ?) <> 0  AND (? IS NULL OR accountId = ?)  AND (? IS NULL OR profileId = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfTriggerIfStaleWhileRefresh = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same shape again, testing eventsTriggeringStaleWhileRefresh; rows already at or above
        // the invalidated policy are left alone.
        final String _query = "UPDATE ResponseManifest SET currentUpdatePolicy = ?,     currentUpdatePolicyReason = 'Trigger:' || ? WHERE currentUpdatePolicy < ?   AND (eventsTriggeringStaleWhileRefresh & ?) <> 0  AND (? IS NULL OR accountId = ?)  AND (? IS NULL OR profileId = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfMigrateAccountIdAndKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Renames both key and account on rows matching the old pair; the profile is kept.
        final String _query = "UPDATE ResponseManifest SET cacheKey = ?, accountId = ? WHERE cacheKey = ? AND accountId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMigrateAccountId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves every row of the old account to the new one, keeping keys and profiles.
        final String _query = "UPDATE ResponseManifest SET  accountId = ? WHERE accountId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOwners = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Reassigns owner on every row from its cacheKey prefix. CASE takes the first WHEN that
        // matches and falls back to 'Default'. SQLite LIKE ignores ASCII case, so a key starting
        // 'XRAY' also gets 'Xray'.
        final String _query = "UPDATE ResponseManifest SET owner = CASE WHEN cacheKey LIKE 'AppStartupConfig%' THEN 'AppStartupConfig' WHEN cacheKey LIKE 'GetProfiles%' THEN 'Profiles' WHEN cacheKey LIKE 'StringBundles%' THEN 'StringBundles' WHEN cacheKey LIKE 'DetailPage%' THEN 'DetailPage' WHEN cacheKey LIKE 'xray%' THEN 'Xray' ELSE 'Default' END";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateNeverStaleTtl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Overwrites the TTL with a fixed constant on all rows except those of the three listed
        // owners and the sentinel key row. Because it filters on owner, it sees the values
        // updateOwners assigns only if that statement ran first.
        final String _query = "UPDATE ResponseManifest SET ttlMillisForNeverStale = 2592000000 WHERE owner NOT IN ('AppStartupConfig', 'Profiles', 'StringBundles')   AND cacheKey <> 'SharedPrefsMigration:SentinelRow'";
        return _query;
      }
    };
    this.__preparedStmtOfMigrateToDefaultProfile_deleteDuplicates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes empty-profile rows for the account and owner whose accountId|cacheKey string
        // also appears among that account's rows under the given profile and owner. For account A,
        // row (k, A, '') is removed when (k, A, P) exists, because both give 'A|k'.
        final String _query = "DELETE FROM ResponseManifest WHERE accountId = ? AND profileId = '' AND owner = ? AND        accountId || '|' || cacheKey IN (SELECT accountId || '|' || cacheKey FROM ResponseManifest WHERE accountId = ? AND profileId = ? AND owner = ?)";
        return _query;
      }
    };
    this.__preparedStmtOfMigrateToDefaultProfile_updateRemaining = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves the account's remaining empty-profile rows for the owner onto the given profile.
        // If the duplicate deletion has not run first, a moved row could end up with the same
        // cacheKey, accountId and profileId as an existing one.
        final String _query = "UPDATE ResponseManifest SET profileId = ? WHERE accountId = ? AND profileId = '' AND owner = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts or replaces one manifest as a single committed unit.
   */
  @Override
  public void upsert(ResponseManifest responseManifest) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfResponseManifest.insert(responseManifest);
      // Marking success before endTransaction is what commits; if insert throws, this line is
      // skipped and endTransaction rolls the transaction back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ResponseManifest responseManifest) {
    __db.beginTransaction();
    try {
      // handle binds the manifest's three key fields into the keyed DELETE and runs it.
      __deletionAdapterOfResponseManifest.handle(responseManifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateNeverStaleTtls(final CacheOwner owner, final String accountId,
      final String profileId, final List<String> cacheKeys, final long ttlMillis) {
    __db.beginTransaction();
    try {
      // Runs the base class's logic inside this transaction. DAO writes it makes open nested
      // transactions that join this one, and the outer one commits only if every nested one marked
      // success.
      super.updateNeverStaleTtls(owner, accountId, profileId, cacheKeys, ttlMillis);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void triggerEventInternal(final TriggerableExpiryEvent event, final String accountId,
      final String profileId) {
    __db.beginTransaction();
    try {
      // Same wrapper for event triggering, so writes made by the base method for one event land
      // together or not at all.
      super.triggerEventInternal(event, accountId, profileId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void applyV1toToLatestUpgrade() {
    __db.beginTransaction();
    try {
      // Runs the base upgrade as one transaction, so if a later step throws, the earlier steps are
      // rolled back with it.
      super.applyV1toToLatestUpgrade();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void migrateToDefaultProfile(final String accountId, final String activeProfileId,
      final CacheOwner owner) {
    __db.beginTransaction();
    try {
      // Groups the base class's profile migration into one transaction, so the deletion and the
      // profile update it performs are not committed separately.
      super.migrateToDefaultProfile(accountId, activeProfileId, owner);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void deleteAllResponsesWithPolicy(final CacheUpdatePolicy policy, final long nowMillis) {
    // Acquired before the transaction opens and released in finally after it ends, so the shared
    // statement is handed back even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllResponsesWithPolicy.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The same policy-to-int conversion as upsert, so the equality test compares values stored
      // the same way.
      _stmt.bindLong(_argIndex, Converters.cacheUpdatePolicyToInt(policy));
      _argIndex = 2;
      _stmt.bindLong(_argIndex, nowMillis);
      // executeUpdateDelete returns the number of affected rows, which this method discards.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllResponsesWithPolicy.release(_stmt);
    }
  }

  @Override
  void invalidateEntryInternal(final String cacheKey, final String accountId,
      final String profileId, final CacheUpdatePolicy policy, final String reason) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfInvalidateEntryInternal.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The policy is bound at both 1 and 6: once as the new value and once as the ceiling in
      // currentUpdatePolicy < ?.
      _stmt.bindLong(_argIndex, Converters.cacheUpdatePolicyToInt(policy));
      _argIndex = 2;
      if (reason == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, reason);
      }
      _argIndex = 3;
      if (cacheKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, cacheKey);
      }
      _argIndex = 4;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 5;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _argIndex = 6;
      _stmt.bindLong(_argIndex, Converters.cacheUpdatePolicyToInt(policy));
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfInvalidateEntryInternal.release(_stmt);
    }
  }

  @Override
  void updateAllNeverStaleTtls(final CacheOwner owner, final String accountId,
      final String profileId, final long ttlInMillis) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllNeverStaleTtls.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // ttlInMillis is a primitive long here, so unlike updateSubsetNeverStaleTtls this method
      // cannot clear the TTL to NULL.
      _stmt.bindLong(_argIndex, ttlInMillis);
      _argIndex = 2;
      final String _tmp;
      _tmp = Converters.cacheOwnerToString(owner);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _argIndex = 3;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 4;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateAllNeverStaleTtls.release(_stmt);
    }
  }

  @Override
  void triggerIfNeverStale(final String accountId, final String profileId, final long bitMask,
      final String triggerEventName, final int invalidatedPolicy) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTriggerIfNeverStale.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // invalidatedPolicy is already an int, so no converter is needed; it fills position 1 as the
      // new value and position 3 as the ceiling.
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 2;
      if (triggerEventName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, triggerEventName);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 4;
      // bitMask is ANDed with eventsTriggeringNeverStale; a mask of 0 matches no row.
      _stmt.bindLong(_argIndex, bitMask);
      _argIndex = 5;
      // Positions 5 and 6 both carry accountId for the optional filter; binding null at 5 makes ?
      // IS NULL true, so rows of every account qualify.
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 6;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 7;
      // Positions 7 and 8 do the same for profileId, so null here means every profile.
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _argIndex = 8;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTriggerIfNeverStale.release(_stmt);
    }
  }

  @Override
  void triggerIfStaleIfError(final String accountId, final String profileId, final long bitMask,
      final String triggerEventName, final int invalidatedPolicy) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTriggerIfStaleIfError.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The binding order matches triggerIfNeverStale exactly; only the event column tested in the
      // SQL differs.
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 2;
      if (triggerEventName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, triggerEventName);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, bitMask);
      _argIndex = 5;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 6;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 7;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _argIndex = 8;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTriggerIfStaleIfError.release(_stmt);
    }
  }

  @Override
  void triggerIfStaleWhileRefresh(final String accountId, final String profileId, final long bitMask,
      final String triggerEventName, final int invalidatedPolicy) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTriggerIfStaleWhileRefresh.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Same eight-position binding as the other two triggers; only the SQL's event column
      // differs.
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 2;
      if (triggerEventName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, triggerEventName);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, invalidatedPolicy);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, bitMask);
      _argIndex = 5;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 6;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 7;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _argIndex = 8;
      if (profileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, profileId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTriggerIfStaleWhileRefresh.release(_stmt);
    }
  }

  @Override
  public void migrateAccountIdAndKey(final String newKey, final String newAccountId,
      final String oldKey, final String oldAccountId) {
    // A row with oldKey under a different account is untouched, and a null old value matches
    // nothing because = NULL never holds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMigrateAccountIdAndKey.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (newKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newKey);
      }
      _argIndex = 2;
      if (newAccountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newAccountId);
      }
      _argIndex = 3;
      if (oldKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, oldKey);
      }
      _argIndex = 4;
      if (oldAccountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, oldAccountId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMigrateAccountIdAndKey.release(_stmt);
    }
  }

  @Override
  public void migrateAccountId(final String newAccountId, final String oldAccountId) {
    // Every row for oldAccountId changes account, whatever its key or profile.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMigrateAccountId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (newAccountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newAccountId);
      }
      _argIndex = 2;
      if (oldAccountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, oldAccountId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMigrateAccountId.release(_stmt);
    }
  }

  @Override
  void updateOwners() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOwners.acquire();
    __db.beginTransaction();
    try {
      // Binds nothing; the whole statement is fixed SQL applied to every row.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateOwners.release(_stmt);
    }
  }

  @Override
  void updateNeverStaleTtl() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNeverStaleTtl.acquire();
    __db.beginTransaction();
    try {
      // Also binds nothing; the TTL value and the excluded owners are written into the SQL.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateNeverStaleTtl.release(_stmt);
    }
  }

  @Override
  void migrateToDefaultProfile_deleteDuplicates(final String accountId, final String activeProfileId,
      final CacheOwner owner) {
    // The owner is converted and bound twice, at positions 2 and 5, and accountId twice, at 1 and
    // 3: once for the rows being deleted and once in the subquery that lists the profile's keys.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMigrateToDefaultProfile_deleteDuplicates.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 2;
      final String _tmp;
      _tmp = Converters.cacheOwnerToString(owner);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _argIndex = 3;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 4;
      // activeProfileId selects the profile whose keys count as duplicates; the outer query always
      // targets profileId ''.
      if (activeProfileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, activeProfileId);
      }
      _argIndex = 5;
      final String _tmp_1;
      _tmp_1 = Converters.cacheOwnerToString(owner);
      if (_tmp_1 == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp_1);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMigrateToDefaultProfile_deleteDuplicates.release(_stmt);
    }
  }

  @Override
  void migrateToDefaultProfile_updateRemaining(final String accountId, final String activeProfileId,
      final CacheOwner owner) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfMigrateToDefaultProfile_updateRemaining.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The binding order follows the SQL: the new profileId first, then the account and owner
      // filters.
      if (activeProfileId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, activeProfileId);
      }
      _argIndex = 2;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _argIndex = 3;
      final String _tmp;
      _tmp = Converters.cacheOwnerToString(owner);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _tmp);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMigrateToDefaultProfile_updateRemaining.release(_stmt);
    }
  }

  @Override
  List<DbStats> getDbStats(final CacheUpdatePolicy policy, final long nowMillis) {
    // removableRecords uses the same condition as deleteAllResponsesWithPolicy, so each owner's
    // count shows what that delete would remove. COUNT skips NULL and the CASE yields 1 or NULL,
    // so an owner with 5 rows, 2 of them matching, gives totalRecords 5 and removableRecords 2.
    final String _sql = "SELECT owner, COUNT(*) as totalRecords, COUNT(CASE     WHEN currentUpdatePolicy = ? OR fetchTimeMillis + ttlMillisForNeverStale < ?     THEN 1 ELSE NULL END) as removableRecords FROM ResponseManifest GROUP BY owner";
    // The pooled query is sized for two arguments and returned to the pool by release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, Converters.cacheUpdatePolicyToInt(policy));
    _argIndex = 2;
    _statement.bindLong(_argIndex, nowMillis);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfTotalRecords = _cursor.getColumnIndexOrThrow("totalRecords");
      final int _cursorIndexOfRemovableRecords = _cursor.getColumnIndexOrThrow("removableRecords");
      // The list is presized to the number of owner groups; an empty table gives an empty list.
      final List<DbStats> _result = new ArrayList<DbStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DbStats _item;
        final CacheOwner _tmpOwner;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfOwner);
        // Owner text is turned back into the enum through the same Converters class used on write.
        _tmpOwner = Converters.stringToCacheOwner(_tmp);
        final long _tmpTotalRecords;
        _tmpTotalRecords = _cursor.getLong(_cursorIndexOfTotalRecords);
        final long _tmpRemovableRecords;
        _tmpRemovableRecords = _cursor.getLong(_cursorIndexOfRemovableRecords);
        _item = new DbStats(_tmpOwner,_tmpTotalRecords,_tmpRemovableRecords);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  ResponseManifest getManifestInternal(final String requestKey, final String accountId,
      final String profileId) {
    // Matches one exact key triple; a null argument binds NULL and so finds nothing.
    final String _sql = "SELECT * FROM ResponseManifest WHERE cacheKey = ? AND accountId = ? AND profileId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (requestKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestKey);
    }
    _argIndex = 2;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 3;
    if (profileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCacheKey = _cursor.getColumnIndexOrThrow("cacheKey");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
      final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfCurrentUpdatePolicy = _cursor.getColumnIndexOrThrow("currentUpdatePolicy");
      final int _cursorIndexOfCurrentUpdatePolicyReason = _cursor.getColumnIndexOrThrow("currentUpdatePolicyReason");
      final int _cursorIndexOfFetchTimeMillis = _cursor.getColumnIndexOrThrow("fetchTimeMillis");
      final int _cursorIndexOfTtlMillisForNeverStale = _cursor.getColumnIndexOrThrow("ttlMillisForNeverStale");
      final int _cursorIndexOfEventsTriggeringNeverStale = _cursor.getColumnIndexOrThrow("eventsTriggeringNeverStale");
      final int _cursorIndexOfEventsTriggeringStaleIfError = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleIfError");
      final int _cursorIndexOfEventsTriggeringStaleWhileRefresh = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleWhileRefresh");
      final ResponseManifest _result;
      // Only the first row is read; when no row matches, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpCacheKey;
        _tmpCacheKey = _cursor.getString(_cursorIndexOfCacheKey);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final String _tmpProfileId;
        _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
        final CacheOwner _tmpOwner;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfOwner);
        _tmpOwner = Converters.stringToCacheOwner(_tmp);
        final Optional<CacheUpdatePolicy> _tmpCurrentUpdatePolicy;
        final int _tmp_1;
        // The integer policy column is read as an int and wrapped in an Optional by the converter.
        _tmp_1 = _cursor.getInt(_cursorIndexOfCurrentUpdatePolicy);
        _tmpCurrentUpdatePolicy = Converters.fromUpdatePolicyAsOptional(_tmp_1);
        final String _tmpCurrentUpdatePolicyReason;
        _tmpCurrentUpdatePolicyReason = _cursor.getString(_cursorIndexOfCurrentUpdatePolicyReason);
        final long _tmpFetchTimeMillis;
        _tmpFetchTimeMillis = _cursor.getLong(_cursorIndexOfFetchTimeMillis);
        final Long _tmpTtlMillisForNeverStale;
        // getLong cannot return null, so NULL is detected first to keep the boxed TTL null rather
        // than a number.
        if (_cursor.isNull(_cursorIndexOfTtlMillisForNeverStale)) {
          _tmpTtlMillisForNeverStale = null;
        } else {
          _tmpTtlMillisForNeverStale = _cursor.getLong(_cursorIndexOfTtlMillisForNeverStale);
        }
        final long _tmpEventsTriggeringNeverStale;
        _tmpEventsTriggeringNeverStale = _cursor.getLong(_cursorIndexOfEventsTriggeringNeverStale);
        final long _tmpEventsTriggeringStaleIfError;
        _tmpEventsTriggeringStaleIfError = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleIfError);
        final long _tmpEventsTriggeringStaleWhileRefresh;
        _tmpEventsTriggeringStaleWhileRefresh = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleWhileRefresh);
        // Constructor arguments follow the table's column order; a new column must be read above
        // and passed here in its place.
        _result = new ResponseManifest(_tmpCacheKey,_tmpAccountId,_tmpProfileId,_tmpOwner,_tmpCurrentUpdatePolicy,_tmpCurrentUpdatePolicyReason,_tmpFetchTimeMillis,_tmpTtlMillisForNeverStale,_tmpEventsTriggeringNeverStale,_tmpEventsTriggeringStaleIfError,_tmpEventsTriggeringStaleWhileRefresh);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  List<ResponseManifest> getManifestsByOwnerInternal(final CacheOwner owner,
      final String accountId, final String profileId) {
    // Returns every row for the owner, account and profile; a null argument matches no rows.
    final String _sql = "SELECT * FROM ResponseManifest WHERE owner = ? AND accountId = ? AND profileId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    final String _tmp;
    _tmp = Converters.cacheOwnerToString(owner);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    _argIndex = 2;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 3;
    if (profileId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, profileId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCacheKey = _cursor.getColumnIndexOrThrow("cacheKey");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
      final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfCurrentUpdatePolicy = _cursor.getColumnIndexOrThrow("currentUpdatePolicy");
      final int _cursorIndexOfCurrentUpdatePolicyReason = _cursor.getColumnIndexOrThrow("currentUpdatePolicyReason");
      final int _cursorIndexOfFetchTimeMillis = _cursor.getColumnIndexOrThrow("fetchTimeMillis");
      final int _cursorIndexOfTtlMillisForNeverStale = _cursor.getColumnIndexOrThrow("ttlMillisForNeverStale");
      final int _cursorIndexOfEventsTriggeringNeverStale = _cursor.getColumnIndexOrThrow("eventsTriggeringNeverStale");
      final int _cursorIndexOfEventsTriggeringStaleIfError = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleIfError");
      final int _cursorIndexOfEventsTriggeringStaleWhileRefresh = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleWhileRefresh");
      // The list is presized from the cursor count; no match gives an empty list, never null.
      final List<ResponseManifest> _result = new ArrayList<ResponseManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ResponseManifest _item;
        final String _tmpCacheKey;
        _tmpCacheKey = _cursor.getString(_cursorIndexOfCacheKey);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final String _tmpProfileId;
        _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
        final CacheOwner _tmpOwner;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfOwner);
        _tmpOwner = Converters.stringToCacheOwner(_tmp_1);
        final Optional<CacheUpdatePolicy> _tmpCurrentUpdatePolicy;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCurrentUpdatePolicy);
        _tmpCurrentUpdatePolicy = Converters.fromUpdatePolicyAsOptional(_tmp_2);
        final String _tmpCurrentUpdatePolicyReason;
        _tmpCurrentUpdatePolicyReason = _cursor.getString(_cursorIndexOfCurrentUpdatePolicyReason);
        final long _tmpFetchTimeMillis;
        _tmpFetchTimeMillis = _cursor.getLong(_cursorIndexOfFetchTimeMillis);
        final Long _tmpTtlMillisForNeverStale;
        if (_cursor.isNull(_cursorIndexOfTtlMillisForNeverStale)) {
          _tmpTtlMillisForNeverStale = null;
        } else {
          _tmpTtlMillisForNeverStale = _cursor.getLong(_cursorIndexOfTtlMillisForNeverStale);
        }
        final long _tmpEventsTriggeringNeverStale;
        _tmpEventsTriggeringNeverStale = _cursor.getLong(_cursorIndexOfEventsTriggeringNeverStale);
        final long _tmpEventsTriggeringStaleIfError;
        _tmpEventsTriggeringStaleIfError = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleIfError);
        final long _tmpEventsTriggeringStaleWhileRefresh;
        _tmpEventsTriggeringStaleWhileRefresh = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleWhileRefresh);
        _item = new ResponseManifest(_tmpCacheKey,_tmpAccountId,_tmpProfileId,_tmpOwner,_tmpCurrentUpdatePolicy,_tmpCurrentUpdatePolicyReason,_tmpFetchTimeMillis,_tmpTtlMillisForNeverStale,_tmpEventsTriggeringNeverStale,_tmpEventsTriggeringStaleIfError,_tmpEventsTriggeringStaleWhileRefresh);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  List<ResponseManifest> getManifestsByPrefixInternal(final String keyPrefix) {
    // keyPrefix is used as the whole LIKE pattern, so any % wildcard must already be in the
    // argument. Without one, only keys equal to it, ignoring ASCII case, match.
    final String _sql = "SELECT * FROM ResponseManifest WHERE cacheKey LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (keyPrefix == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyPrefix);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfCacheKey = _cursor.getColumnIndexOrThrow("cacheKey");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("accountId");
      final int _cursorIndexOfProfileId = _cursor.getColumnIndexOrThrow("profileId");
      final int _cursorIndexOfOwner = _cursor.getColumnIndexOrThrow("owner");
      final int _cursorIndexOfCurrentUpdatePolicy = _cursor.getColumnIndexOrThrow("currentUpdatePolicy");
      final int _cursorIndexOfCurrentUpdatePolicyReason = _cursor.getColumnIndexOrThrow("currentUpdatePolicyReason");
      final int _cursorIndexOfFetchTimeMillis = _cursor.getColumnIndexOrThrow("fetchTimeMillis");
      final int _cursorIndexOfTtlMillisForNeverStale = _cursor.getColumnIndexOrThrow("ttlMillisForNeverStale");
      final int _cursorIndexOfEventsTriggeringNeverStale = _cursor.getColumnIndexOrThrow("eventsTriggeringNeverStale");
      final int _cursorIndexOfEventsTriggeringStaleIfError = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleIfError");
      final int _cursorIndexOfEventsTriggeringStaleWhileRefresh = _cursor.getColumnIndexOrThrow("eventsTriggeringStaleWhileRefresh");
      final List<ResponseManifest> _result = new ArrayList<ResponseManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ResponseManifest _item;
        final String _tmpCacheKey;
        _tmpCacheKey = _cursor.getString(_cursorIndexOfCacheKey);
        final String _tmpAccountId;
        _tmpAccountId = _cursor.getString(_cursorIndexOfAccountId);
        final String _tmpProfileId;
        _tmpProfileId = _cursor.getString(_cursorIndexOfProfileId);
        final CacheOwner _tmpOwner;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfOwner);
        _tmpOwner = Converters.stringToCacheOwner(_tmp);
        final Optional<CacheUpdatePolicy> _tmpCurrentUpdatePolicy;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfCurrentUpdatePolicy);
        _tmpCurrentUpdatePolicy = Converters.fromUpdatePolicyAsOptional(_tmp_1);
        final String _tmpCurrentUpdatePolicyReason;
        _tmpCurrentUpdatePolicyReason = _cursor.getString(_cursorIndexOfCurrentUpdatePolicyReason);
        final long _tmpFetchTimeMillis;
        _tmpFetchTimeMillis = _cursor.getLong(_cursorIndexOfFetchTimeMillis);
        final Long _tmpTtlMillisForNeverStale;
        if (_cursor.isNull(_cursorIndexOfTtlMillisForNeverStale)) {
          _tmpTtlMillisForNeverStale = null;
        } else {
          _tmpTtlMillisForNeverStale = _cursor.getLong(_cursorIndexOfTtlMillisForNeverStale);
        }
        final long _tmpEventsTriggeringNeverStale;
        _tmpEventsTriggeringNeverStale = _cursor.getLong(_cursorIndexOfEventsTriggeringNeverStale);
        final long _tmpEventsTriggeringStaleIfError;
        _tmpEventsTriggeringStaleIfError = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleIfError);
        final long _tmpEventsTriggeringStaleWhileRefresh;
        _tmpEventsTriggeringStaleWhileRefresh = _cursor.getLong(_cursorIndexOfEventsTriggeringStaleWhileRefresh);
        _item = new ResponseManifest(_tmpCacheKey,_tmpAccountId,_tmpProfileId,_tmpOwner,_tmpCurrentUpdatePolicy,_tmpCurrentUpdatePolicyReason,_tmpFetchTimeMillis,_tmpTtlMillisForNeverStale,_tmpEventsTriggeringNeverStale,_tmpEventsTriggeringStaleIfError,_tmpEventsTriggeringStaleWhileRefresh);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  List<String> getMigratedKeys(final String accountId) {
    final String _sql = "SELECT cacheKey FROM ResponseManifest WHERE accountId = ?";
    // The query selects a single column, so the loop reads index 0 directly.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  int isAccountMigrationNeeded(final String accountId) {
    // Returns the number of rows for the account. COUNT(*) always yields one row, so the fallback
    // 0 only covers an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM ResponseManifest where accountId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  Integer hasAccountWideEntries(final String accountId, final CacheOwner owner) {
    // Returns 1 if any row for the account and owner has an empty profileId; otherwise LIMIT 1
    // yields no row and the result is null.
    final String _sql = "SELECT 1 FROM ResponseManifest WHERE accountId = ? AND profileId = '' AND owner = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    _argIndex = 2;
    final String _tmp;
    _tmp = Converters.cacheOwnerToString(owner);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        // A selected literal 1 is never NULL, so this branch gives the same null as the no-row
        // case.
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAllExceptAccountIds(final List<String> accountIdsToKeep) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built on each call with one placeholder per id, so two ids give NOT IN (?,?).
    _stringBuilder.append("DELETE FROM ResponseManifest WHERE accountId NOT IN (");
    final int _inputSize = accountIdsToKeep.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because the SQL text changes with the list size, so it cannot be
    // a shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : accountIdsToKeep) {
      // A null id binds NULL. In SQL, x NOT IN (..., NULL) is never true, so a null in the list
      // stops the delete from removing any row.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Arguments are bound before the transaction opens; only the execution runs inside it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateSubsetNeverStaleTtls(final CacheOwner owner, final String accountId,
      final String profileId, final List<String> keysToUpdate, final Long ttlInMillis) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Positions 1 to 4 hold the TTL, owner, account and profile, and cacheKey placeholders start
    // at 5, so three keys use positions 5, 6 and 7.
    _stringBuilder.append("UPDATE ResponseManifest SET ttlMillisForNeverStale = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE owner = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND accountId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND profileId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND cacheKey IN (");
    final int _inputSize = keysToUpdate.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A null ttlInMillis sets the TTL to NULL, which takes the row out of the age test in
    // deleteAllResponsesWithPolicy.
    if (ttlInMillis == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, ttlInMillis);
    }
    _argIndex = 2;
    final String _tmp;
    _tmp = Converters.cacheOwnerToString(owner);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, _tmp);
    }
    _argIndex = 3;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    _argIndex = 4;
    if (profileId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, profileId);
    }
    _argIndex = 5;
    // Keys are bound in list order; a key that matches no row for this owner, account and profile
    // is ignored.
    for (String _item : keysToUpdate) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
