package com.amazon.avod.clickstream;

import javax.annotation.Nullable;

/**
 * An object whose ref marker and page action can be set.
 */
public interface RefMarkable {
    void setRefMarker(@Nullable String refMarker);

    void setPageAction(@Nullable PageAction pageAction);
}
