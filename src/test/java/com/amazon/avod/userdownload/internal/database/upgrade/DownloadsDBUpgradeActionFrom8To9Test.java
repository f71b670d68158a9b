/*
 * Checks the version 8 to 9 upgrade step on an in-memory SQLite database. The test builds the
 * downloads table from the version 8 column and constraint definitions and inserts one row. It
 * then runs the upgrade and compares the table's columns, in order, with the version 9 definition,
 * checking that the row and its offer_asin value are still there.
 */
package com.amazon.avod.userdownload.internal.database.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The 8 to 9 step rebuilds the download table without owning_app_uid and keeps its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsDBUpgradeActionFrom8To9Test {
    @Test
    public void dropsTheOwningAppUidAndKeepsTheRows() {
        // SQLiteDatabase.create(null) opens an in-memory database, so each run starts with no
        // tables at all.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final ImmutableMap<String, String> v8Columns = DownloadsTable.getColumnsForVersion(8);
        db.execSQL(DBSchemaUtils.createTableStatement(DownloadsTable.TABLE_NAME, v8Columns,
                DownloadsTable.getConstraintsForVersion(8)));
        final ContentValues row = new ContentValues();
        // Only columns whose definition contains "not null" get a value, the least a row needs for
        // insertOrThrow to succeed. offer_asin gets a value that can be recognised after the
        // upgrade, and every other required column gets "1".
        for (final Map.Entry<String, String> column : v8Columns.entrySet()) {
            if (column.getValue().contains("not null")) {
                row.put(column.getKey(), column.getKey().equals("offer_asin") ? "B0OFFER" : "1");
            }
        }
        db.insertOrThrow(DownloadsTable.TABLE_NAME, null, row);

        new DownloadsDBUpgradeActionFrom8To9().applyUpgrade(db);

        final Cursor cursor = db.query(DownloadsTable.TABLE_NAME, null, null, null, null, null, null);
        // A null projection returns all columns in table order, and assertArrayEquals compares
        // position by position. So the upgraded table must list the version 9 columns in the order
        // the ImmutableMap keeps them.
        assertArrayEquals(DownloadsTable.getColumnsForVersion(9).keySet().toArray(), cursor.getColumnNames());
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("B0OFFER", cursor.getString(cursor.getColumnIndexOrThrow("offer_asin")));
        cursor.close();
        db.close();
    }
}
