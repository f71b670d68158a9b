package com.amazon.avod.cache.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import com.amazon.avod.db.util.DBSchemaUtils;

import javax.annotation.Nonnull;

/**
 * Defines and provides access to the Room database used for ResponseCache entries.
 */
@Database(entities = { ResponseManifest.class }, version = 2, exportSchema = false)
public abstract class ResponseCacheDatabase extends RoomDatabase {

    /**
     * This is the migration that ensures we preserve the data already cached in a shipped version of
     * the client.
     */
    public static final Migration MIGRATION_1_TO_2 = new Migration(1, 2) {
        // Room runs this when opening a version 1 file. The steps must stay in this order because
        // the TTL update filters on the owner column filled just before it.
        @Override
        public void migrate(@Nonnull final SupportSQLiteDatabase database) {
            // This migration serves two purposes:
            //    1. Adds a new owner column (and computes it based on cacheKey)
            //    2. Adds a new ttlMillisForNeverStale column, and populates it with a 30 day default

            //1. Add the owner column and build up it's values using the cacheKey
            database.execSQL(DBSchemaUtils.addColumnStatement("ResponseManifest",
                    "owner",
                    "TEXT"));
            // New columns start as NULL on existing rows until the updates below fill them.
            database.execSQL(DBSchemaUtils.addColumnStatement("ResponseManifest",
                    "ttlMillisForNeverStale",
                    "INTEGER"));
            // Conditions are tried top to bottom, and keys matching none become Default. SQLite
            // LIKE ignores ASCII case, so XRAY keys also map to Xray. The next update gives 30
            // days (30 × 86,400,000 = 2,592,000,000 ms) to other owners, leaving the three listed
            // owners and the sentinel row NULL.
            database.execSQL("UPDATE ResponseManifest " +
                                    "SET owner = " +
                                            "CASE " +
                                                "WHEN cacheKey LIKE 'AppStartupConfig%' THEN 'AppStartupConfig' " +
                                                "WHEN cacheKey LIKE 'GetProfiles%' THEN 'Profiles' " +
                                                "WHEN cacheKey LIKE 'StringBundles%' THEN 'StringBundles' " +
                                                "WHEN cacheKey LIKE 'DetailPage%' THEN 'DetailPage' " +
                                                "WHEN cacheKey LIKE 'xray%' THEN 'Xray' " +
                                                "ELSE 'Default' " +
                                            "END");
            //2. Populate the newly added ttlMillisForNeverStale column with the 30 day default
            database.execSQL("UPDATE ResponseManifest " +
                                    "SET ttlMillisForNeverStale = 2592000000 " +  // 30 days in milliseconds
                                    "WHERE owner NOT IN ('AppStartupConfig', 'Profiles', 'StringBundles')   " +
                                        "AND cacheKey <> 'SharedPrefsMigration:SentinelRow'");
        }
    };

    @Nonnull
    public static ResponseCacheDatabase newInstance(@Nonnull final Context context) {
        // Room opens response_cache.db in the app's database directory.
        final RoomDatabase.Builder<ResponseCacheDatabase> builder = Room.databaseBuilder(context,
                ResponseCacheDatabase.class, "response_cache.db");

        return newInstance(builder);
    }

    // Accepts any builder, and the migration is added on every path.
    static ResponseCacheDatabase newInstance(@Nonnull final Builder<ResponseCacheDatabase> roomBuilder) {
        // Without this migration, Room fails to open a version 1 file instead of upgrading it.
        return roomBuilder.addMigrations(MIGRATION_1_TO_2).build();
    }

    public abstract ResponseCacheDao getDao();
}
