package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamParam;

/**
 * Reportable source (namespace) of a page type id.
 */
public interface PageTypeIDSource extends ClickstreamParam {
}
