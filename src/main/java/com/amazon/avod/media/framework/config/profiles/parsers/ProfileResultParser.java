package com.amazon.avod.media.framework.config.profiles.parsers;

import javax.annotation.Nullable;

/**
 * Turns a profile configuration value (the text after "profile:") into its typed value.
 *
 * @param <T> the parsed type
 */
public interface ProfileResultParser<T> {
    T parse(@Nullable String value);
}
