// Stand-in for Room 1.x support-sqlite-framework (android.arch.persistence.db.framework, served only as
// an AAR): the support-sqlite interfaces over Android's own SQLiteOpenHelper and SQLiteDatabase.
package android.arch.persistence.db.framework;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

public final class FrameworkSQLiteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
    @Override
    public SupportSQLiteOpenHelper create(final SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkHelper(configuration);
    }
}

final class FrameworkHelper implements SupportSQLiteOpenHelper {
    private final String mName;
    private final SQLiteOpenHelper mDelegate;
    private volatile FrameworkDatabase mWrapped;

    FrameworkHelper(final Configuration configuration) {
        mName = configuration.name;
        final Callback callback = configuration.callback;
        // Passes no DatabaseErrorHandler, so corruption falls to Android's default handler, which
        // deletes the file; Room's framework helper passes a handler that calls the callback's
        // onCorruption instead.
        mDelegate = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
            @Override
            public void onConfigure(final SQLiteDatabase db) {
                callback.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(final SQLiteDatabase db) {
                callback.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                callback.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
                callback.onDowngrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(final SQLiteDatabase db) {
                callback.onOpen(wrap(db));
            }
        };
    }

    private synchronized FrameworkDatabase wrap(final SQLiteDatabase db) {
        if (mWrapped == null || mWrapped.mDb != db) {
            mWrapped = new FrameworkDatabase(db);
        }
        return mWrapped;
    }

    @Override public String getDatabaseName() { return mName; }
    @Override public SupportSQLiteDatabase getWritableDatabase() { return wrap(mDelegate.getWritableDatabase()); }
    @Override public SupportSQLiteDatabase getReadableDatabase() { return wrap(mDelegate.getReadableDatabase()); }
    @Override public void close() { mDelegate.close(); }
}

final class FrameworkDatabase implements SupportSQLiteDatabase {
    final SQLiteDatabase mDb;

    FrameworkDatabase(final SQLiteDatabase db) {
        mDb = db;
    }

    @Override public void execSQL(final String sql) { mDb.execSQL(sql); }
    @Override public Cursor query(final String sql) { return mDb.rawQuery(sql, null); }

    @Override
    public Cursor query(final SupportSQLiteQuery query) {
        return mDb.rawQueryWithFactory((db, driver, editTable, sqliteQuery) -> {
            query.bindTo(new FrameworkProgram(sqliteQuery));
            return new SQLiteCursor(driver, editTable, sqliteQuery);
        }, query.getSql(), new String[0], null);
    }

    @Override public SupportSQLiteStatement compileStatement(final String sql) { return new FrameworkStatement(mDb.compileStatement(sql)); }
    @Override public void beginTransaction() { mDb.beginTransaction(); }
    @Override public void setTransactionSuccessful() { mDb.setTransactionSuccessful(); }
    @Override public void endTransaction() { mDb.endTransaction(); }
    @Override public boolean inTransaction() { return mDb.inTransaction(); }
    @Override public int getVersion() { return mDb.getVersion(); }
    @Override public boolean isOpen() { return mDb.isOpen(); }
    @Override public void close() { mDb.close(); }
}

class FrameworkProgram implements SupportSQLiteProgram {
    private final SQLiteProgram mProgram;

    FrameworkProgram(final SQLiteProgram program) {
        mProgram = program;
    }

    @Override public void bindNull(final int index) { mProgram.bindNull(index); }
    @Override public void bindLong(final int index, final long value) { mProgram.bindLong(index, value); }
    @Override public void bindDouble(final int index, final double value) { mProgram.bindDouble(index, value); }
    @Override public void bindString(final int index, final String value) { mProgram.bindString(index, value); }
    @Override public void bindBlob(final int index, final byte[] value) { mProgram.bindBlob(index, value); }
}

final class FrameworkStatement extends FrameworkProgram implements SupportSQLiteStatement {
    private final SQLiteStatement mStatement;

    FrameworkStatement(final SQLiteStatement statement) {
        super(statement);
        mStatement = statement;
    }

    @Override public int executeUpdateDelete() { return mStatement.executeUpdateDelete(); }
    @Override public long executeInsert() { return mStatement.executeInsert(); }
    @Override public void clearBindings() { mStatement.clearBindings(); }
}
