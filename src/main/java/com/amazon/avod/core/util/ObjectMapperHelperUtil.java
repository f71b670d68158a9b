package com.amazon.avod.core.util;

import javax.annotation.Nullable;

/**
 * Turns the nullable boxed values an object mapper leaves for absent fields into primitives: an
 * absent value becomes the type's default (false, 0).
 */
public class ObjectMapperHelperUtil {
    public boolean convertOrDefault(@Nullable final Boolean value) {
        return value != null && value;
    }

    public int convertOrDefault(@Nullable final Integer value) {
        return value != null ? value : 0;
    }
}
