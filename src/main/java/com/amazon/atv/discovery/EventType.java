package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An event after which a cached discovery response is refreshed.
 */
public enum EventType implements NamedEnum {
    WATCHLIST("WATCHLIST"),
    SUBSCRIPTION("SUBSCRIPTION"),
    OWNERSHIP("OWNERSHIP"),
    DOWNLOAD("DOWNLOAD"),
    PLAYBACK("PLAYBACK"),
    LISTREMOVE("LISTREMOVE"),
    PREFERREDLANGUAGECHANGE("PREFERREDLANGUAGECHANGE"),
    MARKETPLACE("MARKETPLACE"),
    RECORDTERRITORY("RECORDTERRITORY"),
    CURRENTTERRITORY("CURRENTTERRITORY"),
    PARENTALCONTROL("PARENTALCONTROL");

    private final String mValue;

    EventType(@Nonnull final String value) {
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
    public static EventType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final EventType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
