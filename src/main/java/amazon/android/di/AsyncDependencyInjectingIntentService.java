package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.internal.DependencyInjectingInitializer;
import amazon.android.di.internal.InitializingAndroidComponent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.LinkedList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>An {@link IntentService} which defers Intent handling until after DI initialization
 * asynchronously completes.  Intents received before DI has completed are queued and handled
 * on a separate thread once it has.</p>
 * <p/>
 * <p>Before {@link #onHandleNonnullIntentAfterInject} is called the following methods are
 * called:
 * <ul>
 * <li>{@link #injectInBackground}</li>
 * <li>{@link #onInitializationComplete} - can be overridden but has a default
 * implementation</li>
 * </ul></p>
 */
public abstract class AsyncDependencyInjectingIntentService extends IntentService
    implements InitializingAndroidComponent, ResourceScope {

    /**
     * Built once per instance. The public constructor uses forComponent(this); the package-private
     * one accepts any initializer.
     */
    private final DependencyInjectingInitializer mInitializer;
    private Resources mStringInjectingResources;
    private ResourceScopeTracker mResourceTracker;
    /**
     * Set only in onInitializationComplete. Until then onHandleIntent queues intents instead of
     * handling them.
     */
    private boolean mHasInjectionCompleted;
    // LinkedList permits the null intents that onHandleIntent may receive
    @Nonnull
    private final Deque<Intent> mUnhandledIntents = new LinkedList<>();

    /**
     * @param name Same value required of an {@link IntentService}, it is used to name the worker
     *             thread.
     */
    public AsyncDependencyInjectingIntentService(final String name) {
        super(name);

        // This only binds the initializer to this component. Injection starts in onCreate through
        // startInjection.
        mInitializer = DependencyInjectingInitializer.forComponent(this);
    }

    /**
     * @param name        Same value required of an {@link IntentService}, it is used to name the
     *                    worker thread.
     * @param initializer A custom initializer to be used for dependency injection.
     */
    AsyncDependencyInjectingIntentService(final String name,
                                          final DependencyInjectingInitializer initializer) {
        super(name);
        mInitializer = initializer;
    }

    @Override
    protected void attachBaseContext(@Nonnull final Context base) {
        super.attachBaseContext(base);

        // Must run after super.attachBaseContext, because the super getters need the base context.
        // It reads super.getResources() because this class's getResources returns this field,
        // which is still null here.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                                                                 super.getResources().getDisplayMetrics(),
                                                                 super.getResources().getConfiguration());
    }

    @Override
    public Resources getResources() {
        // Returns null if called before attachBaseContext has run.
        return mStringInjectingResources;
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // The wrapper is rebuilt from the base resources before the superclass is notified, so
        // getResources reflects the current configuration.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                                                                 super.getResources().getDisplayMetrics(),
                                                                 super.getResources().getConfiguration());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Created before injection starts, so acquireResource and releaseResource pass their state
        // check from here on. onDestroy shuts it down.
        mResourceTracker = new ResourceScopeTracker(this);
        // Runs before startInjection, so injected objects are not yet available to it.
        onBeforeInject();

        // Completion is reported through onInitializationComplete. Intents arriving before that
        // are queued.
        mInitializer.startInjection(this);
    }

    @Override
    public void onDestroy() {
        mResourceTracker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onInitializationComplete() {
        // Set before the drain thread starts, so intents arriving afterwards are handled directly
        // instead of being queued.
        synchronized (mUnhandledIntents) {
            mHasInjectionCompleted = true;
        }
        onCreateAfterInject();
        // Queued intents are handled on this separate thread, not on the IntentService worker
        // thread.
        ProfiledThread.startFor(new HandleIntentsAfterInject(), "HandleIntentsAfterInject");
    }

    /**
     * Subclasses should override instead of {@link #onHandleNonnullIntentAfterInject(Intent)} if
     * they wish to receive null intents.
     * See {@link #onHandleIntent(Intent)}.
     */
    protected void onHandleNullIntentAfterInject() {
        // Subclass must override if they handle null-intent
    }

    /***
     * Subclasses should override instead of {@link #onHandleIntent(Intent)}, which runs after DI
     * initialization is complete.
     */
    protected abstract void onHandleNonnullIntentAfterInject(@Nonnull Intent intent);

    /**
     * Callback just before injection occurs.
     * Subclasses should not access injected objects.
     */
    protected void onBeforeInject() {
    }

    /**
     * Callback just after injection occurs.
     * Subclasses can access injected objects.
     */
    protected void onCreateAfterInject() {
    }

    /**
     * Controls whether the subclass should be on a background thread in
     * {@code onHandleIntentAfterInject}. If {@code true} is returned, we check via
     * {@code Preconditions2.checkNotMainThread()} that we are not on the main thread.
     * Default implementation is {@code true}, subclasses can override to do the opposite
     * (or whatever they please.)
     */
    protected boolean shouldEnforceBackgroundThread() {
        return true;
    }

    /**
     * Common path for queued and directly delivered intents. A null intent goes to
     * onHandleNullIntentAfterInject, never to the non-null handler.
     */
    protected final void onHandleIntentAfterInject(@Nullable final Intent intent) {
        if (shouldEnforceBackgroundThread()) {
            Preconditions2.checkNotMainThread();
        }
        if (intent == null) {
            onHandleNullIntentAfterInject();
        } else {
            onHandleNonnullIntentAfterInject(intent);
        }
    }

    /**
     * All subclasses should implement {@link #onHandleNonnullIntentAfterInject(Intent)}, which
     * will be executed after initialization of DI has completed.  Intents arriving before that
     * are queued.
     */
    @Override
    public final void onHandleIntent(@Nullable final Intent intent) {
        // Before injection completes, the intent, null included, is stored and this call returns.
        // It is handled later by HandleIntentsAfterInject.
        synchronized (mUnhandledIntents) {
            if (!mHasInjectionCompleted) {
                mUnhandledIntents.add(intent);
                return;
            }
        }

        onHandleIntentAfterInject(intent);
    }

    @Override
    public void acquireResource(@Nonnull Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        // mResourceTracker is assigned only in onCreate.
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
    @Nullable
    public final IBinder onBind(final Intent intent) {
        // Binding is not supported. The service is only reached through started intents.
        return null;
    }

    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        // Every SharedPreferences returned by this service is wrapped by SharedPreferencesProxy.
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));

    }

    @Override
    public boolean canSupportSynchronousInitialization() {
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

    /**
     * All unhandled input intents will be passed to #onHandleIntentAfterInject
     */
    private class HandleIntentsAfterInject implements Runnable {
        @Override
        public void run() {
            // Replays queued intents in arrival order, nulls included.
            while (true) {
                final Intent intent;
                synchronized (mUnhandledIntents) {
                    if (mUnhandledIntents.isEmpty()) {
                        return;
                    }
                    intent = mUnhandledIntents.poll();
                }
                onHandleIntentAfterInject(intent);
            }
        }
    }
}
