// Stand-in for Room 1.x runtime (android.arch.persistence.room, served only as an AAR): called members only,
// a table's schema as the generated code expects it, or as read from the file, for checking a migration.
package android.arch.persistence.room.util;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TableInfo {
    public final String name;
    public final Map<String, Column> columns;
    public final Set<ForeignKey> foreignKeys;
    /** Indices made with CREATE INDEX; null when not read. */
    public final Set<Index> indices;

    public TableInfo(final String name, final Map<String, Column> columns, final Set<ForeignKey> foreignKeys,
            final Set<Index> indices) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
        this.indices = indices;
    }

    /** Reads the columns and foreign keys of a table from the file (indices are not read). */
    public static TableInfo read(final SupportSQLiteDatabase database, final String tableName) {
        final Map<String, Column> columns = new HashMap<>();
        final Cursor cursor = database.query("PRAGMA table_info(`" + tableName + "`)");
        try {
            while (cursor.moveToNext()) {
                final String columnName = cursor.getString(cursor.getColumnIndex("name"));
                columns.put(columnName, new Column(columnName, cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("notnull")) != 0, cursor.getInt(cursor.getColumnIndex("pk"))));
            }
        } finally {
            cursor.close();
        }
        final Set<ForeignKey> foreignKeys = new HashSet<>();
        final Cursor fk = database.query("PRAGMA foreign_key_list(`" + tableName + "`)");
        try {
            while (fk.moveToNext()) {
                // Each row becomes its own one-column foreign key here, so a key over several
                // columns reads as several keys. Room's read groups the rows by their id, in seq
                // order, into one key with all its columns. Here, such a table is therefore not
                // equal to a TableInfo that lists the key with all its columns.
                foreignKeys.add(new ForeignKey(fk.getString(fk.getColumnIndex("table")),
                        fk.getString(fk.getColumnIndex("on_delete")), fk.getString(fk.getColumnIndex("on_update")),
                        java.util.Collections.singletonList(fk.getString(fk.getColumnIndex("from"))),
                        java.util.Collections.singletonList(fk.getString(fk.getColumnIndex("to")))));
            }
        } finally {
            fk.close();
        }
        return new TableInfo(tableName, columns, foreignKeys, null);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof TableInfo)) {
            return false;
        }
        final TableInfo other = (TableInfo) o;
        if (!Objects.equals(name, other.name) || !Objects.equals(columns, other.columns)
                || !Objects.equals(foreignKeys, other.foreignKeys)) {
            return false;
        }
        return indices == null || other.indices == null || indices.equals(other.indices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns, foreignKeys);
    }

    @Override
    public String toString() {
        return "TableInfo{name='" + name + "', columns=" + columns + ", foreignKeys=" + foreignKeys + ", indices=" + indices + "}";
    }

    public static class Column {
        public final String name;
        public final String type;
        public final boolean notNull;
        public final int primaryKeyPosition;

        public Column(final String name, final String type, final boolean notNull, final int primaryKeyPosition) {
            this.name = name;
            this.type = type;
            this.notNull = notNull;
            this.primaryKeyPosition = primaryKeyPosition;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Column)) {
                return false;
            }
            final Column other = (Column) o;
            return primaryKeyPosition == other.primaryKeyPosition && notNull == other.notNull
                    && Objects.equals(name, other.name)
                    && Objects.equals(type == null ? null : type.toUpperCase(Locale.US),
                            other.type == null ? null : other.type.toUpperCase(Locale.US));
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, notNull, primaryKeyPosition);
        }

        @Override
        public String toString() {
            return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition=" + primaryKeyPosition + "}";
        }
    }

    public static class ForeignKey {
        public final String referenceTable;
        public final String onDelete;
        public final String onUpdate;
        public final List<String> columnNames;
        public final List<String> referenceColumnNames;

        public ForeignKey(final String referenceTable, final String onDelete, final String onUpdate,
                final List<String> columnNames, final List<String> referenceColumnNames) {
            this.referenceTable = referenceTable;
            this.onDelete = onDelete;
            this.onUpdate = onUpdate;
            this.columnNames = columnNames;
            this.referenceColumnNames = referenceColumnNames;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof ForeignKey)) {
                return false;
            }
            final ForeignKey other = (ForeignKey) o;
            return Objects.equals(referenceTable, other.referenceTable) && Objects.equals(onDelete, other.onDelete)
                    && Objects.equals(onUpdate, other.onUpdate) && Objects.equals(columnNames, other.columnNames)
                    && Objects.equals(referenceColumnNames, other.referenceColumnNames);
        }

        @Override
        public int hashCode() {
            return Objects.hash(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames);
        }
    }

    public static class Index {
        public final String name;
        public final boolean unique;
        public final List<String> columns;

        public Index(final String name, final boolean unique, final List<String> columns) {
            this.name = name;
            this.unique = unique;
            this.columns = columns;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Index && Objects.equals(name, ((Index) o).name) && unique == ((Index) o).unique
                    && Objects.equals(columns, ((Index) o).columns);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, unique, columns);
        }
    }
}
