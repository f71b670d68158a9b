package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Type of a discovery action: the action types that ParserConstants names.
 */
public enum ActionType implements NamedEnum {
    NAVIGATIONAL("navigational"),
    REMOVE("remove"),
    PAGINATION("pagination");

    private final String mValue;

    ActionType(@Nonnull final String value) {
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
    public static ActionType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ActionType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
