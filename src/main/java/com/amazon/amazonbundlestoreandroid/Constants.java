package com.amazon.amazonbundlestoreandroid;

import android.support.annotation.Nullable;

/**
 * Frequencies the React module exposes as constants. The integer values are what JavaScript passes
 * back to setUpdateFrequency / setLoadBundleFrequency and what SessionSharedPrefs stores.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * When the bundle store is asked for an update: on the first activity of an app start, also on
     * every return from background, or only when sync is called.
     */
    public enum UpdateFrequency {
        APP_START(0),
        APP_RESUME(1),
        MANUAL(2);

        private final int value;

        UpdateFrequency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the frequency with this value, or null when no frequency has it
         */
        @Nullable
        public static UpdateFrequency getFrequency(@Nullable Integer value) {
            if (value != null) {
                for (UpdateFrequency frequency : values()) {
                    if (frequency.value == value) {
                        return frequency;
                    }
                }
            }
            return null;
        }
    }

    /**
     * When a downloaded bundle is loaded: at the next app start, on the next return from background,
     * at once, or when the app decides (it is told by the ABS_BUNDLE_UPDATED broadcast).
     */
    public enum LoadBundleFrequency {
        ON_APP_START(0),
        ON_APP_RESUME(1),
        IMMEDIATE(2),
        MANUAL(3);

        private final int value;

        LoadBundleFrequency(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the frequency with this value, or null when no frequency has it
         */
        @Nullable
        public static LoadBundleFrequency getLoadBundleFrequency(@Nullable Integer value) {
            if (value != null) {
                for (LoadBundleFrequency frequency : values()) {
                    if (frequency.value == value) {
                        return frequency;
                    }
                }
            }
            return null;
        }
    }
}
