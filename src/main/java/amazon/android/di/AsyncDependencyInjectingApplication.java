package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.internal.DependencyInjectingInitializer;
import amazon.android.di.internal.InitializingAndroidComponent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playbackclient.ApplicationMetadata;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Abstract base class for subtypes of Application using asynchronous dependency injection. This
 * class starts the injection through the {@link DependencyInjectingInitializer} from
 * Application#onCreate().
 * Subclasses should override {@link #onCreateAfterInject()} in order to run custom
 * functionality after injection is performed.
 *
 * If developers do not have any heavy initialization logic in their application, they do not
 * need to override {@link #onCreateAfterInject()}.
 */
public abstract class AsyncDependencyInjectingApplication
        extends Application
        implements ApplicationMetadata, InitializingAndroidComponent, ResourceScope {

    /**
     * Starts injection from onCreate and calls onInitializationComplete when injection is done.
     */
    private final DependencyInjectingInitializer mInitializer;
    private ConfigurationCache mConfigurationCache;

    /**
     * Default constructor. Injection itself is started from {@link #onCreate()}.
     */
    @SuppressWarnings("CallToSuperClassStaticMethods")
    public AsyncDependencyInjectingApplication() {
        // NOTE: No heavy constructors should be called in this Application's constructor
        // because it will create extra overhead on the main thread when instantiated.
        mInitializer = DependencyInjectingInitializer.forComponent(this);
        // onConfigurationChanged updates the cache from ConfigurationCache.getInstance(), not this
        // field. A cache passed to the test constructor is only used in onCreate.
        mConfigurationCache = ConfigurationCache.getInstance();
    }

    /**
     * Constructor used for unit testing. Please use the default constructor for actual code.
     */
    @VisibleForTesting
    public AsyncDependencyInjectingApplication(final DependencyInjectingInitializer initializer,
                                               final ConfigurationCache configurationCache) {
        mInitializer = initializer;
        mConfigurationCache = configurationCache;
    }

    /**
     * Sets up the string injecting resources once the base context is attached.
     */
    @CallSuper
    @Override
    protected void attachBaseContext(final Context base) {
        // Must come first: super.getAssets() and super.getResources() need the base context to be
        // attached.
        super.attachBaseContext(base);
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    /*
     * Resources to be exposed when {#getResources} is called.
     */
    private Resources mStringInjectingResources;

    /**
     * {@inheritDoc}
     *
     * Returns the string injecting resources, which are recreated when the {@link Configuration}
     * changes.
     */
    @Override
    public Resources getResources() {
        // Returns null until attachBaseContext has run.
        return mStringInjectingResources;
    }

    /**
     * Updates the configuration cache and starts the injection.
     *
     * Subclasses should not override this method directly and should instead override
     * {@link #onCreateAfterInject()}.
     *
     * {@inheritDoc}
     */
    @Override
    @CallSuper
    @SuppressWarnings("FinalMethod")
    public final void onCreate() {
        // Order: platform onCreate, then onBeforeInject, then the configuration cache update, and
        // only then injection. Code in onBeforeInject therefore sees a cache that has not yet been
        // updated by this method.
        final TraceKey superOnCreateTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIApplication:SuperOnCreate");
        super.onCreate();
        Profiler.endTrace(superOnCreateTraceKey);
        final TraceKey onBeforeInjectTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIApplication:OnBeforeInject");
        onBeforeInject();
        Profiler.endTrace(onBeforeInjectTraceKey);
        final TraceKey updateCacheTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIApplication:UpdateConfigurationCache");
        // This is the string-injecting Resources built in attachBaseContext.
        Configuration configuration = getResources().getConfiguration();
        mConfigurationCache.updateCache(configuration);
        Profiler.endTrace(updateCacheTraceKey);
        final TraceKey startInjectionTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIApplication:StartInjection");
        mInitializer.startInjection(this);
        Profiler.endTrace(startInjectionTraceKey);
    }

    /**
     * Runs {@link #onCreateAfterInject()} once injection completes.
     */
    @Override
    public void onInitializationComplete() {
        // onCreateAfterInject runs from here, after injection completes, not from onCreate.
        onCreateAfterInject();
    }

    /**
     *  Updates the configuration cache and the string injecting resources before passing the
     *  change on to the superclass.
     */
    @Override
    @CallSuper
    public final void onConfigurationChanged(final Configuration newConfig) {
        // Update the ConfigurationCache first so that later listeners see the new values.
        ConfigurationCache.getInstance().updateCache(newConfig);
        
        // Rebuilt after the cache update and before super.onConfigurationChanged, so callbacks
        // registered with the application see the new Resources.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(),
                super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
        
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Similar to {@link #onCreate()}, but run prior to injection.
     */
    protected void onBeforeInject() {
        // By default, do not run any additional setup prior to injection.
    }

    /**
     * This method runs after injection completes and can be overridden by a subclass in order to
     * perform custom functionality appropriate after injection.
     */
    protected void onCreateAfterInject() {
        // By default, do not run any additional logic.
    }

    /**
     * Bind a resource to the application lifetime
     *
     * This does nothing besides the null check and a warning, since resources should be scoped
     * to a different {@link ResourceScope}.
     *
     * @param resource resource to be added
     */
    @Override
    public void acquireResource(@Nonnull final Object resource) {
        // The resource is not retained. The call only warns, so its lifetime is not tied to the
        // application.
        Preconditions.checkNotNull(resource, "resource");
        DLog.warnf("Resource %s (%s) should not be scoped to the application! Find a different ResourceScope",
                resource.getClass().getSimpleName(), resource.toString());
    }

    @Override
    public void releaseResource(@Nonnull final Object resource) {
        // Nothing is released because acquireResource never keeps anything.
        Preconditions.checkNotNull(resource, "resource");
    }

    /**
     * Wraps all shared preferences of the application in a {@link SharedPreferencesProxy}.
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    /** {@inheritDoc} */
    @Override
    public boolean canSupportSynchronousInitialization() {
        // The application never allows synchronous initialization, unlike the activity.
        return false;
    }

    @Override
    public void injectInBackground() {
    }

    @Override
    public void postInjectionInitializeInBackground() {
    }

    @Override
    public void preInjectionInitializeInBackground() {
    }

    /**
     * Each concrete application must name its top-level client.
     */
    @Override
    public abstract String topLevelClient();
}
