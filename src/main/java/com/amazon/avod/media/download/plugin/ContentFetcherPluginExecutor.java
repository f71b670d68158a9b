package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A public interface to the library containing a list of plugins to be executed.
 */
public class ContentFetcherPluginExecutor {

    /**
     * This LinkedList is not thread-safe and the worker thread reads it, so every read and write
     * synchronizes on the list itself.
     */
    final private List<ContentFetcherPluginExecutorListener> mPluginListeners = Lists.newLinkedList();
    private final List<ContentFetcherPlugin> mPlugins;
    private AtomicReference<StartPluginsRunnable> mCurrentStartPluginsRunnable = new AtomicReference<StartPluginsRunnable>();
    private AtomicReference<ExecutorService> mExecutorService = new AtomicReference<ExecutorService>();
    private Thread mClearPluginsThread;

    private final Runnable mPluginClear = new ClearPluginsRunnable();

    /**
     * Instantiate an instance of a plugin lib with a list of plugins.
     * @param plugins the plugins to run
     */
    public ContentFetcherPluginExecutor(final List<ContentFetcherPlugin> plugins) {
        // The list is kept as given, not copied. The worker thread and the clear thread both
        // iterate it later.
        mPlugins = plugins;
    }

    /**
     * Execute the given action.
     *
     * @param action the action to be performed
     * @return the next action in the chain
     */
    @Nullable
    private static ContentFetcherPluginAction performAction(@Nonnull final ContentFetcherPluginAction action) {
        // A failing action is only logged and the chain moves on to next(). An exception therefore
        // never marks a plugin as failed.
        try {
            action.call();
        } catch (final Exception e) {
            DLog.exceptionf(e, "Could not run action: %s", action);
        }
        return action.next();
    }

    private static void cleanupPlugin(@Nonnull final ContentFetcherPlugin plugin) {
        final Optional<ContentFetcherPluginAction> cleanupAction = plugin.getCleanupAction();

        // A failed cleanup is only logged, so cancellation still finishes.
        try {
            if (cleanupAction.isPresent()) {
                cleanupAction.get().call();
            }
        } catch (final Exception e) {
            DLog.exceptionf(e, "Could not run CleanupAction action: %s", cleanupAction);
        }
    }

    /**
     * Start the processing of the content handling plugins that have been added to this library.
     */
    public void start() {
        // propagate the start download to the listeners
        for (final ContentFetcherPlugin plugin : mPlugins) {
            // onDownloadStart fires for every plugin on the caller's thread before any work is
            // queued. Plugins that are already complete are included.
            synchronized (mPluginListeners) {
                for (final ContentFetcherPluginExecutorListener listener : mPluginListeners) {
                    listener.onDownloadStart(plugin);
                }
            }
        }

        // Do the work in another thread and report the results async with a listener
        final StartPluginsRunnable runnable = new StartPluginsRunnable();
        // Only the latest start() may proceed. The older runnable stops at its next check, either
        // between plugins or between actions.
        final StartPluginsRunnable previousRunnable = mCurrentStartPluginsRunnable.getAndSet(runnable);
        if (previousRunnable != null) {
            previousRunnable.cancel();
        }

        // Setup the executor with a low pool size to make sure things are sequenced correctly
        final ExecutorService executorService =
                ExecutorBuilder.newBuilderFor(this, "PluginStart")
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
                        .build();
        // The worker has a single thread, so plugins run one at a time in list order. Replacing
        // the executor lets an older start() finish only its current action before it sees its
        // cancel flag.
        final ExecutorService previousExecutor = mExecutorService.getAndSet(executorService);
        if (previousExecutor != null) {
            previousExecutor.shutdown();
        }

        try {
            executorService.submit(runnable);
        } finally {
            // shutdown() still lets the submitted task run. It then frees the thread, so each
            // start() leaves no idle executor behind.
            executorService.shutdown();
        }
    }

    /**
     * Clears any temporary data used by the plugins, meaning that it will
     * not be possible to resume running them using the same context.
     */
    public void clear() {
        // Running work is cancelled first. The clear then takes each plugin's lock, so it waits
        // until any chain in progress has released that plugin.
        cancel();

        // Each call starts a new thread, and the field only keeps the most recent one.
        mClearPluginsThread =
                new ProfiledThread(
                        mPluginClear,
                        String.format("%s:%s", this.getClass().getSimpleName(), "Clear"));
        mClearPluginsThread.start();
    }

