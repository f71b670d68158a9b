// Stand-in for the Knobs library (com.amazon.cloud9.android.knobs), a device-side store of named
// feature switches, which is not served as a jar. Here a knob is a Java system property of the same
// name; an unset knob yields the caller's default.
package com.amazon.cloud9.android.knobs;

public final class Knobs {
    private Knobs() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(final String key, final T defaultValue) {
        final String value = System.getProperty(key);
        if (value == null || defaultValue == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(value);
        }
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(value);
        }
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(value);
        }
        return defaultValue instanceof String ? (T) value : defaultValue;
    }
}
