// Stand-in for the AWS mobile SDK's remote configuration (Arcus) Attributes (only an AAR is
// served): the name/value pairs a sync sends; see RemoteConfigurationManager.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Attributes {
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    public synchronized void addAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    public synchronized void addAttribute(String name, Number value) {
        mAttributes.put(name, value);
    }

    synchronized Map<String, Object> getAllAttributes() {
        return new LinkedHashMap<>(mAttributes);
    }
}
