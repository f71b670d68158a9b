package com.amazon.avod.playback.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for methods and constructors that block on initialization of an object.
 *
 * <p>This does not include methods that simply acquire locks such as synchronized methods.</p>
 *
 * <p>Note: Methods that are made safe but still remain blocking should be annotated with this but
 * also {@link SafeBeforeInitialization}.</p>
 *
 * @see CrashAfterFirstCall
 * @see CrashBeforeInitialization
 * @see NoOpBeforeInitialization
 * @see SafeBeforeInitialization
 */
@Deprecated
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface BlocksOnInitialization {
}
