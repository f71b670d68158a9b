// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// knows the tables whose changes would be told to observers (the app registers none).
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteDatabase;

public class InvalidationTracker {
    private final RoomDatabase mDatabase;
    private final String[] mTableNames;

    public InvalidationTracker(final RoomDatabase database, final String... tableNames) {
        mDatabase = database;
        mTableNames = tableNames;
    }

    void internalInit(final SupportSQLiteDatabase database) {
    }
}
