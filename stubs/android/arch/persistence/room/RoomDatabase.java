// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// the base of a generated database: opens it through its open helper and runs transactions.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class RoomDatabase {
    protected volatile SupportSQLiteDatabase mDatabase;
    protected List<Callback> mCallbacks;
    private SupportSQLiteOpenHelper mOpenHelper;
    private InvalidationTracker mInvalidationTracker;
    private boolean mAllowMainThreadQueries;

    public RoomDatabase() {
    }

    public void init(final DatabaseConfiguration configuration) {
        mOpenHelper = createOpenHelper(configuration);
        // The tracker is made here in init, so getInvalidationTracker gives null before init;
        // Room's RoomDatabase makes it in its constructor.
        mInvalidationTracker = createInvalidationTracker();
        mCallbacks = configuration.callbacks;
        mAllowMainThreadQueries = configuration.allowMainThreadQueries;
    }

    protected abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

    protected abstract InvalidationTracker createInvalidationTracker();

    public abstract void clearAllTables();

    public SupportSQLiteOpenHelper getOpenHelper() {
        return mOpenHelper;
    }

    public InvalidationTracker getInvalidationTracker() {
        return mInvalidationTracker;
    }

    protected void internalInitInvalidationTracker(final SupportSQLiteDatabase db) {
        mInvalidationTracker.internalInit(db);
    }

    public void assertNotMainThread() {
        if (!mAllowMainThreadQueries && Looper.getMainLooper() != null
                && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since"
                    + " it may potentially lock the UI for a long period of time.");
        }
    }

    public Cursor query(final SupportSQLiteQuery query) {
        assertNotMainThread();
        return mOpenHelper.getWritableDatabase().query(query);
    }

    public SupportSQLiteStatement compileStatement(final String sql) {
        assertNotMainThread();
        return mOpenHelper.getWritableDatabase().compileStatement(sql);
    }

    public void beginTransaction() {
        assertNotMainThread();
        mOpenHelper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        mOpenHelper.getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Unlike Room, ending the outermost transaction does not ask the invalidation tracker to
     * refresh, so observers are never told of changed tables.
     */
    public void endTransaction() {
        mOpenHelper.getWritableDatabase().endTransaction();
    }

    public boolean inTransaction() {
        return mOpenHelper.getWritableDatabase().inTransaction();
    }

    public void close() {
        mOpenHelper.close();
    }

    /** Told when the database file is created and each time it is opened. */
    public abstract static class Callback {
        public void onCreate(final SupportSQLiteDatabase db) {
        }

        public void onOpen(final SupportSQLiteDatabase db) {
        }
    }

    /** The migrations, by start and end version; finds a path of them between two versions. */
    public static class MigrationContainer {
        private final Map<Integer, TreeMap<Integer, Migration>> mMigrations = new HashMap<>();

        public void addMigrations(final Migration... migrations) {
            for (final Migration migration : migrations) {
                TreeMap<Integer, Migration> targets = mMigrations.get(migration.startVersion);
                if (targets == null) {
                    targets = new TreeMap<>();
                    mMigrations.put(migration.startVersion, targets);
                }
                targets.put(migration.endVersion, migration);
            }
        }

        /** The migrations leading from start to end (each step as far as it goes), or null if none. */
        public List<Migration> findMigrationPath(final int start, final int end) {
            if (start == end) {
                return new ArrayList<>();
            }
            final boolean upgrade = end > start;
            final List<Migration> result = new ArrayList<>();
            int current = start;
            while (upgrade ? current < end : current > end) {
                final TreeMap<Integer, Migration> targets = mMigrations.get(current);
                if (targets == null) {
                    return null;
                }
                Migration step = null;
                for (final Integer target : upgrade ? targets.descendingKeySet() : targets.navigableKeySet()) {
                    if (upgrade ? target <= end && target > current : target >= end && target < current) {
                        step = targets.get(target);
                        break;
                    }
                }
                if (step == null) {
                    return null;
                }
                result.add(step);
                current = step.endVersion;
            }
            return result;
        }
    }

    public static class Builder<T extends RoomDatabase> {
        private final Class<T> mDatabaseClass;
        private final String mName;
        private final Context mContext;
        private final MigrationContainer mMigrationContainer = new MigrationContainer();
        private final List<Callback> mCallbacks = new ArrayList<>();
        private SupportSQLiteOpenHelper.Factory mFactory;
        private boolean mAllowMainThreadQueries;
        private boolean mRequireMigration = true;

        Builder(final Context context, final Class<T> klass, final String name) {
            mContext = context;
            mDatabaseClass = klass;
            mName = name;
        }

        public Builder<T> addMigrations(final Migration... migrations) {
            mMigrationContainer.addMigrations(migrations);
            return this;
        }

        public Builder<T> addCallback(final Callback callback) {
            mCallbacks.add(callback);
            return this;
        }

        public Builder<T> openHelperFactory(final SupportSQLiteOpenHelper.Factory factory) {
            mFactory = factory;
            return this;
        }

        public Builder<T> allowMainThreadQueries() {
            mAllowMainThreadQueries = true;
            return this;
        }

        public Builder<T> fallbackToDestructiveMigration() {
            mRequireMigration = false;
            return this;
        }

        public T build() {
            if (mContext == null) {
                throw new IllegalArgumentException("Cannot provide null context for the database.");
            }
            final SupportSQLiteOpenHelper.Factory factory = mFactory != null ? mFactory : new FrameworkSQLiteOpenHelperFactory();
            final DatabaseConfiguration configuration = new DatabaseConfiguration(mContext, mName, factory,
                    mMigrationContainer, mCallbacks, mAllowMainThreadQueries, mRequireMigration);
            // Uses getName, so a nested database class Outer.Db is looked up as Outer$Db_Impl;
            // Room builds the name from the canonical name with dots replaced by underscores,
            // giving Outer_Db_Impl.
            final String implName = mDatabaseClass.getName() + "_Impl";
            final T db;
            try {
                @SuppressWarnings("unchecked")
                final Class<T> implClass = (Class<T>) Class.forName(implName, true, mDatabaseClass.getClassLoader());
                db = implClass.getDeclaredConstructor().newInstance();
            } catch (final ReflectiveOperationException e) {
                throw new RuntimeException("cannot find implementation for " + mDatabaseClass.getCanonicalName()
                        + ". " + implName + " does not exist", e);
            }
            db.init(configuration);
            return db;
        }
    }
}
