package com.amazon.avod.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Possible values for cache level config.
 *
 */
public enum CacheLevel {

    /** cache_level = L1 */
    L1("L1"),

    /** cache_level = L2 */
    L2("L2");

    private final String mLevel;

    /**
     * values() is already filled when this runs, because enum constants are created before later
     * static fields.
     */
    private static final Map<String, CacheLevel> LEVEL_MAP = makeLevelMap();

    private static Map<String, CacheLevel> makeLevelMap() {
        final Map<String, CacheLevel> levelMap = new HashMap<String, CacheLevel>();
        for (final CacheLevel level : CacheLevel.values()) {
            // Keys are the wire strings "L1" and "L2", not the constant names.
            levelMap.put(level.getLevel(), level);
        }
        return levelMap;
    }

    /**
     * Initialize a cacheLevel.
     *
     * @param level level string as seen on the wire with Aiv
     */
    private CacheLevel(final String level) {
        mLevel = level;
    }

    /**
     * Return the wire string representation as used within Aiv.
     *
     * @return possible String value to be passed back to AIV or parsed from the wire.
     */
    public String getLevel() {
        return mLevel;
    }

    /**
     * Map a string to a CacheLevel.
     *
     * @param value to map
     * @return the one CacheLevel from the String, or null if invalid
     */
    public static CacheLevel fromString(final String value) {
        // Matching is case-sensitive. An unknown string or null gives null rather than an
        // exception.
        return LEVEL_MAP.get(value);
    }
}
