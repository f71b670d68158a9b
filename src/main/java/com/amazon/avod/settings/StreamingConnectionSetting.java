package com.amazon.avod.settings;

import com.amazon.avod.media.MediaQuality;

import javax.annotation.Nonnull;

/**
 * The streaming quality a user picks, stored in settings as its number.
 */
public enum StreamingConnectionSetting {
    GOOD(1, MediaQuality.LOW),
    BETTER(2, MediaQuality.MEDIUM),
    BEST(3, MediaQuality.HIGH);

    private final int mValue;
    private final MediaQuality mMediaQuality;

    StreamingConnectionSetting(final int value, @Nonnull final MediaQuality mediaQuality) {
        mValue = value;
        mMediaQuality = mediaQuality;
    }

    /**
     * @return the media quality of this setting (Good, Better and Best are the qualities of the same names).
     */
    @Nonnull
    public MediaQuality getMediaQuality() {
        return mMediaQuality;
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
