package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reaches methods and fields that the compile-time SDK does not offer (hidden, private, or newer
 * than some platform versions) through reflection.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Makes {@link MethodWrapper}s of one method for given instances. The method is looked up once.
     *
     * @param <T> the method's return type ({@link Void} for void methods)
     */
    public static class MethodWrapperFactory<T> {
        private final boolean mIsUnavailable;
        private final Class<?> mClass;
        private final String mMethodName;
        private final Class<?>[] mParameterTypes;
        private Method mMethod;
        private boolean mIsLookedUp;

        /**
         * @param isUnavailable true where the platform lacks the method: the wrappers then do nothing
         * @param clazz the class declaring the method
         * @param methodName the method's name
         * @param parameterTypes the method's parameter types
         */
        public MethodWrapperFactory(final boolean isUnavailable, @Nonnull final Class<?> clazz,
                @Nonnull final String methodName, @Nonnull final Class<?>... parameterTypes) {
            mIsUnavailable = isUnavailable;
            mClass = Preconditions.checkNotNull(clazz, "clazz");
            mMethodName = Preconditions.checkNotNull(methodName, "methodName");
            mParameterTypes = Preconditions.checkNotNull(parameterTypes, "parameterTypes");
        }

        /**
         * @return a wrapper calling the method on {@code instance} (null for a static method).
         */
        @Nonnull
        public MethodWrapper<T> createForInstance(@Nullable final Object instance) {
            return new MethodWrapper<>(mIsUnavailable ? null : getMethod(), instance);
        }

        @Nullable
        private synchronized Method getMethod() {
            if (!mIsLookedUp) {
                mIsLookedUp = true;
                try {
                    mMethod = mClass.getDeclaredMethod(mMethodName, mParameterTypes);
                    mMethod.setAccessible(true);
                } catch (final NoSuchMethodException | RuntimeException e) {
                    DLog.warnf("ReflectionUtils: no method %s.%s%s: %s", mClass.getName(), mMethodName,
                            Arrays.toString(mParameterTypes), e);
                    mMethod = null;
                }
            }
            return mMethod;
        }
    }

    /**
     * Calls one method on one instance.
     *
     * @param <T> the method's return type ({@link Void} for void methods)
     */
    public static class MethodWrapper<T> {
        private final Method mMethod;
        private final Object mInstance;

        MethodWrapper(@Nullable final Method method, @Nullable final Object instance) {
            mMethod = method;
            mInstance = instance;
        }

        /**
         * Calls the method. An exception thrown by the method is rethrown unchecked.
         *
         * @return the method's result; null when the method is not available or can't be called.
         */
        @Nullable
        @SuppressWarnings("unchecked")
        public T call(@Nullable final Object... args) {
            if (mMethod == null) {
                return null;
            }
            try {
                return (T) mMethod.invoke(mInstance, args);
            } catch (final IllegalAccessException | IllegalArgumentException e) {
                DLog.warnf("ReflectionUtils: could not call %s: %s", mMethod.getName(), e);
                return null;
            } catch (final InvocationTargetException e) {
                final Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }

    /**
     * Reads and writes one field of one instance (null for a static field). The field is looked up
     * on first use. A field that can't be found or reached throws {@link IllegalStateException}
     * on use, unless the wrapper is optional: then reads give null and writes do nothing.
     *
     * @param <T> the field's type
     */
    public static class FieldWrapper<T> {
        private final Class<?> mClass;
        private final Object mInstance;
        private final String mFieldName;
        private final boolean mIsOptional;
        private Field mField;
        private RuntimeException mLookupFailure;

        public FieldWrapper(@Nonnull final Class<?> clazz, @Nullable final Object instance, @Nonnull final String fieldName) {
            this(clazz, instance, fieldName, false);
        }

        /**
         * @param isOptional true if a missing or unreachable field is no error
         */
        public FieldWrapper(@Nonnull final Class<?> clazz, @Nullable final Object instance, @Nonnull final String fieldName,
                final boolean isOptional) {
            mClass = Preconditions.checkNotNull(clazz, "clazz");
            mInstance = instance;
            mFieldName = Preconditions.checkNotNull(fieldName, "fieldName");
            mIsOptional = isOptional;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public T get() {
            final Field field = getField();
            if (field == null) {
                return null;
            }
            try {
                return (T) field.get(mInstance);
            } catch (final IllegalAccessException | RuntimeException e) {
                return fail(e);
            }
        }

        public void set(@Nullable final T value) {
            final Field field = getField();
            if (field == null) {
                return;
            }
            try {
                field.set(mInstance, value);
            } catch (final IllegalAccessException | RuntimeException e) {
                fail(e);
            }
        }

        @Nullable
        private synchronized Field getField() {
            if (mField == null && mLookupFailure == null) {
                try {
                    final Field field = mClass.getDeclaredField(mFieldName);
                    field.setAccessible(true);
                    mField = field;
                } catch (final NoSuchFieldException | RuntimeException e) {
                    mLookupFailure = new IllegalStateException(
                            String.format("No reachable field %s.%s", mClass.getName(), mFieldName), e);
                }
            }
            if (mField == null) {
                if (mIsOptional) {
                    DLog.warnf("ReflectionUtils: %s", mLookupFailure.getMessage());
                    return null;
                }
                throw mLookupFailure;
            }
            return mField;
        }

        @Nullable
        private T fail(@Nonnull final Exception e) {
            final IllegalStateException failure = new IllegalStateException(
                    String.format("Could not reach field %s.%s", mClass.getName(), mFieldName), e);
            if (mIsOptional) {
                DLog.warnf("ReflectionUtils: %s", failure);
                return null;
            }
            throw failure;
        }
    }
}
