/*
 * Holds a page's reportable key-value data as an immutable string map and hands equality, hashing
 * and string form to that map, so two instances built from equal maps compare equal and hash
 * alike.
 */
package com.amazon.avod.clickstream.page;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * An immutable value object containing information that uniquely identifies the current page
 * of the application.
 */
public final class PageInfo {

    private final ImmutableMap<String, String> mReportableData;

    public PageInfo(@Nonnull final ImmutableMap<String, String> data) {
        mReportableData = data;
    }

    @Nonnull
    public ImmutableMap<String, String> getReportableData() {
        return mReportableData;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReportableData);
    }

    @Override
    //CHECKSTYLE:OFF CyclomaticComplexity NPathComplexity ReturnCount
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PageInfo)) {
            return false;
        }

        final PageInfo rhsObject = (PageInfo) obj;
        // Guava's Objects.equal compares the two maps by content, so entries in a different order
        // still count as equal.
        return Objects.equal(mReportableData, rhsObject.mReportableData);
    }

    @Override
    public String toString() {
        return mReportableData.toString();
    }
}
