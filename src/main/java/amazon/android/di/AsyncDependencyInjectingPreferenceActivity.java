/*
 * Hosts a preference screen whose lifecycle is split into two phases around dependency injection,
 * which onCreate starts. Each framework callback calls super, then synchronously notifies
 * listeners registered on the before-inject dispatcher, then hands a matching event object to the
 * injection queue. The queue learns of completion through onInitializationComplete, and its
 * completion state decides whether configuration changes and back presses go to the before-inject
 * or the after-inject variant. Resources are replaced by a string-injecting wrapper from
 * attachBaseContext on. A resource tracker lives from onCreate until it is shut down, either by
 * onDestroyAfterInject or directly in onDestroy.
 */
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
import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;
import amazon.android.di.internal.AsyncThreadSynchronizationHelper;
import amazon.android.di.internal.DependencyInjectingInitializer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.amazon.avod.activity.id.ActivityId;
import com.amazon.avod.activity.id.UniqueIdActivity;
import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.LayoutInflaterFactoryHelper;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is an extension of {@link PreferenceActivity} which starts dependency injection
 * in onCreate and queues its lifecycle events, so that the matching *AfterInject callbacks
 * run once injection has completed.
 */
public abstract class AsyncDependencyInjectingPreferenceActivity extends PreferenceActivity
    implements AsyncDependencyInjectingActivityLifecycle, ResourceScope, UniqueIdActivity {

    /**
     * getClass() yields the runtime subclass, so a subclass named SettingsActivity gets traces
     * named like "SettingsActivity:onResume".
     */
    @Nonnull
    private final String mComponentName = getClass().getSimpleName();
    /**
     * Shared watchdog instance; onCreate reports each activity creation to it.
     */
    @Nonnull
    private final Watchdog mWatchdog = Watchdog.getInstance();
    /**
     * Receives every lifecycle event object and the completion signal; isInitializationComplete,
     * onConfigurationChanged and onBackPressed all read its completion state.
     */
    private final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingPreferenceActivity>
            mInjectionQueue = new AsyncThreadSynchronizationHelper<>();
    /**
     * Stays null until onCreate, so getId returns null before then and onSaveInstanceState depends
     * on onCreate having run.
     */
    private ActivityId mActivityId; // must be constructed in onCreate
    /**
     * Built while the activity is being constructed; onCreate starts injection with it, and
     * completion comes back through onInitializationComplete.
     */
    private final DependencyInjectingInitializer mDependencyInjectingInitializer =
        DependencyInjectingInitializer.forComponent(this);
    /**
     * Listeners registered here are called directly inside each lifecycle method, before the event
     * is queued, so they see events even while injection is still pending.
     */
    private final ActivityLifecycleDispatcher mLifecycleDispatcher =
        new ActivityLifecycleDispatcher();
    /**
     * Package-private and null until onCreate; acquireResource and releaseResource fail their
     * state check while it is null.
     */
    ResourceScopeTracker mResourceTracker;
    /**
     * Set by onCreateAfterInject or setToFinishEarly and never cleared afterwards.
     */
    private boolean mIsFinishingEarly;
    private boolean mIsRecreating;

    /**
     * Registered listeners get lifecycle callbacks through the dispatcher without waiting for
     * injection.
     */
    public void registerBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        mLifecycleDispatcher.register(listener);
    }

    public void unregisterBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        mLifecycleDispatcher.unregister(listener);
    }

    /**
     * Null until attachBaseContext runs, so getResources returns null before that point.
     */
    private Resources mStringInjectingResources;

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Assets, metrics and configuration are read through super because this class's
        // getResources returns this very field.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(),
                super.getResources().getConfiguration());
    }

    @Override
    public Resources getResources() {
        return mStringInjectingResources;
    }

    @Override
    protected void onCreate(@Nullable final Bundle bundle) {

        // The trace covers everything onCreate does before injection; the finally block ends it
        // even when super or a hook throws.
        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onCreate");
        try {
            super.onCreate(bundle);

            final TraceKey traceHandle = Profiler
                .beginTrace(Profiler.TraceLevel.INFO, "AsyncDI:ActivityIdCreate");
            // The saved bundle is null on a first launch and holds the id written by
            // onSaveInstanceState on a recreation.
            mActivityId = new ActivityId(bundle);
            Profiler.endTrace(traceHandle);

            final boolean result = LayoutInflaterFactoryHelper.getInstance()
                                                              .setLayoutInflaterFactory(this);
            Preconditions2.checkStateWeakly(
                result,
                "Custom layout inflater installation failed, we will not receive service-vended string overrides.");

            /**
             * Note: onBeforeInject should NOT attempt to access anything from DI, since injection
             * has not completed yet. Nothing relying on injection having completed should run
             * between onCreate and onCreateAfterInject.
             */
            mResourceTracker = new ResourceScopeTracker(this);
            // The tracker is created before onBeforeInject, so that hook and the listeners may
            // already acquire resources.
            mWatchdog.onActivityCreation();
            onBeforeInject(bundle);
            mLifecycleDispatcher.onCreate(this, bundle);
            // OnCreate is queued before injection starts, so it is already in the queue when the
            // completion signal arrives.
            mInjectionQueue.queue(this, new OnCreate(this, bundle));

            mDependencyInjectingInitializer.startInjection(this);

        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }


    }

    @Override
    public void onInitializationComplete() {
        // Completion is forwarded to the queue together with this activity.
        mInjectionQueue.onInjectionComplete(this);
    }

    @Override
    public boolean isInitializationComplete() {
        return mInjectionQueue.isInjectionComplete();
    }

    @Override
    protected final void onPostCreate(@Nullable final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mLifecycleDispatcher.onPostCreate(this, savedInstanceState);
        // Same pattern as the other lifecycle methods: super first, then the listeners, then the
        // queued event for the after-inject callback.
        mInjectionQueue.queue(this, new OnPostCreate(this, savedInstanceState));
    }

    @Override
    protected final void onActivityResult(final int requestCode,
                                          final int resultCode,
                                          @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mLifecycleDispatcher.onActivityResult(this, requestCode, resultCode, data);
        // The queued event carries the request code, result code and data unchanged.
        mInjectionQueue.queue(this, new OnActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    public final void onRestart() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onRestart");
        try {
            super.onRestart();
            mLifecycleDispatcher.onRestart(this);
            // Methods marked final route subclass logic to the after-inject callbacks or to the
            // listeners.
            mInjectionQueue.queue(this, new OnRestart(this));
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onResume() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onResume");
        try {
            super.onResume();
            mLifecycleDispatcher.onResume(this);
            mInjectionQueue.queue(this, new OnResume(this));
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onStart() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onStart");
        try {
            super.onStart();
            mLifecycleDispatcher.onStart(this);
            mInjectionQueue.queue(this, new OnStart(this));
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onPause() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onPause");
        try {
            super.onPause();
            mLifecycleDispatcher.onPause(this);
            mInjectionQueue.queue(this, new OnPause(this));
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onStop() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onStop");
        try {
            super.onStop();
            mLifecycleDispatcher.onStop(this);
            mInjectionQueue.queue(this, new OnStop(this));
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onDestroy() {

        final TraceKey beforeInjectTraceHandle = beginTraceForLifecycleEvent("onDestroy");
        try {
            super.onDestroy();
            mLifecycleDispatcher.onDestroy(this);
            mInjectionQueue.queue(this, new OnDestroy(this));
            // OnDestroy is queued before the queue is destroyed, so whether it runs is decided by
            // willLifecycleEventsRun just below, and the tracker is shut down on one path or the
            // other.
            mInjectionQueue.destroy();
            if (!mInjectionQueue.willLifecycleEventsRun()) {
                // If all lifecycle events will run, shutdown will occur as part of the
                // lifecycle events. Otherwise, we have to shut down here.
                mResourceTracker.shutdown();
            }
        } finally {
            Profiler.endTrace(beforeInjectTraceHandle);
        }

    }

    @Override
    protected final void onNewIntent(@Nonnull final Intent intent) {
        super.onNewIntent(intent);
        mLifecycleDispatcher.onNewIntent(this, intent);
        mInjectionQueue.queue(this, new OnNewIntent(this, intent));
    }

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLifecycleDispatcher.onRestoreInstanceState(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnRestoreInstanceState(this, savedInstanceState));
    }

    @Override
    protected final void onSaveInstanceState(@Nullable final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleDispatcher.onSaveInstanceState(this, outState);
        mInjectionQueue.queue(this, new OnSaveInstanceState(this, outState));
        // Writes the id into the same bundle that a later onCreate passes to ActivityId, so a
        // recreated activity gets its id back.
        mActivityId.onSaveInstanceState(outState);
    }

    /**
     * Callback just before injection occurs.
     * Subclasses should not access injected objects.
     */
    protected void onBeforeInject(final Bundle savedInstanceState) {
    }

    @Override
    public void onCreateAfterInject(final Bundle savedInstanceState) {

        // Logs the intent that launched the activity once injection has completed.
        IntentUtils.logActivityStartAdbCommandIfEnabled(getIntent());

        // If the activity is already finishing by the time injection completes, remember it
        // so it can be queried through isFinishingEarly
        if (isFinishing()) {
            // A finish requested before injection completed stays visible through
            // isFinishingEarly.
            mIsFinishingEarly = true;
        }
    }

    @Override
    public void onPostCreateAfterInject(final Bundle savedInstanceState) {
    }

    @Override
    public void onResumeAfterInject() {
    }

    @Override
    public void onRestartAfterInject() {
    }

    @Override
    public void onStartAfterInject() {
    }

    @Override
    public void onPauseAfterInject() {
    }

    @Override
    public void onStopAfterInject() {
    }

    @Override
    public void onDestroyAfterInject() {
        // This is the shutdown path used when queued events do run; overrides must call super or
        // the tracker is never shut down.
        mResourceTracker.shutdown();
    }

    @Override
    public void onNewIntentAfterInject(@Nonnull final Intent intent) {
        // A new intent is logged the same way as the launching intent in onCreateAfterInject.
        IntentUtils.logActivityStartAdbCommandIfEnabled(intent);
    }

    @Override
    public void onRestoreInstanceStateAfterInject(final Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceStateAfterInject(final Bundle outState) {
    }

    @Override
    public void onActivityResultAfterInject(final int requestCode, final int resultCode,
                                            final Intent data) {
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // The wrapper is rebuilt before dispatch, so both variants already see resources for the
        // current configuration.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(),
                super.getResources().getConfiguration());
        // Before completion the before-inject variant runs; both defaults end in
        // super.onConfigurationChanged, which the Android framework requires an activity to call.
        if (mInjectionQueue.isInjectionComplete()) {
            onConfigurationChangedAfterInject(newConfig);
        } else {
            onConfigurationChangedBeforeInject(newConfig);
        }
    }

    /**
     * Called when the device configuration changes while the activity is running
     * before injection has completed.
     *
     * @param newConfig The new device configuration.
     */
    protected void onConfigurationChangedBeforeInject(final Configuration newConfig) {
        // Overrides must still reach this super call, or the framework rejects the configuration
        // change.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when the device configuration changes while the activity is running
     * after injection has completed.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChangedAfterInject(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onBackPressed() {
        // A back press during injection goes to the before-inject variant; both defaults fall
        // through to the platform behaviour.
        if (mInjectionQueue.isInjectionComplete()) {
            onBackPressedAfterInject();
        } else {
            onBackPressedBeforeInject();
        }
    }

    /**
     * Called when the back button has been pressed before the injection has completed.
     */
    protected void onBackPressedBeforeInject() {
        super.onBackPressed();
    }

    /**
     * Called when the back button has been pressed after the injection has been completed.
     */
    protected void onBackPressedAfterInject() {
        super.onBackPressed();
    }

    @Override
    public boolean canSupportSynchronousInitialization() {
        // Reports to the initializer that this activity can be initialized synchronously.
        return true;
    }

    @Override
    public void preInjectionInitializeInBackground() {
    }

    @Override
    public void injectInBackground() {
    }

    @Override
    public void postInjectionInitializeInBackground() {
    }

    private TraceKey beginTraceForLifecycleEvent(@Nonnull final String lifecycleEvent) {
        // The trace is logged at critical level with the name "component:event", for example
        // "SettingsActivity:onStart".
        return Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:%s", mComponentName, lifecycleEvent);
    }

    @Override
    public void acquireResource(@Nonnull Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        // Fails while the tracker is null, that is before onCreate has created it.
        Preconditions.checkState(mResourceTracker != null, "Resources cannot be acquired before the start of "
                + "onCreate for an activity (%s)", this);
        mResourceTracker.acquire(resource);
    }

    @Override
    public void releaseResource(@Nonnull Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null, "Resources cannot be released before the start of "
                + "onCreate for an activity (%s)", this);
        mResourceTracker.release(resource);
    }

    @Override
    public boolean isFinishingEarly() {
        return mIsFinishingEarly;
    }

    @Override
    public void setToFinishEarly() {
        // Lets callers mark the activity as finishing early without waiting for
        // onCreateAfterInject.
        mIsFinishingEarly = true;
    }

    @Override
    public void recreate() {
        super.recreate();
        // The flag is set only after super.recreate returns and is never cleared.
        mIsRecreating = true;
    }

    /**
     * Returns true once {@link #recreate()} has been called on this activity.
     */
    public boolean isRecreating() {
        return mIsRecreating;
    }

    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    @Override
    public ActivityId getId() {
        // Returns null until onCreate has built the id.
        return mActivityId;
    }
}
