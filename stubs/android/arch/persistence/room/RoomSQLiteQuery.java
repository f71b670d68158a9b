// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// a query with its argument values, bound when it is run.
package android.arch.persistence.room;

import android.arch.persistence.db.SupportSQLiteProgram;
import android.arch.persistence.db.SupportSQLiteQuery;

public class RoomSQLiteQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    private final String mSql;
    private final Object[] mArgs;

    private RoomSQLiteQuery(final String sql, final int argCount) {
        mSql = sql;
        mArgs = new Object[argCount + 1];
    }

    /**
     * This stub builds a new query on every call, and its release does nothing. Room's acquire
     * instead reuses a released query from a shared pool when one has room for the arguments.
     */
    public static RoomSQLiteQuery acquire(final String sql, final int argumentCount) {
        return new RoomSQLiteQuery(sql, argumentCount);
    }

    @Override public String getSql() { return mSql; }
    @Override public void bindNull(final int index) { mArgs[index] = null; }
    @Override public void bindLong(final int index, final long value) { mArgs[index] = value; }
    @Override public void bindDouble(final int index, final double value) { mArgs[index] = value; }
    @Override public void bindString(final int index, final String value) { mArgs[index] = value; }
    @Override public void bindBlob(final int index, final byte[] value) { mArgs[index] = value; }

    @Override
    public void bindTo(final SupportSQLiteProgram program) {
        for (int i = 1; i < mArgs.length; i++) {
            final Object arg = mArgs[i];
            if (arg == null) {
                program.bindNull(i);
            } else if (arg instanceof Long) {
                program.bindLong(i, (Long) arg);
            } else if (arg instanceof Double) {
                program.bindDouble(i, (Double) arg);
            } else if (arg instanceof String) {
                program.bindString(i, (String) arg);
            } else {
                program.bindBlob(i, (byte[]) arg);
            }
        }
    }

    /** Done with the query. */
    public void release() {
    }
}
