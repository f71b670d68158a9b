package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * State of a title's download on the device, as reported to the download service.
 */
public enum DownloadState implements NamedEnum {
    COMPLETE("COMPLETE"),
    INCOMPLETE("INCOMPLETE");

    private final String mValue;

    DownloadState(@Nonnull final String value) {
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
    public static DownloadState forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final DownloadState constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
