package com.amazon.avod.playback.annotate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that works around a limitation, with an optional description.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CharonHack {
    /**
     * Defaults to empty, so the annotation may be applied without a description.
     */
    String value() default "";
}
