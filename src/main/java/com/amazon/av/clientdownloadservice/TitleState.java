package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * State of a downloaded title's playability, as reported to the download service.
 */
public enum TitleState implements NamedEnum {
    DISABLED("DISABLED"),
    INVALID_LICENSE("INVALID_LICENSE"),
    PLAYED_SINCE_LAST_REFRESH("PLAYED_SINCE_LAST_REFRESH"),
    READY_TO_PLAY("READY_TO_PLAY");

    private final String mValue;

    TitleState(@Nonnull final String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * @return the constant whose value is {@code value}, or null when there is none.
     */
    @Nullable
    public static TitleState forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final TitleState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
