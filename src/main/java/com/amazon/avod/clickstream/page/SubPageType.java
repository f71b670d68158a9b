package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamParam;

/**
 * Reportable sub page type. {@link SubPageTypeDetail} lists the known values; where no fixed list
 * is known this interface may be implemented directly.
 */
public interface SubPageType extends ClickstreamParam {
}
