package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods that crash (calling method should throw an exception to terminate)
 * before initialization is complete.
 *
 * <p>Note: Methods that are made safe but still crash before initialization should be annotated
 * with this but not {@link SafeBeforeInitialization}.</p>
 *
 * @see SafeBeforeInitialization
 * @see NoOpBeforeInitialization
 * @see BlocksOnInitialization
 * @see CrashAfterFirstCall
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface CrashBeforeInitialization {
}
