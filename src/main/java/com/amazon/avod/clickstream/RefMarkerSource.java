package com.amazon.avod.clickstream;

import javax.annotation.Nullable;

/**
 * An object (typically a view) that carries the ref marker and page action reported when it is
 * clicked.
 */
public interface RefMarkerSource {
    @Nullable
    String getRefMarker();

    @Nullable
    PageAction getPageAction();
}
