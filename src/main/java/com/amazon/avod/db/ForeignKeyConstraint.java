/*
 * Renders a single-column table-level FOREIGN KEY clause, inserting both required names verbatim.
 * For example, column a and table t give "FOREIGN KEY (a) REFERENCES t".
 */
package com.amazon.avod.db;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The given column refers to the primary key of {@code parentTable}.
 */
public class ForeignKeyConstraint implements DBConstraint {
    private final String mColumn;
    private final String mParentTable;

    public ForeignKeyConstraint(@Nonnull final String column, @Nonnull final String parentTable) {
        mColumn = Preconditions.checkNotNull(column, "column");
        mParentTable = Preconditions.checkNotNull(parentTable, "parentTable");
    }

    @Nonnull
    @Override
    public String toSql() {
        return String.format("FOREIGN KEY (%s) REFERENCES %s", mColumn, mParentTable);
    }
}
