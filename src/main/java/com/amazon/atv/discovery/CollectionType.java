/*
 * Maps each collection type to the exact string used for it in JSON, and back again: getValue
 * gives the string and forValue finds the constant for a string.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Type of a discovery collection: the collection types that ParserConstants names.
 */
public enum CollectionType implements NamedEnum {
    GRID("grid"),
    GRID_PREVIEW("gridPreview"),
    VERTICAL_LIST("verticalList"),
    CAROUSEL("carousel"),
    HERO_CAROUSEL("heroCarousel"),
    SEEDED_CAROUSEL("seededCarousel"),
    SEEDED_GRID_PREVIEW("seededGridPreview"),
    FACETED_CAROUSEL("facetedCarousel"),
    VERTICAL_GROUP("verticalGroup"),
    CONTINUOUS_PLAYBACK_QUEUE("continuousPlaybackQueue"),
    SELECTABLE_TEXT_LINKS("selectableTextLinks"),
    TILE("tile");

    private final String mValue;

    CollectionType(@Nonnull final String value) {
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
    public static CollectionType forValue(@Nonnull final String value) {
        // Guava's checkNotNull throws NullPointerException for a null argument, so null fails here
        // instead of simply matching nothing.
        Preconditions.checkNotNull(value, "value");
        // A linear scan using case-sensitive equals: "heroCarousel" gives HERO_CAROUSEL, while
        // "HeroCarousel" matches no constant and returns null.
        for (final CollectionType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
