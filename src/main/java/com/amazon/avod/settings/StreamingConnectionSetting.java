package com.amazon.avod.settings;

import javax.annotation.Nonnull;

/**
 * The streaming quality a user picks, stored in settings as its number.
 */
public enum StreamingConnectionSetting {
    GOOD(1),
    BETTER(2),
    BEST(3);

    private final int mValue;

    StreamingConnectionSetting(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the setting stored as the given number; {@link #BEST} for a number that names none.
     */
    @Nonnull
    public static StreamingConnectionSetting fromInt(final int value) {
        for (final StreamingConnectionSetting setting : values()) {
            if (setting.mValue == value) {
                return setting;
            }
        }
        return BEST;
    }
}
