package com.amazon.avod.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Encapsulates a list and a end index for pagination.
 */
public class PaginatedListContainer<T> {
    /**
     * Marker for an unknown end index or approximate size. It is the only negative value the
     * constructor accepts.
     */
    public static final int UNKNOWN = -1;
    private final ImmutableList<T> mList;
    private final int mEndIndex;
    private final int mApproxSize;
    private final boolean mHasPaginationData;


    /**
     * Constructor that encapsulates a ImmutableList<T> without any available pagination data.
     * @param list
     *          List that is contained.
     */
    public PaginatedListContainer(@Nonnull final ImmutableList<T> list) {
         // With no pagination data, the end index and approximate size are both UNKNOWN.
         this(list, false);
    }

    /**
     * Constructor that encapsulates a ImmutableList<T> with an indication of presence of pagination data.
     * @param list
     *          List that is contained.
     * @param hasPaginationData
     *          Whether or not there is valid pagination data.
     */
    public PaginatedListContainer(@Nonnull final ImmutableList<T> list,
                                  final boolean hasPaginationData) {
        this(list, UNKNOWN, UNKNOWN, hasPaginationData);
    }

    /**
     * Constructor that encapsulates a ImmutableList<T>, end index, and approximate size.
     * @param list
     *          List that is contained.
     * @param endIndex
     *          Ending index for paginated data, use UNKNOWN if undefined.
     * @param approxSize
     *          Approximate size of the entire set, use UNKNOWN if undefined.
     * @param hasPaginationData
     *          Whether or not there is valid pagination data.
     */
    public PaginatedListContainer(@Nonnull final ImmutableList<T> list,
                                  final int endIndex,
                                  final int approxSize,
                                  final boolean hasPaginationData) {
        // Accepts UNKNOWN or any non-negative value. For example, -2 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(endIndex >= UNKNOWN, "Undefined end index");
        Preconditions.checkArgument(approxSize >= UNKNOWN, "Undefined approximate size.");
        mList = Preconditions.checkNotNull(list, "Null List. Nothing to contain.");
        mEndIndex = endIndex;
        mApproxSize = approxSize;
        mHasPaginationData = hasPaginationData;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public int getApproxSize() {
        return mApproxSize;
    }

    public boolean hasPaginationData() {
        return mHasPaginationData;
    }

    public @Nonnull ImmutableList<T> getList() {
        return mList;
    }

    @Override
    public int hashCode() {
        // hasPaginationData is left out of both hashCode and equals. Two containers that differ
        // only in that flag are therefore equal.
        return Objects.hashCode(mList, mEndIndex, mApproxSize);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // Generic type arguments are erased, so T is not compared. For example, emptyContainer()
        // for String equals emptyContainer() for Integer.
        if (!(obj instanceof PaginatedListContainer)) {
            return false;
        }
        final PaginatedListContainer<?> that = (PaginatedListContainer<?>) obj;

        return Objects.equal(this.mList, that.getList())
                && (this.mEndIndex == that.getEndIndex())
                && (this.mApproxSize == that.getApproxSize());
    }

    /**
     * Returns a new instance each call, holding an empty list, UNKNOWN indices and no pagination
     * data.
     */
    public static <T> PaginatedListContainer<T> emptyContainer() {
        return new PaginatedListContainer<T>(ImmutableList.<T>of());
    }
}
