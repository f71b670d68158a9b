package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for classes that require initialization or else operations will crash.
 *
 * @see NoOpBeforeInitialization
 * @see SafeBeforeInitialization
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface RequiresInitialization {
}
