/*
 * Lists the apps that can own a download, each paired with the exact string used for it in JSON,
 * and maps such a string back to its constant.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The application that owns a download.
 */
public enum OwnerApplicationType implements NamedEnum {
    DEFAULT_ANDROID("DEFAULT_ANDROID"),
    KFT_ANDROID("KFT_ANDROID"),
    PVVR_ANDROID("PVVR_ANDROID"),
    READY_NOW_ANDROID("READY_NOW_ANDROID"),
    UNKNOWN_ANDROID("UNKNOWN_ANDROID");

    private final String mValue;

    OwnerApplicationType(@Nonnull final String value) {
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
    public static OwnerApplicationType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        // Scans every constant in declaration order using exact, case-sensitive matching:
        // "PVVR_ANDROID" returns PVVR_ANDROID, while "pvvr_android" or an unknown name returns
        // null. A null argument throws NullPointerException at the check above.
        for (final OwnerApplicationType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
