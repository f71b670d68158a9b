/*
 * Maps fixed lower-camel-case names of navigation parameters to enum constants and back. getValue
 * returns the name each constant was declared with, and forValue scans every constant for an
 * exact, case-sensitive match.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XrayNavigationParameterType implements NamedEnum {
    TIMECODE("timecode"),
    PRODUCT_TYPE("productType"),
    TITLE_ID("titleId"),
    COLLECTION_INDEX("collectionIndex"),
    APPLICATION_ID("applicationId"),
    ASIN("asin"),
    ITEM_ID("itemId"),
    TAB_INDEX("tabIndex"),
    GTI("gti"),
    WIDGET_ID("widgetId"),
    REQUEST_OVERRIDE_URL("requestOverrideUrl"),
    URL("url");
    
    private final String strValue;
    
    private XrayNavigationParameterType(final String aStrValue) {
        strValue = aStrValue;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
    
    /**
     * @param aValue String representation of the enum value we'd like to retrieve.
     * @return the retrieved enum format
     */
    public static XrayNavigationParameterType forValue(final String aValue) {
        // Null input throws NullPointerException, while an unknown string returns null, so callers
        // must check the result. For example, "titleId" gives TITLE_ID, but "TitleId" gives null.
        Preconditions.checkNotNull(aValue);
        
        for (final XrayNavigationParameterType type : values()) {
            if (type.strValue.equals(aValue)) {
                return type;
            }
        }
        return null; // Unknown
    }
}
