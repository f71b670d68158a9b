package com.amazon.avod.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.upgrade.UpgradeManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Supplies a DBOpenHelper instance. Handles locking for multithreading.
 */
public class DBOpenHelperSupplier {

    private final Object mLock = new Object();

    private final Context mContext;
    private final Supplier<ADatabaseInstance> mADatabaseInstance;
    private final Supplier<UpgradeManager<SQLiteDatabase>> mUpgradeManager;

    /**
     * Volatile so the double-checked read in get() sees a fully constructed helper published by
     * another thread.
     */
    private volatile DBOpenHelper mDBOpenHelper = null;

    /**
     * Create a supplier with suppliers (providers) for the passed in arguments.
     *
     * @param context The context used to create the helper.
     * @param upgradeManagerSupplier Supplies the upgrade manager.
     * @param adbInstanceSupplier Supplies the database instance.
     */
    public DBOpenHelperSupplier(@Nonnull final Context context, @Nonnull final Supplier<UpgradeManager<SQLiteDatabase>> upgradeManagerSupplier,
            @Nonnull final Supplier<ADatabaseInstance> adbInstanceSupplier) {
        mContext = Preconditions.checkNotNull(context, "context");
        mADatabaseInstance = Preconditions.checkNotNull(adbInstanceSupplier, "aDatabaseInstance");
        mUpgradeManager = Preconditions.checkNotNull(upgradeManagerSupplier, "upgradeManager");
    }

    /**
     * Use this constructor if you already have instances of things instead of just having Suppliers.
     *
     * @param context The context used to create the helper.
     * @param upgradeManager The upgrade manager.
     * @param dbInstance The database instance.
     */
    public DBOpenHelperSupplier(@Nonnull final Context context,
        @Nonnull final UpgradeManager<SQLiteDatabase> upgradeManager,
        @Nonnull final ADatabaseInstance dbInstance) {
        // Checked eagerly because the anonymous suppliers would otherwise hand back null only
        // later.
        Preconditions.checkNotNull(dbInstance, "aDatabaseInstance");
        Preconditions.checkNotNull(upgradeManager, "upgradeManager");

        mContext = Preconditions.checkNotNull(context, "context");
        mADatabaseInstance = new Supplier<ADatabaseInstance>() {
            @Override
            public ADatabaseInstance get() {
                return dbInstance;
            }
        };
        mUpgradeManager = new Supplier<UpgradeManager<SQLiteDatabase>>() {
            @Override
            public UpgradeManager<SQLiteDatabase> get() {
                return upgradeManager;
            }
        };

    }

    /**
     * @return An instance of the DBOpenHelper for this DBInstance.
     */
    public DBOpenHelper get() {
        // Just an extra check to avoid synchronization overhead in most cases
        DBOpenHelper localOpenHelper = mDBOpenHelper;
        // Fast path: once a helper exists, no lock is taken.
        if (localOpenHelper != null) {
            return localOpenHelper;
        }

        // Recheck under the lock, since another thread may have created the helper while this one
        // waited.
        synchronized (mLock) {
            // Recheck the value - we could have been blocked waiting for another 
            // thread to obtain the lock
            if (mDBOpenHelper != null) {
                return mDBOpenHelper;
            }

            // The suppliers are called only here, under the lock, on the first call or the first
            // call after reset().
            mDBOpenHelper = new DBOpenHelper(mContext, mADatabaseInstance.get(), mUpgradeManager.get());

            return mDBOpenHelper;
        }
    }

    /**
     * Deletes the underlying database and any attached files.
     *
     * The DBOpenHelper instance will be discarded, and a new one will be generated for subsequent {@code get} calls.
     *
     * @return True if the database was successfully deleted.
     */
    public boolean deleteDatabase() {
        // get() may build a helper just to perform the deletion. Afterwards the helper is dropped;
        // callers still holding the old helper keep using it.
        boolean ret = get().deleteDatabase();
        reset();
        return ret;
    }

    private void reset() {
        synchronized (mLock) {
            // Taken under the same lock as creation, so a reset cannot interleave with a helper
            // being built.
            mDBOpenHelper = null;
        }
    }

}
