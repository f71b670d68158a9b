package com.amazon.avod.clickstream.page;

import javax.annotation.Nonnull;

/**
 * Something (an activity, a fragment) that knows the page currently shown.
 */
public interface PageInfoSource {
    @Nonnull
    PageInfo getPageInfo();
}
