package com.amazon.avod.servicetypes;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry point through which the generated service model classes trace their parsing and report
 * parse failures, without depending on the framework. The framework plugs in its tracing and
 * logging through {@link #initialize(ServiceTypesProxyDelegate)}; until then traces and reports
 * are dropped.
 */
public class ServiceTypesProxy {

    /**
     * The framework side of the proxy.
     */
    public interface ServiceTypesProxyDelegate {
        Object beginTrace(@Nullable String name);

        Object beginTrace(@Nullable String name, @Nullable Object arg);

        Object beginTrace(@Nullable String name, @Nullable Object arg1, @Nullable Object arg2);

        void endTrace(@Nullable Object traceToken);

        void exception(@Nonnull Throwable throwable, @Nullable String message, @Nullable Object... args);
    }

    private static final ServiceTypesProxy INSTANCE = new ServiceTypesProxy();

    public static ServiceTypesProxy getInstance() {
        return INSTANCE;
    }

    private volatile ServiceTypesProxyDelegate mDelegate;

    ServiceTypesProxy() {
    }

    public void initialize(@Nonnull final ServiceTypesProxyDelegate delegate) {
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    /**
     * @return a token to pass to {@link #endTrace(Object)}; null before initialization.
     */
    @Nullable
    public Object beginTrace(@Nullable final String name) {
        final ServiceTypesProxyDelegate delegate = mDelegate;
        return delegate == null ? null : delegate.beginTrace(name);
    }

    @Nullable
    public Object beginTrace(@Nullable final String name, @Nullable final Object arg) {
        final ServiceTypesProxyDelegate delegate = mDelegate;
        return delegate == null ? null : delegate.beginTrace(name, arg);
    }

    @Nullable
    public Object beginTrace(@Nullable final String name, @Nullable final Object arg1, @Nullable final Object arg2) {
        final ServiceTypesProxyDelegate delegate = mDelegate;
        return delegate == null ? null : delegate.beginTrace(name, arg1, arg2);
    }

    public void endTrace(@Nullable final Object traceToken) {
        final ServiceTypesProxyDelegate delegate = mDelegate;
        if (delegate != null) {
            delegate.endTrace(traceToken);
        }
    }

    public void exception(@Nonnull final Throwable throwable, @Nullable final String message, @Nullable final Object... args) {
        final ServiceTypesProxyDelegate delegate = mDelegate;
        if (delegate != null) {
            delegate.exception(throwable, message, args);
        }
    }
}
