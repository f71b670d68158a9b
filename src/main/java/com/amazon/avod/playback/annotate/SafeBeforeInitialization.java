package com.amazon.avod.playback.annotate;

/**
 * Annotation for methods that are safe to use before initialization of an object.
 *
 * <p>Note: This should not be used for methods that are non-blocking during but blocking after
 * initialization. These should be annotated with {@link BlocksOnInitialization}.</p>
 *
 * <p>Note: Methods that are made safe but still remain blocking should be annotated with this but
 * also {@link BlocksOnInitialization}.</p>
 *
 * <p>Note: Methods that are made safe but still crash before initialization should be annotated
 * with this but not {@link CrashBeforeInitialization}.</p>
 *
 * <p>Note: Methods that are made safe but still crash on the first call should be annotated with
 * this but not {@link CrashAfterFirstCall}.</p>
 *
 * <p>Note: Methods that are made safe but always no-op should be annotated with this and
 * {@link NoOpBeforeInitialization}.</p>
 *
 * <p>Note: Methods that are no-op after calling a no-op method should be annotated with this and
 * {@link NoOpBeforeInitialization}.</p>
 *
 * @see CrashAfterFirstCall
 * @see CrashBeforeInitialization
 * @see NoOpBeforeInitialization
 * @see BlocksOnInitialization
 * @see RequiresInitialization
 */
public @interface SafeBeforeInitialization {
}
