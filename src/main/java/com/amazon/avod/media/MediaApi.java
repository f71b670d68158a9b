package com.amazon.avod.media;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the types that playback clients may use from outside the media system.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MediaApi {
}
