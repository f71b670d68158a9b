package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods that do nothing (no-op) before initialization of an object.
 *
 * <p>Note: Methods that are made safe but always no-op should be annotated with this and
 * {@link SafeBeforeInitialization}.</p>
 *
 * <p>Note: Methods that are no-op after calling a no-op method should be annotated with this and
 * {@link SafeBeforeInitialization}.</p>
 *
 * @see CrashAfterFirstCall
 * @see CrashBeforeInitialization
 * @see SafeBeforeInitialization
 * @see BlocksOnInitialization
 * @see RequiresInitialization
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface NoOpBeforeInitialization {
}
