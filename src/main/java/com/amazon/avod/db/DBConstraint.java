package com.amazon.avod.db;

import javax.annotation.Nonnull;

/**
 * A table constraint of a {@link DBTable}, written into the table's CREATE TABLE statement.
 */
public interface DBConstraint {
    /**
     * @return The constraint's SQL, e.g. "UNIQUE (a, b) ON CONFLICT REPLACE".
     */
    @Nonnull
    String toSql();
}
