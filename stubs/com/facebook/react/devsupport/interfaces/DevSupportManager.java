// Stand-in for React Native's com.facebook.react.devsupport.interfaces.DevSupportManager: keeps the
// custom dev menu entries by name.
package com.facebook.react.devsupport.interfaces;

import java.util.LinkedHashMap;
import java.util.Map;

public class DevSupportManager {
    private final boolean mDevSupportEnabled;
    private final Map<String, DevOptionHandler> mCustomDevOptions = new LinkedHashMap<>();

    public DevSupportManager(boolean devSupportEnabled) {
        mDevSupportEnabled = devSupportEnabled;
    }

    public boolean getDevSupportEnabled() {
        return mDevSupportEnabled;
    }

    public void addCustomDevOption(String optionName, DevOptionHandler optionHandler) {
        // Only stored; unlike React Native, no dev menu ever shows the entry.
        mCustomDevOptions.put(optionName, optionHandler);
    }
}
