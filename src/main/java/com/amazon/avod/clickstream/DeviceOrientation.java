/*
 * Lists the two device orientations as short reportable strings. The constructor checks each
 * string against the DEVICE_ORIENTATION limit of 5, so a longer value fails when the enum class
 * initializes.
 */
package com.amazon.avod.clickstream;

import com.google.common.base.Preconditions;

/**
 * Reportable device orientation parameter.
 */
public enum DeviceOrientation implements ClickstreamParam {
    HORIZONTAL("Horiz"),
    VERTICAL("Vert");

    private final String mReportableString;
    private DeviceOrientation(final String reportableString) {
        Preconditions.checkArgument(
                reportableString.length() <= ClickstreamConstants.LengthLimits.DEVICE_ORIENTATION,
                "DeviceOrientation length limit exceeded.");
        mReportableString = reportableString;
    }

    @Override
    public String getReportableString() {
        return mReportableString;
    }
}
