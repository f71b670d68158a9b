// Stand-in for Room 1.x support-sqlite (android.arch.persistence.db, served only as an AAR): called members only,
// opens (creating or upgrading) a database file.
package android.arch.persistence.db;

import android.content.Context;

/**
 * Lifecycle hooks other than onCreate and onUpgrade default to doing nothing, and a downgrade
 * throws, as in Room. Builder.build rejects a missing context or callback with
 * IllegalArgumentException, but with one shared message where Room gives each case its own.
 */
public interface SupportSQLiteOpenHelper {

    String getDatabaseName();

    SupportSQLiteDatabase getWritableDatabase();

    SupportSQLiteDatabase getReadableDatabase();

    void close();

    /** What happens when the file is created, upgraded, downgraded or opened. */
    abstract class Callback {
        public final int version;

        public Callback(final int version) {
            this.version = version;
        }

        public void onConfigure(final SupportSQLiteDatabase db) {
        }

        public abstract void onCreate(SupportSQLiteDatabase db);

        public abstract void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion);

        public void onDowngrade(final SupportSQLiteDatabase db, final int oldVersion, final int newVersion) {
            throw new android.database.sqlite.SQLiteException("Can't downgrade database from version "
                    + oldVersion + " to " + newVersion);
        }

        public void onOpen(final SupportSQLiteDatabase db) {
        }
    }

    final class Configuration {
        public final Context context;
        public final String name;
        public final Callback callback;

        Configuration(final Context context, final String name, final Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }

        public static Builder builder(final Context context) {
            return new Builder(context);
        }

        public static final class Builder {
            private final Context mContext;
            private String mName;
            private Callback mCallback;

            Builder(final Context context) {
                mContext = context;
            }

            public Builder name(final String name) {
                mName = name;
                return this;
            }

            public Builder callback(final Callback callback) {
                mCallback = callback;
                return this;
            }

            public Configuration build() {
                if (mCallback == null || mContext == null) {
                    throw new IllegalArgumentException("context and callback are required");
                }
                return new Configuration(mContext, mName, mCallback);
            }
        }
    }

    interface Factory {
        SupportSQLiteOpenHelper create(Configuration configuration);
    }
}
