/*
 * Lists how an activity was launched, each with a fixed integer code so the type can travel as an
 * int and be mapped back.
 */
package com.amazon.avod.util;

public enum ActivityLaunchType {
    XRAY_LAUNCHER_TILE(1),
    FAVORITE_LAUNCHER_TILE(2),
    MLT_LAUNCHER_TILE(3),
    CAROUSEL_LAUNCHER_TILE(4),
    SEARCH_LAUNCHER_TILE(5),
    ARCHIVE_LAUNCHER_TILE(6),
    IN_APP(7),
    SYSTEM_NOTIFICATION(8),
    UNKNOWN(9);
    
    private final int mIntValue;

    private ActivityLaunchType(int intValue) {
        this.mIntValue = intValue;
    }

    public int getValue() {
        return this.mIntValue;
    }

    /**
     * Scans every constant in turn; any unmatched code, such as 0 or 42, maps to UNKNOWN.
     */
    public static ActivityLaunchType getEnumValue(int intValue) {
        for (ActivityLaunchType type : values()) {
            if (type.getValue() == intValue) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
