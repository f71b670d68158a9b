package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Format of an ad cuepoint manifest.
 */
public enum ManifestFormat implements NamedEnum {
    VMAP_VAST("VMAP_VAST");

    private final String mValue;

    ManifestFormat(@Nonnull final String value) {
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
    public static ManifestFormat forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ManifestFormat constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
