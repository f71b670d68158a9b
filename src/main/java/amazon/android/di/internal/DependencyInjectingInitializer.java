/*
 * Runs dependency injection and setup for one component, either inline or on a one-thread
 * executor, and coordinates the order with the app-wide AppInitializationTracker. forComponent
 * classifies the component as application, activity or neither. startInjection then runs a task
 * whose injectAndInitialize step does pre-injection setup, injection and post-injection setup, and
 * whose onPostExecute calls onInitializationComplete. The application releases the tracker's
 * injection and initialization latches. Every other component waits on those latches first, so
 * none injects before the application has injected or finishes setup before the application has
 * initialized.
 */
package amazon.android.di.internal;

import amazon.android.di.AppInitializationTracker;

import android.app.Activity;
import android.app.Application;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Performs the initialization of an {@link InitializingAndroidComponent}.
 *
 */
public class DependencyInjectingInitializer {

    private final AppInitializationTracker mAppInitTracker;
    /**
     * One worker thread per initializer; startInjection shuts it down, so each instance serves a
     * single startInjection call.
     */
    private final ExecutorService mTaskExecutor;
    /**
     * Both flags come from the runtime class, so any Activity or Application subclass sets its
     * flag; a component that is neither has both false.
     */
    private final boolean mIsApplication;
    private final boolean mIsActivity;

    /**
     * Create a new DependencyInjectingInitializer for the specified {@link InitializingAndroidComponent}
     *
     * @param component the component which needs injection
     * @return a DependencyInjectingInitializer which should be used to perform injection early in the component's lifecycle
     */
    public static <T extends InitializingAndroidComponent> DependencyInjectingInitializer forComponent(@Nonnull final T component) {
        final Class<?> componentClass = component.getClass();
        return new DependencyInjectingInitializer(componentClass.getSimpleName(),
                Application.class.isAssignableFrom(componentClass),
                Activity.class.isAssignableFrom(componentClass));
    }

    private DependencyInjectingInitializer(@Nonnull final String componentName, final boolean isApplication, final boolean isActivity) {
        this(
            AppInitializationTracker.getInstance(),
            ExecutorBuilder.newBuilderFor(DependencyInjectingInitializer.class, componentName)
                .withFixedThreadPoolSize(1)
                .build(), 
            isApplication, isActivity);
    }

    /* package */ DependencyInjectingInitializer(@Nonnull final AppInitializationTracker appInitTracker
            , @Nonnull final ExecutorService taskExecutor, final boolean isApplication, final boolean isActivity) {
        mAppInitTracker = Preconditions.checkNotNull(appInitTracker, "appInitTracker");
        mTaskExecutor = Preconditions.checkNotNull(taskExecutor, "taskExecutor");
        mIsApplication = isApplication;
        mIsActivity = isActivity;
    }

    /**
     * Start the injection and initialization process
     *
     * @param component the component to inject and initialize
     */
    public void startInjection(final InitializingAndroidComponent component) {
        final DependencyInjectingInitializerTask initTask = new DependencyInjectingInitializerTask(component);
        // The synchronous path runs both task steps on the calling thread, in the same order as
        // the background path; otherwise the task goes to the one-thread executor.
        if (mAppInitTracker.isInitialized() && component.canSupportSynchronousInitialization()) {
            // If the application has completed initialization and the component supports it,
            // fully initialize the component synchronously.
            initTask.doInBackground();
            initTask.onPostExecute(component);
        } else {
            initTask.executeOnExecutor(mTaskExecutor);
        }
        // Shutting down after submission still lets an already submitted task run, but the
        // executor takes no further work; on the synchronous path it is shut down unused.
        mTaskExecutor.shutdown();
    }

    private class DependencyInjectingInitializerTask extends ATVAndroidAsyncTask<Void, Void, InitializingAndroidComponent> {
        private final InitializingAndroidComponent mComponent;
        private final String mComponentName;

        public DependencyInjectingInitializerTask(final InitializingAndroidComponent component) {
            mComponent = component;
            // The simple class name, for example MainActivity, labels latch steps and traces such
            // as DI:initComponent:MainActivity:injectAndInitialize.
            mComponentName = component.getClass().getSimpleName();
        }

        @Override
        public InitializingAndroidComponent doInBackground(final Void... params) {
            final TraceKey traceKey = beginTraceForStep(Profiler.TraceLevel.INFO, "injectAndInitialize");
            injectAndInitialize();
            Profiler.endTrace(traceKey);
            return mComponent;
        }

        private void injectAndInitialize() {
            // Applications skip this wait because they release this latch themselves in
            // injectionComplete.
            if (!mIsApplication) {
                mAppInitTracker.waitUntilAfterApplicationInjectionUninterruptibly(mComponentName);
            }

            final String stepMessagePrefix = "DI:" + mComponentName;

            final InitializationLatch initializationLatch = new InitializationLatch(stepMessagePrefix);
            // The latch is started before the first step and completed after the last, with
            // updateProgress naming each step in between.
            initializationLatch.start(2, TimeUnit.MINUTES); // Give a long timeout

            initializationLatch.updateProgress("PreInjectInit");
            mComponent.preInjectionInitializeInBackground();

            initializationLatch.updateProgress("Inject");
            mComponent.injectInBackground();

            // This is released after injection but before post-injection setup, so waiting
            // components can begin injecting while the application is still initializing.
            injectionComplete();

            // Non-application components pause between injection and post-injection setup until
            // the application has fully initialized.
            if (!mIsApplication) {
                initializationLatch.updateProgress("WaitForInitialization");
                mAppInitTracker.waitUntilAfterApplicationInitializationUninterruptibly(mComponentName);
            }

            initializationLatch.updateProgress("PostInjectInit");
            mComponent.postInjectionInitializeInBackground();

            initializationLatch.complete();

            // This runs after every step has returned, so anyone waiting on this component's latch
            // proceeds only once setup is finished.
            initializationComplete();
        }

        @Override
        public void onPostExecute(final InitializingAndroidComponent component) {
            // On the synchronous path this runs on the caller's thread and gets the same object
            // that doInBackground returns as mComponent.
            final TraceKey traceKey = beginTraceForStep(Profiler.TraceLevel.INFO, "onInitializationComplete");
            component.onInitializationComplete();
            Profiler.endTrace(traceKey);
        }

        private void injectionComplete() {
            if (mIsApplication) {
                mAppInitTracker.releaseApplicationInjectionLatch();
            }
        }

        private void initializationComplete() {
            if (mIsApplication) {
                mAppInitTracker.releaseApplicationInitializationLatch();
            } else if (mIsActivity) {
                // A component that is neither application nor activity releases no tracker latch.
                mAppInitTracker.releaseActivityInitializationLatch();
            }
        }

        @Nonnull
        private TraceKey beginTraceForStep(@Nonnull final Profiler.TraceLevel traceLevel, @Nonnull final String step) {
            return Profiler.beginTrace(traceLevel, "DI:initComponent:%s:%s", mComponentName, step);
        }
    }
}
