package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.ActivityLifecycleListener;
import amazon.android.di.events.OnActivityResult;
import amazon.android.di.events.OnCreate;
import amazon.android.di.events.OnDestroy;
import amazon.android.di.events.OnNewIntent;
import amazon.android.di.events.OnPause;
import amazon.android.di.events.OnPostCreate;
import amazon.android.di.events.OnRestart;
import amazon.android.di.events.OnRestoreInstanceState;
import amazon.android.di.events.OnResume;
import amazon.android.di.events.OnSaveInstanceState;
import amazon.android.di.events.OnStart;
import amazon.android.di.events.OnStop;
import amazon.android.di.feature.LifecycleGlobalTracking;
import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;
import amazon.android.di.internal.AsyncThreadSynchronizationHelper;
import amazon.android.di.internal.DependencyInjectingInitializer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;

import com.amazon.avod.activity.id.ActivityId;
import com.amazon.avod.activity.id.UniqueIdActivity;
import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.LayoutInflaterFactoryHelper;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * An Activity which runs dependency injection asynchronously.
 *
 * Lifecycle events are dispatched to the registered before-inject listeners right away and are
 * queued so that the corresponding {@code ...AfterInject} methods run once injection is complete.
 * Developers should override {@link #onCreateAfterInject(Bundle)} and the other associated
 * methods to handle lifecycle events after injection is complete.
 *
 * See {@link AsyncThreadSynchronizationHelper} for information on queuing of lifecycle events.
 */
public abstract class AsyncDependencyInjectingActivity
        extends AppCompatActivity
        implements AsyncDependencyInjectingActivityLifecycle, ResourceScope, UniqueIdActivity {


    /**
     * This helper synchronizes background thread initialization tasks and main thread
     * Activity lifecycle tasks.
     */
    @Nonnull
    private final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingActivity> mInjectionQueue;

    /** Resource tracker which will shutdown when the activity is destroyed. */
    ResourceScopeTracker mResourceTracker;

    /**
     * Shared watchdog, told about each activity creation from onCreate. The test constructor lets
     * a different instance be supplied.
     */
    @Nonnull
    private final Watchdog mWatchdog;

    /** The name of this Activity's class, which is used to label profiling events */
    private final String mComponentName = this.getClass().getSimpleName();

    /**
     * Reflective access to the cached theme of {@link ContextThemeWrapper}.
     */
    private final ReflectionUtils.FieldWrapper<Resources.Theme> mThemeFieldWrapper =
            new ReflectionUtils.FieldWrapper<>(ContextThemeWrapper.class, this, "mTheme");

    /** Facilitates the injection process. */
    private final DependencyInjectingInitializer mDependencyInjectingInitializer;

    /**
     * Delivers each lifecycle event synchronously on the main thread to the before-inject
     * listeners. This happens before the matching event is queued for its after-inject method.
     */
    private final ActivityLifecycleDispatcher mLifecycleDispatcher;

    /**
     * Set only by recreate() and never cleared in this class. Once true, it stays true for this
     * instance.
     */
    private boolean mIsRecreating;

    /**
     * Identifies activity instance across orientation changes for the purpose of tracking metrics
     * and investigating dropped orientation/config changes.
     */
    private ActivityId mActivityId;

    /**
     * Default constructor. Injection itself is started from {@link #onCreate(Bundle)}.
     */
    public AsyncDependencyInjectingActivity() {
        // NOTE: No heavy constructors should be called in this Activity's constructor
        // because it will create extra overhead on the main thread when instantiated.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIActivity:Constructor");
        // Only cheap lookups and allocations happen here; injection itself starts in onCreate.
        mWatchdog = Watchdog.getInstance();
        mDependencyInjectingInitializer = DependencyInjectingInitializer.forComponent(this);
        mInjectionQueue = new AsyncThreadSynchronizationHelper<AsyncDependencyInjectingActivity>();
        mLifecycleDispatcher = new ActivityLifecycleDispatcher();
        Profiler.endTrace(traceKey);
    }

    /**
     * Constructor used only for unit testing. Please use the default constructor for actual code.
     */
    @VisibleForTesting
    AsyncDependencyInjectingActivity(@Nonnull final Watchdog watchdog,
                                     @Nonnull final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingActivity> queue,
                                     @Nonnull final DependencyInjectingInitializer initializer,
                                     @Nonnull final ActivityLifecycleDispatcher dispatcher) {
        // Field initializers still run for this constructor, so mComponentName and
        // mThemeFieldWrapper are set exactly as with the default one.
        mWatchdog = watchdog;
        mInjectionQueue = queue;
        mDependencyInjectingInitializer = initializer;
        mLifecycleDispatcher = dispatcher;
    }

    /**
     * Custom code before injection should be added here as lifecycle listeners.
     */
    public void registerBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        // Listeners registered here get every event the dispatcher forwards from now on. This
        // includes events that arrive before injection is complete.
        mLifecycleDispatcher.register(listener);
    }

    /**
     * Removes an {@link ActivityLifecycleListener} from events that occur prior to injection.
     */
    public void unregisterBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        mLifecycleDispatcher.unregister(listener);
    }

    @Override
    @CallSuper
    protected void attachBaseContext(final Context newBase) {
        // Must come first: super.getAssets() and super.getResources() below need the base context
        // to be attached.
        super.attachBaseContext(newBase);
        // Runs before mStringInjectingResources is assigned, so an override that calls
        // getResources() here gets null.
        registerActivityMetrics();
        // Uses super.getResources() because the override below returns this field, which is still
        // null at this point.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    private Resources mStringInjectingResources;

    @Override
    public Resources getResources() {
        // Returns null until attachBaseContext has run, and the replacement instance after each
        // configuration change.
        return mStringInjectingResources;
    }

    /**
     * Runs the setup needed before injection on the main thread, queues the create event and
     * starts the injection. {@link #onCreateAfterInject(Bundle)} runs once injection completes.
     */
    @Override
    @CallSuper
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // The outer trace ends in finally, so it closes even if a step throws. The inner traces
        // are ended inline and are left open on an exception.
        final TraceKey traceKey = beginTraceForLifecycleEvent("onCreate");
        try {
            TraceKey onCreateBeforeDITraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AsyncDIActivity:SuperOnCreate");
            // Activity.onCreate must run before anything else here uses the window or the saved
            // state.
            super.onCreate(savedInstanceState);
            Profiler.endTrace(onCreateBeforeDITraceKey);

            TraceKey onCreateIdCreationTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AsyncDI:ActivityIdCreate");
            // Built from the saved state, so a recreated instance keeps the ID written in
            // onSaveInstanceState. A null bundle starts a new ID.
            mActivityId = new ActivityId(savedInstanceState);
            Profiler.endTrace(onCreateIdCreationTraceKey);

            TraceKey onCreateLayoutInflaterFactoryTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "InstallCustomLayoutInflaterFactory");
            Preconditions2.checkStateWeakly(LayoutInflaterFactoryHelper.getInstance().setLayoutInflaterFactory(this),
                    "Custom layout inflater installation failed, we will not receive service-vended string overrides.");
            Profiler.endTrace(onCreateLayoutInflaterFactoryTraceKey);

            TraceKey onCreateTracker = Profiler.beginTrace(Profiler.TraceLevel.INFO, "CreateResourceScopeTracker");
            // Created before onBeforeInject and the listeners run, so acquireResource works from
            // those. Before this line it throws IllegalStateException.
            this.mResourceTracker = new ResourceScopeTracker(this);

            mWatchdog.onActivityCreation();
            Profiler.endTrace(onCreateTracker);

            TraceKey onBeforeInjectTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Activity:OnBeforeInject");
            // Runs synchronously on the main thread, before any listener sees onCreate and before
            // injection starts.
            onBeforeInject(savedInstanceState);
            Profiler.endTrace(onBeforeInjectTrace);

            TraceKey onCreateAsyncQueueTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AsyncDI:QueueAsync:OnCreate");
            // Listeners see onCreate before the event is queued, so they always observe it before
            // onCreateAfterInject.
            mLifecycleDispatcher.onCreate(this, savedInstanceState);
            // Queued before injection starts, so the create event is already first in the queue
            // even if injection completes at once. This matters because this activity allows
            // synchronous initialization.
            mInjectionQueue.queue(this, new OnCreate(this, savedInstanceState));
            mDependencyInjectingInitializer.startInjection(this);
            Profiler.endTrace(onCreateAsyncQueueTraceKey);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInitializationComplete() {
        // Hands control to the queue, which runs the after-inject methods for the events queued so
        // far.
        mInjectionQueue.onInjectionComplete(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitializationComplete() {
        return mInjectionQueue.isInjectionComplete();
    }

    /**
     * @return The default implementation returns an empty list. Subclasses may return additional
     *     feature objects.
     */
    protected ImmutableList<Object> getAdditionalFeatures() {
        return ImmutableList.of();
    }

    /**
     * Dispatches onPostCreate to the before-inject listeners and queues it for the corresponding
     * after-inject call.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onPostCreate(@Nullable final Bundle savedInstanceState) {
        // This and the other final callbacks call super first, then notify the listeners, then
        // queue. Subclasses react through listeners or the after-inject methods.
        super.onPostCreate(savedInstanceState);
        mLifecycleDispatcher.onPostCreate(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnPostCreate(this, savedInstanceState));
    }

    /**
     * Dispatched onActivityResult events.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLifecycleDispatcher.onActivityResult(this, requestCode, resultCode, data);
        mInjectionQueue.queue(this, new OnActivityResult(this, requestCode, resultCode, data));
    }

    /**
     * Dispatched when the activity was stopped, but is just about to start again.
     */
    @Override
    @CallSuper
    public void onRestart() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onRestart");
        try {
            super.onRestart();
            mLifecycleDispatcher.onRestart(this);
            mInjectionQueue.queue(this, new OnRestart(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Dispatched when activity is resumed
     */
    @Override
    @CallSuper
    protected void onResume() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onResume");
        try {
            super.onResume();
            mLifecycleDispatcher.onResume(this);
            mInjectionQueue.queue(this, new OnResume(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Dispatched when the activity is starting.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onStart() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onStart");
        try {
            super.onStart();
            mLifecycleDispatcher.onStart(this);
            mInjectionQueue.queue(this, new OnStart(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Dispatched when the activity loses focus.
     */
    @Override
    @CallSuper
    protected void onPause() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onPause");
        try {
            super.onPause();
            mLifecycleDispatcher.onPause(this);
            mInjectionQueue.queue(this, new OnPause(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Dispatched when the activity is no longer visible to the user. This can happen because the
     * activity is being destroyed, or because there is another activity launched on top.
     */
    @Override
    @CallSuper
    protected void onStop() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onStop");
        try {
            super.onStop();
            mLifecycleDispatcher.onStop(this);
            mInjectionQueue.queue(this, new OnStop(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Dispatched when the activity is being destroyed.
     */
    @Override
    @CallSuper
    protected void onDestroy() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onDestroy");
        try {
            // The destroy event is queued before destroy() is called on the queue, so it can still
            // be delivered if the queued events will run.
            super.onDestroy();
            mLifecycleDispatcher.onDestroy(this);
            mInjectionQueue.queue(this, new OnDestroy(this));
            // After destroy(), the queue reports whether the pending events, including OnDestroy,
            // will still be delivered.
            mInjectionQueue.destroy();
            // Only shutdown the resources immediately if the queued lifecycle events will not run.
            if (!mInjectionQueue.willLifecycleEventsRun()) {
                // Otherwise onDestroyAfterInject shuts the tracker down. Either way, exactly one
                // of the two paths does it.
                mResourceTracker.shutdown();
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Intents delivered to an existing instance get the same treatment: listeners first, then
     * queued for onNewIntentAfterInject.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        mLifecycleDispatcher.onNewIntent(this, intent);
        mInjectionQueue.queue(this, new OnNewIntent(this, intent));
    }

    /**
     * Dispatched when an activity is being restored from a previous state.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLifecycleDispatcher.onRestoreInstanceState(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnRestoreInstanceState(this, savedInstanceState));
    }

    /**
     * Whatever a listener writes into outState here is saved along with the activity ID.
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleDispatcher.onSaveInstanceState(this, outState);
        mInjectionQueue.queue(this, new OnSaveInstanceState(this, outState));

        // mActivityId is set in onCreate, which always runs before the platform saves state.
        mActivityId.onSaveInstanceState(outState);
    }

    /**
     * This method runs after injection completes. Subclasses may override to perform custom logic.
     *
     * @param savedInstanceState The saved instance state from onCreate, as per the Android
     *     specification
     */
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    @Override
    public void onCreateAfterInject(@Nullable final Bundle savedInstanceState) {
        // Records this activity class in the global lifecycle tracking, which
        // logActivityLifecycleEvent then includes in its output.
        LifecycleGlobalTracking.getInstance().trackOnCreate(this.getClass());
        logActivityLifecycleEvent("OnCreate");
        IntentUtils.logActivityStartAdbCommandIfEnabled(getIntent());
    }

    /** {@inheritDoc} */
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    @Override
    public void onPostCreateAfterInject(@Nullable final Bundle savedInstanceState) {
        logActivityLifecycleEvent("PostOnCreate");
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onRestartAfterInject() {
        logActivityLifecycleEvent("OnRestart");
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onResumeAfterInject() {

    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    @Override
    public void onStartAfterInject() {
        logActivityLifecycleEvent("OnStart");
    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @Override
    public void onPauseAfterInject() {

    }

    /**
     * {@inheritDoc}
     */
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    @Override
    public void onStopAfterInject() {
        logActivityLifecycleEvent("OnStop");
    }

    /**
     * {@inheritDoc}
     *
     * The {@link #mResourceTracker} will shutdown when this method runs.
     */
    @CallSuper
    @Override
    public void onDestroyAfterInject() {
        // Shuts the resource tracker down after logging. Subclass overrides must call super, or
        // resources acquired by this activity are never released on this path.
        LifecycleGlobalTracking.getInstance().trackOnDestroy(this.getClass());
        logActivityLifecycleEvent("OnDestroy");
        mResourceTracker.shutdown();
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onActivityResultAfterInject(final int requestCode, final int resultCode, @Nullable final Intent data) {
        logActivityLifecycleEvent("OnActivityResult");
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onNewIntentAfterInject(final Intent intent) {
        logActivityLifecycleEvent("OnNewIntent");
        IntentUtils.logActivityStartAdbCommandIfEnabled(intent);
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onRestoreInstanceStateAfterInject(@Nullable final Bundle savedInstanceState) {
        logActivityLifecycleEvent("OnRestoreInstanceState");
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onSaveInstanceStateAfterInject(@Nullable final Bundle outState) {
        logActivityLifecycleEvent("OnSaveInstanceState");
    }

    /**
     * A wrapper around Activity's onConfigurationChanged. You cannot override this method.
     * Depending on whether injection has completed, the before- or after-inject variant runs.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // Rebuilt from super.getResources() so that strings and display metrics follow the new
        // configuration.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());

        // Clear the cached theme via reflection so it is resolved again.
        removeCachedTheme();

        // Issue onConfigurationChanged in the appropriate block.
        if (mInjectionQueue.isInjectionComplete()) {
            // Only the after-inject branch is logged. The before-inject branch runs directly,
            // without queuing, because configuration changes are never queued.
            logActivityLifecycleEvent("OnConfigurationChanged");
            onConfigurationChangedAfterInject(newConfig);
        } else {
            onConfigurationChangedBeforeInject(newConfig);
        }
    }

    /**
     * Handles a configuration change once injection is complete.
     */
    @Override
    @SuppressWarnings("CallSuper")
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onConfigurationChangedAfterInject(final Configuration newConfig) {
        // Activity.onConfigurationChanged is reached only through this method or the before-inject
        // one. An override that skips super skips the platform handling.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Similar to {@link #onConfigurationChangedAfterInject(Configuration)}, but run prior to
     * injection.
     */
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onConfigurationChangedBeforeInject(final Configuration newConfig) {
        // Runs while injection is still in progress, so injected members may not be set yet.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Remove the cached theme so that it is resolved again.
     */
    private void removeCachedTheme() {
        // Only apply this on platforms where it is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Remove the cached theme.
            mThemeFieldWrapper.set(null);

            // Re-resolve the theme.
            getTheme();
        }
    }

    /**
     * A wrapper around Activity's onBackPressed. You cannot override this method.
     * Depending on whether injection has completed, the before- or after-inject variant runs.
     */
    @Override
    public final void onBackPressed() {
        // Decided at the moment of the press and not queued. A press before injection completes is
        // never replayed after it.
        if (mInjectionQueue.isInjectionComplete()) {
            onBackPressedAfterInject();
        } else {
            onBackPressedBeforeInject();
        }
    }

    /**
     * Handles a back press once injection is complete.
     */
    @SuppressWarnings("CallSuper")
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onBackPressedAfterInject() {
        // Calls Activity.onBackPressed, which by default finishes the activity.
        super.onBackPressed();
    }

    /**
     * Similar to {@link #onBackPressedAfterInject()}, but run prior to injection.
     */
    @SuppressWarnings("CallSuper")
    @CallSuper
    @OverridingMethodsMustInvokeSuper
    public void onBackPressedBeforeInject() {
        super.onBackPressed();
    }

    /**
     * Helper which will begin profiling of an Activity's lifecycle event
     * @param eventName The lifecycle event which is starting
     * @return Trace Context which should be passed to {@link Profiler#endTrace(TraceKey)} in a
     *     {@code finally} block
     */
    private TraceKey beginTraceForLifecycleEvent(@Nonnull final String eventName) {
        // For a subclass named HomeActivity, onResume is traced as "HomeActivity:onResume".
        return Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:%s", mComponentName, eventName);
    }

    /**
     * Acquires a given resource to the lifetime of an activity. This may only be called once
     * onCreate has started.
     *
     * @param resource resource to be added to activity lifetime
     * @see ResourceScopeTracker
     */
    @Override
    public void acquireResource(@Nonnull final Object resource) {
        // A null resource throws NullPointerException before the tracker state is checked.
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be acquired before the start of onCreate for an activity (%s)", this);
        // The tracker ties the resource to this activity until it is shut down in onDestroy or
        // onDestroyAfterInject.
        mResourceTracker.acquire(resource);
    }

    /**
     * Same preconditions as acquireResource. It can only be called once onCreate has started.
     */
    @Override
    public void releaseResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be released before the start of onCreate for an activity (%s)", this);
        mResourceTracker.release(resource);
    }

    private void logActivityLifecycleEvent(@Nonnull final String eventName) {
        // Every after-inject hook in this class logs through here, with the class's global
        // tracking record appended.
        DLog.logf("LifecycleLogFeature: %s: %s. %s", eventName, this,
                LifecycleGlobalTracking.getInstance().getActivityTypeRecord(getClass()));
    }

    @Override
    public boolean canSupportSynchronousInitialization() {
        // The activity allows its initialization to complete synchronously; the application
        // returns false.
        return true;
    }

    @Override
    public boolean isFinishingEarly() {
        // False until setToFinishEarly is called; nothing in this class clears it.
        return mIsFinishingEarly;
    }

    @Override
    public void setToFinishEarly() {
        mIsFinishingEarly = true;
    }

    private boolean mIsFinishingEarly;

    /**
     * Override the recreate() method for additional Activity tracking
     */
    @Override
    public void recreate() {
        // The flag is set only after super.recreate() returns.
        super.recreate();
        mIsRecreating = true;
    }

    /**
     * Returns true if the Activity was/is recreating
     */
    public boolean isRecreating() {
        return mIsRecreating;
    }

    /**
     * Wraps all shared preferences of this activity in a {@link SharedPreferencesProxy}.
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        // Every preference lookup through this activity goes through SharedPreferencesProxy.wrap.
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    /**
     * Empty by default. Subclasses put their injection work in this and the other background
     * hooks.
     */
    @Override
    public void injectInBackground() {
    }

    /**
     * Runs on the main thread during onCreate, before injection starts.
     */
    protected void onBeforeInject(final Bundle savedInstanceState) {
    }

    @Override
    public void postInjectionInitializeInBackground() {
    }

    @Override
    public void preInjectionInitializeInBackground() {
    }

    /**
     * Hook for registering per-Activity metrics. Called from {@link #attachBaseContext(Context)}.
     */
    protected void registerActivityMetrics() {
        // By default, do not track anything.
    }

    /** {@inheritDoc} */
    @Override
    public ActivityId getId() {
        // Null until onCreate has run.
        return mActivityId;
    }
}
