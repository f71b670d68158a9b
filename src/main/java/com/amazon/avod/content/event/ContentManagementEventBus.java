package com.amazon.avod.content.event;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The event bus of a content session: handlers registered on it receive, through their
 * {@link Subscribe} methods, the events posted to it, on the posting thread. Another bus may be
 * registered as a handler, and then receives every event posted here. After {@link #shutdown()}
 * posts are dropped and all handlers are unregistered.
 */
public class ContentManagementEventBus implements EventDispatcher {
    private final EventBus mEventBus = new EventBus("ContentManagementEventBus");
    private final Set<Object> mHandlers = new LinkedHashSet<>();
    private boolean mIsShutdown;

    public void postEvent(@Nonnull final Object event) {
        Preconditions.checkNotNull(event, "event");
        synchronized (mHandlers) {
            if (mIsShutdown) {
                DLog.warnf("Dropping %s posted after shutdown", event.getClass().getSimpleName());
                return;
            }
        }
        mEventBus.post(event);
    }

    public void registerEventBusHandler(@Nonnull final Object handler) {
        Preconditions.checkNotNull(handler, "handler");
        // Registered under the lock, so an unregister that runs at the same time never finds the
        // handler in the set but not yet on the bus.
        synchronized (mHandlers) {
            if (mIsShutdown || !mHandlers.add(handler)) {
                return;
            }
            mEventBus.register(handler);
        }
    }

    public void unregisterEventBusHandler(@Nonnull final Object handler) {
        Preconditions.checkNotNull(handler, "handler");
        synchronized (mHandlers) {
            if (!mHandlers.remove(handler)) {
                return;
            }
            mEventBus.unregister(handler);
        }
    }

    public void shutdown() {
        final Set<Object> handlers;
        synchronized (mHandlers) {
            mIsShutdown = true;
            handlers = new LinkedHashSet<>(mHandlers);
            mHandlers.clear();
        }
        for (final Object handler : handlers) {
            mEventBus.unregister(handler);
        }
    }

    /**
     * Lets this bus be registered as a handler of another bus: every event posted there is posted
     * here too.
     */
    @Subscribe
    public void onForwardedEvent(@Nonnull final Object event) {
        postEvent(event);
    }
}
