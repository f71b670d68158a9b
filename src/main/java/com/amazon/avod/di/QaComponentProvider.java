package com.amazon.avod.di;

import com.amazon.bolthttp.HttpInterceptor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives out the QA component, the place where QA builds hook into the framework's objects. A
 * release build installs none of those hooks, so its component hands objects back unchanged.
 */
public final class QaComponentProvider {
    private static final QaComponentProvider INSTANCE = new QaComponentProvider();

    /**
     * Wraps the interceptor of a request, so QA builds can observe or change its attempts.
     */
    public interface HttpInterceptorWrapper {
        @Nullable
        HttpInterceptor wrap(@Nullable HttpInterceptor interceptor);
    }

    /**
     * The QA hooks the framework asks for.
     */
    public interface QaComponent {
        @Nonnull
        HttpInterceptorWrapper provideHttpInterceptorWrapper();
    }

    private static final QaComponent RELEASE_COMPONENT = () -> interceptor -> interceptor;

    @Nonnull
    public static QaComponentProvider getInstance() {
        return INSTANCE;
    }

    private QaComponentProvider() {
    }

    @Nonnull
    public QaComponent newQaComponent() {
        return RELEASE_COMPONENT;
    }
}
