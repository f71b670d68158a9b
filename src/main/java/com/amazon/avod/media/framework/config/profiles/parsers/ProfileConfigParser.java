package com.amazon.avod.media.framework.config.profiles.parsers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The parsers for profile configuration values.
 */
public final class ProfileConfigParser {
    private ProfileConfigParser() {
    }

    /**
     * Parses "true" (case ignored) as true and anything else as false.
     */
    public static final class BooleanProfileResultParser implements ProfileResultParser<Boolean> {
        private static final BooleanProfileResultParser INSTANCE = new BooleanProfileResultParser();

        @Nonnull
        public static BooleanProfileResultParser getResultParser() {
            return INSTANCE;
        }

        private BooleanProfileResultParser() {
        }

        @Override
        public Boolean parse(@Nullable final String value) {
            return Boolean.parseBoolean(value != null ? value.trim() : null);
        }
    }
}