    /**
     * Cancel the execution of plugins started with the <code> start() </code> method. Note that the plugin may be in the middle of a transaction.
     */
    public void cancel() {
        final StartPluginsRunnable previousRunnable = mCurrentStartPluginsRunnable.getAndSet(null);
        if (previousRunnable != null) {
            previousRunnable.cancel();
        }
    }

    /**
     * Add a listener to be notified of changes to the content handling plugin state.
     *
     * @param listener the listener to add
     */
    public void addPluginListener(final ContentFetcherPluginExecutorListener listener) {
        // Null listeners are ignored, and duplicates are skipped below, so each listener is
        // notified at most once per event.
        if (listener == null) {
            return;
        }
        synchronized (mPluginListeners) {
            if (!mPluginListeners.contains(listener)) {
                mPluginListeners.add(listener);
            }
        }
    }

    /**
     * Remove a listener to be notified of changes to the content handling plugin state.
     *
     * @param listener the listener to remove
     */
    public void removePluginListener(final ContentFetcherPluginExecutorListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (mPluginListeners) {
            mPluginListeners.remove(listener);
        }
    }

    private class StartPluginsRunnable implements Runnable {
        private volatile boolean mIsCanceled = false;

        @Override
        public void run() {
            // If cancel() came before the executor picked up this task, no plugin is touched.
            if (!mIsCanceled) {
                startPlugins(mPlugins, mPluginListeners);
            }
        }

        public void cancel() {
            mIsCanceled = true;
        }

        private void startPlugins(final List<ContentFetcherPlugin> plugins, final List<ContentFetcherPluginExecutorListener> pluginListeners) {
            for (final ContentFetcherPlugin plugin : plugins) {
                if (mIsCanceled) {
                    return;
                }
                final Optional<TimeSpan> duration = processPlugin(plugin);
                if (duration.isPresent()) {
                    notifyListeners(pluginListeners, plugin, duration.get());
                }
            }
        }

        private Optional<TimeSpan> processPlugin(@Nonnull final ContentFetcherPlugin plugin) {
            // The lock is held for the whole action chain, which keeps ClearPluginsRunnable from
            // clearing a plugin mid-run.
            synchronized (plugin.getLock()) {
                // A plugin that is already complete still notifies listeners, with zero elapsed
                // time.
                if (plugin.isComplete()) {
                    return Optional.of(TimeSpan.ZERO);
                }

                final Stopwatch stopWatch = Stopwatch.createStarted(Tickers.androidTicker());
                final boolean isSuccess = performActionChain(plugin.getFirstAction(), plugin);

                // A cancelled chain returns absent, so listeners get no onDownloadComplete for it.
                return isSuccess ? Optional.of(new TimeSpan(stopWatch.stop())) : Optional.<TimeSpan> absent();
            }
        }

        private boolean performActionChain(@Nullable final ContentFetcherPluginAction action, @Nonnull final ContentFetcherPlugin plugin) {
            ContentFetcherPluginAction currentAction = action;
            while ((currentAction != null) && !mIsCanceled) {
                currentAction = performAction(currentAction);
            }

            // Cleanup runs only when cancellation interrupted the chain with actions still left. A
            // cancel that lands after the last action counts as success.
            if (mIsCanceled && (currentAction != null)) {
                cleanupPlugin(plugin);
            }

            // Don't treat a cancelled current action as a successful completion
            return (currentAction == null);
        }

        private void notifyListeners(final List<ContentFetcherPluginExecutorListener> pluginListeners,
                @Nonnull final ContentFetcherPlugin plugin,
                @Nonnull final TimeSpan elapsedTime) {
            synchronized (pluginListeners) {
                for (final ContentFetcherPluginExecutorListener listener : pluginListeners) {
                    listener.onDownloadComplete(plugin, elapsedTime);
                }
            }
        }
    }

    private class ClearPluginsRunnable implements Runnable {
        @Override
        public void run() {
            for (final ContentFetcherPlugin plugin : mPlugins) {
                synchronized (plugin.getLock()) {
                    plugin.clear();
                }
            }
        }
    }
}
