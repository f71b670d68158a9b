package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a cached discovery response may be served once it is stale.
 */
public enum UpdatePolicyType implements NamedEnum {
    NEVER_STALE("NEVER_STALE"),
    STALE_IF_ERROR("STALE_IF_ERROR"),
    STALE_WHILE_REFRESH("STALE_WHILE_REFRESH");

    private final String mValue;

    UpdatePolicyType(@Nonnull final String value) {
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
    public static UpdatePolicyType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final UpdatePolicyType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
