package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XRayParameterMapKey implements NamedEnum {
    PAGE_TYPE("pageType"),
    EXECUTION_TYPE("executionType"),
    CONSUMPTION_TYPE("consumptionType"),
    SERVICE_TOKEN("serviceToken"),
    FILTERS("filters"),
    USE_ENCODER_TIMESTAMP("useEncoderTimestamp"),
    PAGE_ID("pageId"),
    REQUEST_OVERRIDE_URL("requestOverrideUrl"),
    LIVE_EVENT_ID("liveEventId");
    
    private final String strValue;
    
    private XRayParameterMapKey(final String value) { this.strValue = value; }
    
    /**
     * @return the string value this key represents.
     */
    @Override
    public String getValue() {
        return this.strValue;
    }

    /**
     * Matches a string to an enum by its associated value.
     * @param value String
     * @return the matching key, or null if none matches
     */
    public static XRayParameterMapKey forValue(final String value) {
        // A null value throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(value);
        
        // Exact, case-sensitive match against the wire strings. An unrecognised string returns
        // null, so callers must handle null.
        for (final XRayParameterMapKey item : XRayParameterMapKey.values()) {
            if (item.strValue.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
