// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// what a generated database needs to open its file.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.content.Context;

import java.util.List;

/**
 * The constructor stores each argument as given, with no checks or copies, so the callbacks list
 * stays shared with the caller.
 */
public class DatabaseConfiguration {
    public final Context context;
    public final String name;
    public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;
    public final RoomDatabase.MigrationContainer migrationContainer;
    public final List<RoomDatabase.Callback> callbacks;
    public final boolean allowMainThreadQueries;
    public final boolean requireMigration;

    public DatabaseConfiguration(final Context context, final String name,
            final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory,
            final RoomDatabase.MigrationContainer migrationContainer, final List<RoomDatabase.Callback> callbacks,
            final boolean allowMainThreadQueries, final boolean requireMigration) {
        this.context = context;
        this.name = name;
        this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
        this.migrationContainer = migrationContainer;
        this.callbacks = callbacks;
        this.allowMainThreadQueries = allowMainThreadQueries;
        this.requireMigration = requireMigration;
    }
}
