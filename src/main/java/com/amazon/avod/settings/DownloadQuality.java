package com.amazon.avod.settings;

import javax.annotation.Nonnull;

/**
 * The quality a user picks for downloads, stored in settings as its number.
 */
public enum DownloadQuality {
    ALWAYS_ASK(0),
    DATA_SAVER(1),
    GOOD(2),
    BETTER(3),
    BEST(4);

    private final int mValue;

    DownloadQuality(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * @return the quality stored as the given number; {@link #ALWAYS_ASK} for a number that names none.
     */
    @Nonnull
    public static DownloadQuality fromInt(final int value) {
        for (final DownloadQuality quality : values()) {
            if (quality.mValue == value) {
                return quality;
            }
        }
        return ALWAYS_ASK;
    }
}
