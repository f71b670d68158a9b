/*
 * Holds immutable record counts for one cache owner, and the owner may be null. The constructor
 * stores both counts as given and does not check them against their @Nonnegative annotations.
 */
package com.amazon.avod.cache.room;

import com.amazon.avod.cache.CacheOwner;

import javax.annotation.Nonnegative;
import javax.annotation.Nullable;

@SuppressWarnings({"checkstyle:publicinstancefields", "PMD.ShortVariable", "PMD.ShortMethodName"})
public class DbStats {
    public final CacheOwner owner;
    public final long totalRecords;
    public final long removableRecords;

    public DbStats(@Nullable final CacheOwner owner,
                   @Nonnegative final long totalRecords,
                   @Nonnegative final long removableRecords) {
        this.owner = owner;
        this.totalRecords = totalRecords;
        this.removableRecords = removableRecords;
    }
}
