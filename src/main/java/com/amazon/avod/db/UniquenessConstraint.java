package com.amazon.avod.db;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * No two rows may hold the same values in the given columns; {@code conflictResolution} (e.g.
 * "REPLACE") is what SQLite does when an insert would break this.
 */
public class UniquenessConstraint implements DBConstraint {
    private final ImmutableList<String> mColumns;
    private final String mConflictResolution;

    public UniquenessConstraint(@Nonnull final ImmutableList<String> columns, @Nonnull final String conflictResolution) {
        mColumns = Preconditions.checkNotNull(columns, "columns");
        mConflictResolution = Preconditions.checkNotNull(conflictResolution, "conflictResolution");
        Preconditions.checkArgument(!columns.isEmpty(), "columns is empty");
    }

    @Nonnull
    @Override
    public String toSql() {
        return String.format("UNIQUE (%s) ON CONFLICT %s", Joiner.on(", ").join(mColumns), mConflictResolution);
    }
}
