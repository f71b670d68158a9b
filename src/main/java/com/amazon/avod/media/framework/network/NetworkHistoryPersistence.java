/*
 * Reads and writes NetworkHistory rows through a private SQLite database opened via
 * DBOpenHelperSupplier. getNetworkHistory looks a row up by network name and rebuilds the record,
 * turning a null blob into a null state; putNetworkHistory flattens a record into column values,
 * stamps it with the current wall-clock time, and inserts it, replacing any clashing row. The
 * database is at version 1 and its upgrade hook only logs.
 */
package com.amazon.avod.media.framework.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.framework.network.NetworkHistoryTable.ColumnNames;
import com.amazon.avod.upgrade.UpgradeManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores network histories in the {@link NetworkHistoryTable}, one row per network name.
 */
class NetworkHistoryPersistence {
    private final DBOpenHelperSupplier mDBOpenHelperSupplier;

    NetworkHistoryPersistence(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // The application context is used so the helper does not hold on to a shorter-lived
        // context.
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(context.getApplicationContext(),
                new UpgradeManager<SQLiteDatabase>() {
                    @Override
                    public void upgrade(final SQLiteDatabase instance, final int oldVersion, final int newVersion) {
                        // No schema migration runs here; an upgrade only logs the versions.
                        DLog.logf("No upgrade steps for the network history database from %d to %d", oldVersion, newVersion);
                    }
                },
                NetworkHistoryDatabase.INSTANCE);
    }

    @Nullable
    NetworkHistory getNetworkHistory(@Nonnull final String networkName) {
        final SQLiteDatabase database = mDBOpenHelperSupplier.get().getReadableDatabase();
        // The projection order fixes the column indexes read below: 0 bandwidth, 1 heuristic
        // state, 2 heuristic average, 3 heuristic deviation.
        try (Cursor cursor = database.query(NetworkHistoryTable.TABLE_NAME,
                new String[] { ColumnNames.BANDWIDTH, ColumnNames.HEURISTICS_STATE,
                        ColumnNames.HEURISTIC_BANDWIDTH, ColumnNames.HEURISTIC_BANDWIDTH_STDEV },
                ColumnNames.ACCESS_POINT_ID + " = ?", new String[] { networkName }, null, null, null)) {
            // No row for this name means no history, returned as null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // A NULL blob stays a null state rather than an empty buffer.
            final byte[] state = cursor.isNull(1) ? null : cursor.getBlob(1);
            // The wrapped buffer starts at position 0 with all stored bytes remaining.
            return new NetworkHistory(networkName, cursor.getInt(0), state == null ? null : ByteBuffer.wrap(state),
                    cursor.getLong(2), cursor.getLong(3));
        }
    }

    void putNetworkHistory(@Nonnull final NetworkHistory networkHistory) {
        final ContentValues values = new ContentValues();
        values.put(ColumnNames.ACCESS_POINT_ID, networkHistory.getNetworkName());
        values.put(ColumnNames.BANDWIDTH, networkHistory.getBandwidth());
        final ByteBuffer state = networkHistory.getHeuristicsState();
        if (state == null) {
            values.putNull(ColumnNames.HEURISTICS_STATE);
        } else {
            // Only the bytes between the buffer's position and limit are stored.
            final byte[] bytes = new byte[state.remaining()];
            // Reading through a duplicate leaves the caller's buffer position unchanged, so the
            // same record can be written again.
            state.duplicate().get(bytes);
            values.put(ColumnNames.HEURISTICS_STATE, bytes);
        }
        values.put(ColumnNames.HEURISTIC_BANDWIDTH, networkHistory.getHeuristicAverageBandwidthBps());
        values.put(ColumnNames.HEURISTIC_BANDWIDTH_STDEV, networkHistory.getHeuristicStdevBandwidthBps());
        // Wall-clock time of this write, in milliseconds.
        values.put(ColumnNames.LAST_USED_TIME, System.currentTimeMillis());
        // CONFLICT_REPLACE deletes a row that clashes on a table constraint and inserts this one
        // in its place.
        mDBOpenHelperSupplier.get().getWritableDatabase().insertWithOnConflict(NetworkHistoryTable.TABLE_NAME, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The private database holding the network history table.
     */
    private static final class NetworkHistoryDatabase extends ADatabaseInstance {
        static final NetworkHistoryDatabase INSTANCE = new NetworkHistoryDatabase();

        private NetworkHistoryDatabase() {
            // Database named "networkHistory", schema version 1, private to the current user.
            super("networkHistory", 1, Scope.USER_PRIVATE);
            addTable(new NetworkHistoryTable());
        }
    }
}
