// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// creates the schema of a new file, runs migrations on an older one (and checks their result), and
// checks the identity hash stored in room_master_table when the file is opened.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.migration.Migration;
import android.database.Cursor;

import java.util.List;

public class RoomOpenHelper extends SupportSQLiteOpenHelper.Callback {
    private static final String MASTER_TABLE = "room_master_table";

    private final DatabaseConfiguration mConfiguration;
    private final Delegate mDelegate;
    private final String mIdentityHash;
    private final String mLegacyHash;

    public RoomOpenHelper(final DatabaseConfiguration configuration, final Delegate delegate, final String identityHash,
            final String legacyHash) {
        super(delegate.version);
        mConfiguration = configuration;
        mDelegate = delegate;
        mIdentityHash = identityHash;
        mLegacyHash = legacyHash;
    }

    @Override
    public void onCreate(final SupportSQLiteDatabase db) {
        updateIdentity(db);
        mDelegate.createAllTables(db);
        mDelegate.onCreate(db);
    }

    @Override
    public void onUpgrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
        final List<Migration> path = mConfiguration.migrationContainer == null ? null
                : mConfiguration.migrationContainer.findMigrationPath(oldVersion, newVersion);
        if (path != null) {
            for (final Migration migration : path) {
                migration.migrate(db);
            }
            mDelegate.validateMigration(db);
            updateIdentity(db);
        } else if (!mConfiguration.requireMigration) {
            mDelegate.dropAllTables(db);
            mDelegate.createAllTables(db);
        } else {
            throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion
                    + " is necessary. Please provide a Migration in the builder or call"
                    + " fallbackToDestructiveMigration in the builder in which case Room will re-create all of the tables.");
        }
    }

    @Override
    public void onDowngrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(final SupportSQLiteDatabase db) {
        checkIdentity(db);
        mDelegate.onOpen(db);
    }

    private void checkIdentity(final SupportSQLiteDatabase db) {
        String identityHash = null;
        final Cursor exists = db.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name='" + MASTER_TABLE + "'");
        try {
            // A file without room_master_table is stamped with the current hash and accepted here;
            // Room instead finds no stored hash and throws the data-integrity error.
            if (!exists.moveToFirst()) {
                updateIdentity(db);
                return;
            }
        } finally {
            exists.close();
        }
        final Cursor cursor = db.query("SELECT identity_hash FROM " + MASTER_TABLE + " WHERE id = 42 LIMIT 1");
        try {
            if (cursor.moveToFirst()) {
                identityHash = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        if (!mIdentityHash.equals(identityHash) && !mLegacyHash.equals(identityHash)) {
            throw new IllegalStateException("Room cannot verify the data integrity. Looks like"
                    + " you've changed schema but forgot to update the version number.");
        }
    }

    private void updateIdentity(final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MASTER_TABLE + " (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        final android.arch.persistence.db.SupportSQLiteStatement statement =
                db.compileStatement("INSERT OR REPLACE INTO " + MASTER_TABLE + " (id,identity_hash) VALUES(42, ?)");
        statement.bindString(1, mIdentityHash);
        statement.executeInsert();
    }

    /** The generated schema code of a database. */
    public abstract static class Delegate {
        public final int version;

        public Delegate(final int version) {
            this.version = version;
        }

        protected abstract void dropAllTables(SupportSQLiteDatabase database);

        protected abstract void createAllTables(SupportSQLiteDatabase database);

        protected abstract void onOpen(SupportSQLiteDatabase database);

        protected abstract void onCreate(SupportSQLiteDatabase database);

        protected abstract void validateMigration(SupportSQLiteDatabase db);
    }
}
