package com.amazon.avod.util.compare;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One term of an SQL ORDER BY clause: a column and a direction. {@link #toString()} gives the SQL,
 * e.g. "_id ASC".
 */
public class OrderBy {
    public enum Direction {
        ASC,
        DESC
    }

    private final String mColumn;
    private final Direction mDirection;

    public OrderBy(@Nonnull final String column, @Nonnull final Direction direction) {
        mColumn = Preconditions.checkNotNull(column, "column");
        mDirection = Preconditions.checkNotNull(direction, "direction");
    }

    @Override
    public String toString() {
        return mColumn + " " + mDirection.name();
    }
}
