package com.amazon.avod.clickstream;

/**
 * A value reported in a clickstream event as a string.
 */
public interface ClickstreamParam {
    /**
     * @return the string that is sent for this value.
     */
    String getReportableString();
}
