package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods that crash (calling method should throw an exception to terminate) after
 * the first call.
 *
 * <p>Note: Methods that are made safe after initialization but still crash on the first call should
 * be annotated with this but not {@link CrashBeforeInitialization}.</p>
 *
 * @see SafeBeforeInitialization
 * @see NoOpBeforeInitialization
 * @see BlocksOnInitialization
 * @see CrashBeforeInitialization
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface CrashAfterFirstCall {
}
