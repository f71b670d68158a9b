package com.amazon.avod.clickstream;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.logger.ClickstreamProfiler;
import com.amazon.avod.clickstream.logger.event.ClickstreamBatchedEventConfig;
import com.amazon.avod.clickstream.logger.event.ClickstreamBatchedEventFactory;
import com.amazon.avod.clickstream.logger.event.ClickstreamEventFactory;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoSource;
import com.amazon.avod.clickstream.ui.ClickstreamDataUIBuilder;
import com.amazon.avod.clickstream.ui.ClickstreamUILogger;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.MemoizingEventModelFactory;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default pathway for Atv Clickstream events.
 */
public class Clickstream {

    /**
     * Started with a 30-second bound in initialize() and completed at its end. flushEventsAsync
     * checks it, and waitOnInitializationUninterruptibly blocks on it.
     */
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private final ClickstreamUILogger mDefaultUiLogger;
    private final Supplier<BatchedEventConfig> mBatchConfig;

    /**
     * Held atomically so resetLogger can swap the logger while other threads read it. It is never
     * null, because resetLogger swaps a null argument for the default.
     */
    private final AtomicReference<ClickstreamUILogger> mUiLogger;

    /**
     * Get a singleton instance.
     */
    public static Clickstream getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the singleton with a fresh, uninitialized instance whose latch has not been
     * started. Objects that already captured the old instance or its logger keep using it, such as
     * ClickstreamApplicationMonitor and existing click wrappers.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new Clickstream();
    }

    Clickstream(@Nonnull final ClickstreamUILogger uiLogger,
                       @Nonnull final Supplier<BatchedEventConfig> batchConfig) {
        mDefaultUiLogger = Preconditions.checkNotNull(uiLogger, "uiLogger");
        mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
        mUiLogger = new AtomicReference<>(mDefaultUiLogger);
    }

    private Clickstream() {
        // The batch config is memoized, so ClickstreamConfig is only read on the first get(), and
        // every later caller shares that one object.
        this(new ClickstreamUILogger(),
                Suppliers.memoize(() -> new ClickstreamBatchedEventConfig(
                        ClickstreamConfig.getInstance())));
    }

    public void initialize(final Context context) {
        // Start the latch before registering anything, so that waiters block until the event types
        // and the logger below are in place.
        mInitLatch.start(30L, TimeUnit.SECONDS);
        // The factory lambdas defer mBatchConfig.get() until the factory is first needed.
        EventManager.getInstance().registerEventType(EventType.CLSM,
                new MemoizingEventModelFactory(() -> new ClickstreamEventFactory(mBatchConfig.get())));

        EventManager.getInstance().registerEventType(EventType.CLSM_BATCH,
                new MemoizingEventModelFactory(() ->
                        new ClickstreamBatchedEventFactory(mBatchConfig.get())));

        // Initialize current logger
        mUiLogger.get().initialize(context);

        // Completed last, so initialization only counts as done once the registrations and the
        // logger setup above have finished.
        mInitLatch.complete();
    }

    /**
     * Waits, without being interruptible, for initialization to complete.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * @return ClickstreamUILogger associated with the singleton of Clickstream
     */
    @Nonnull
    public ClickstreamUILogger getLogger() {
        return mUiLogger.get();
    }

    /**
     * Removes currently set {@link ClickstreamUILogger} from Clickstream and replaces it with the
     * entered {@link ClickstreamUILogger}.
     *
     * If {@code null} is entered, we revert back to default logger, {@link ClickstreamUILogger}.
     *
     * @param logger Custom {@link ClickstreamUILogger} to use
     */
    public void resetLogger(@Nullable final ClickstreamUILogger logger) {
        // A null argument restores the default logger created at construction.
        mUiLogger.set(logger == null ? mDefaultUiLogger : logger);
    }

    /**
     * @return The batch behavior parameters used by batched clickstream events.
     */
    @Nonnull
    public BatchedEventConfig getBatchConfig() {
        return mBatchConfig.get();
    }

    /**
     * Triggers sending of any clickstream events currently held in the buffer. Returns immediately
     * and enables caller to be notified on completion.
     * @param callback an optional callback on completion
     */
    public void flushEventsAsync(@Nullable final Runnable callback) {
        // Flushing requires initialize() to have run, because the clickstream event types are
        // registered there.
        mInitLatch.checkInitialized();
        EventManager.getInstance().flush(mBatchConfig.get(), callback);
    }

    /**
     * Triggers a flush of any queued profiler data.
     */
    public void flushProfiler() {
        ClickstreamProfiler.getInstance().flush();
    }

    /**
     * Not for use for new code if avoidable.
     *
     * Wraps an {@link android.view.View.OnClickListener} to make it {@code Clickstream}-aware.
     *
     * @param originalListener the listener to wrap
     * @return a {@code Clickstream}-aware wrapper around {@code originalListener}
     */
    @Deprecated
    public static View.OnClickListener newOnClickListener(final View.OnClickListener originalListener) {
        // The wrapper binds to the logger that is current when it is created (see the one-argument
        // constructor). Calling resetLogger afterwards does not change this wrapper.
        return new ClickstreamAwareViewClickListener(originalListener);
    }

    public static ClickstreamDataUIBuilder newEvent() {
        // Reads the current singleton and its current logger on every call.
        return getInstance().getLogger().newEvent();
    }

    /**
     * Clickstream state reporting and bookkeeping for clicks.
     *
     * This serves to decouple the reporting and bookkeeping behavior of clickstream from
     * the UI widget logic of {@link ClickstreamAwareViewClickListener}.
     */
    static class ClickstreamReporter {
        // Click handlers may call through several nested listeners on the same thread. The
        // ThreadLocal counter tracks the nesting depth, and the ThreadLocal flag marks that a
        // previous handler has already reported so subsequent handlers shouldn't report.
        private static final ThreadLocal<Integer> mRefCounter = new ThreadLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                return 0;
            }
        };

        private static final ThreadLocal<Boolean> mReportSuccess = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };

        private final ClickstreamUILogger mClickstreamUILogger;

        ClickstreamReporter(final ClickstreamUILogger clickstreamUILogger) {
            mClickstreamUILogger = clickstreamUILogger;
        }

        /**
         * Reports the click if the view has a refMarker and nothing has been reported yet
         * for the current click on this thread.
         *
         * @param clickedView the View for which to report clickstream
         */
        private void reportIfNecessary(final View clickedView) {
            DLog.devf("Before: refCounter=%d, reportSuccess=%b", mRefCounter.get(), mReportSuccess.get());

            // Incremented before any early return. This keeps every call balanced by the decrement
            // in afterClickCleanup, which onClick always runs in its finally block.
            mRefCounter.set(mRefCounter.get() + 1);
            if (mReportSuccess.get()) {
                // Already reported the view; wait for afterClickCleanup() to reset state.
                return;
            }
            //Get the refMarker from this clickedView and return if null.
            final String refMarker = RefMarkerUtils.getRefMarker(clickedView);

            // With no refMarker, the success flag stays false, so a nested listener later in the
            // same click can still report.
            if (Strings.isNullOrEmpty(refMarker)) {
                DLog.devf("Not reporting the click stream as the refMarker is not present");
                return;
            }

            // Don't assume a non-null Context.
            Context currentContext = clickedView.getContext();
            // Only unwrap if necessary.
            while (currentContext instanceof ContextWrapper &&
                    !PageInfoSource.class.isInstance(currentContext)) {
                currentContext = ((ContextWrapper) currentContext).getBaseContext();
            }

            final PageInfoSource pageInfoSource =
                    CastUtils.castTo(currentContext, PageInfoSource.class);
            // Throws IllegalArgumentException from inside onClick, before the original listener
            // runs. The counter still unwinds through onClick's finally block.
            Preconditions.checkArgument(pageInfoSource != null,
                    "Bad argument - context was null or doesn't wrap a PageInfoSource instance.");
            final PageInfo pageInfo = pageInfoSource.getPageInfo();

            final PageAction pageAction = RefMarkerUtils.getPageAction(clickedView);
            DLog.devf("Reporting clickstream for clickedView = %s for action = %s", clickedView,
                    pageAction.getReportableString());

            mClickstreamUILogger.newEvent()
                    .withRefMarker(refMarker)
                    .withPageInfo(pageInfo)
                    .withPageAction(pageAction)
                    .withHitType(extractDefaultHitType(pageAction))
                    .report();

            // Set only after report() returns, so a report that throws leaves later handlers free
            // to try.
            mReportSuccess.set(true);
        }

        private void afterClickCleanup() {
            // A negative depth means a cleanup ran without a matching reportIfNecessary on this
            // thread.
            mRefCounter.set(mRefCounter.get() - 1);
            Preconditions.checkState(mRefCounter.get() >= 0,
                    "RefCounter mismatch - should never be negative. Value = ", mRefCounter.get());
            // Depth 0 means the outermost handler has finished. Clearing the flag here lets the
            // next click report again.
            if (mRefCounter.get() == 0) {
                // Reset all state when we reach the end of the original call to the top-level click
                // handler.
                if (!mReportSuccess.get()) {
                    DLog.devf("Unable to report - most likely missing refMarker");
                }

                mReportSuccess.set(false);
            }
            DLog.devf("After:  refCounter=%d, reportSuccess=%b", mRefCounter.get(), mReportSuccess.get());
        }

        /**
         * Given a pageAction, get the correct HitType.
         *
         * @param pageAction PageAction value (used in the event system).
         * @return The corresponding HitType.
         */
        @Deprecated
        private static HitType extractDefaultHitType(final PageAction pageAction) {
            // We don't have a 1-1 mapping for PageAction to HitType; clicks map to PAGE_TOUCH.
            if (PageAction.CLICK.equals(pageAction)) {
                // equals compares the class and the reportable string, so any plain PageAction
                // built with "Click" maps here, not just the CLICK constant.
                return HitType.PAGE_TOUCH;
            }

            // Track any other uses and fall back to PAGE_HIT.
            DLog.devf("HitType not defined for action [%s]; falling back to safe default", pageAction);
            return HitType.PAGE_HIT;
        }

    }

    /**
     * Wraps {@link android.view.View.OnClickListener} instances to make them {@code Clickstream}-aware.
     * The wrapper reports the click before delegating to the original listener and cleans up the
     * reporting state afterwards.
     *
     * @see ClickstreamReporter
     */
    static class ClickstreamAwareViewClickListener implements View.OnClickListener {
        private final ClickstreamReporter mReporter;
        private final View.OnClickListener mOriginalClickListener;

        ClickstreamAwareViewClickListener(final View.OnClickListener originalClickListener) {
            this(new ClickstreamReporter(Clickstream.getInstance().getLogger()), originalClickListener);
        }

        ClickstreamAwareViewClickListener(final ClickstreamReporter reporter,
                                                 final View.OnClickListener originalClickListener) {
            mReporter = reporter;
            mOriginalClickListener = originalClickListener;
        }

        @Override
        public void onClick(final View view) {
            // The finally block keeps the per-thread depth balanced even when reporting or the
            // wrapped listener throws.
            try {
                mReporter.reportIfNecessary(view);

                mOriginalClickListener.onClick(view);
            } finally {
                mReporter.afterClickCleanup();
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Volatile so that an instance installed by resetInstance is seen by all threads. The
         * holder class creates the first instance on the first getInstance().
         */
        private static volatile Clickstream sInstance = new Clickstream();
    }
}
