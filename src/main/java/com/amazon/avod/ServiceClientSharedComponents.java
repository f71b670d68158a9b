package com.amazon.avod;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpCallerBuilderImpl;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.bolthttp.HttpInterceptor;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Process-wide holder of identity, session, localization and token cache used to build HTTP
 * callers. Its getters return null until initializeServiceClient has finished.
 */
public class ServiceClientSharedComponents {

    /**
     * Threadsafe holder of our static instance.
     */
    private static class SingletonHolder {
        /** Hold the static instance. */
        public static volatile ServiceClientSharedComponents sInstance = new ServiceClientSharedComponents();
    }

    /**
     * Get the static instance of the singleton.
     * @return the instance of the singleton
     */
    public static ServiceClientSharedComponents getInstance() {
        // The holder is loaded on first use, which creates the instance lazily. Because the field
        // is volatile, other threads see an instance swapped in by reset or set.
        return ServiceClientSharedComponents.SingletonHolder.sInstance;
    }

    /**
     * Resets the instance of this singleton. Only intended for use in tests.
     */
    public static void resetInstance() {
        // The new instance is uninitialized, and its components stay null until initialized again.
        ServiceClientSharedComponents.SingletonHolder.sInstance = new ServiceClientSharedComponents();
    }

    /**
     * Sets singleton instance. Should never be used except for in unit tests.
     */
    public static void setInstance(@Nonnull final ServiceClientSharedComponents instance) {
        ServiceClientSharedComponents.SingletonHolder.sInstance = instance;
    }

    private final InitializationLatch mInitializationLatch;
    private final HttpClientConfig mHttpClientConfig;

    // Note: These variables are set later by initializeServiceClient().
    private DeviceIdentity mDeviceProperties;
    private AndroidIdentity mIdentity;
    private SessionManager mSessionManager;
    private TokenCache mTokenCache;
    private AndroidLocalization mLocalization;
    private HttpInterceptor mCustomHttpInterceptor;

    // Private constructor; the remaining fields are set through initializeServiceClient().
    private ServiceClientSharedComponents() {
        this.mInitializationLatch = new InitializationLatch(this);
        this.mHttpClientConfig = HttpClientConfig.getInstance();

        this.mDeviceProperties = null;
        this.mIdentity = null;
        this.mSessionManager = null;
        this.mTokenCache = null;
        this.mLocalization = null;
        this.mCustomHttpInterceptor = null;
    }

    /**
     * This must be called before this instance can be used!
     */
    public void initializeServiceClient(@Nonnull final AndroidIdentity identity,
                                        @Nonnull final DeviceIdentity deviceProperties,
                                        @Nonnull final SessionManager sessionManager,
                                        @Nonnull final AndroidLocalization localization,
                                        @Nullable final HttpInterceptor customHttpInterceptor) {
        // ServiceClient must be initialized first. Otherwise this throws IllegalStateException
        // before the latch starts.
        Preconditions.checkState(ServiceClient.getInstance().isInitialized(),
                "serviceClient must be initialized before initializing the shared components");

        // Starts the latch with a 30-second limit before any field is assigned. Waiters block
        // until complete() below.
        this.mInitializationLatch.start(30, TimeUnit.SECONDS);

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ServiceClientSharedComponents:init");
        this.mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        this.mIdentity = Preconditions.checkNotNull(identity, "identity");
        this.mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        // Safe to dereference identity here only because the null check above has already run.
        this.mTokenCache = identity.getBearerTokenCache();
        this.mLocalization = Preconditions.checkNotNull(localization, "localization");
        this.mCustomHttpInterceptor = customHttpInterceptor;
        // Runs only after every field is set, so threads released by the latch see them filled in.
        // If a check above throws, the latch is never completed and the trace is not ended.
        this.mInitializationLatch.complete();
        Profiler.endTrace(traceKey);
    }

    public void initialize(@Nonnull final Identity identity,
                           @Nonnull final DeviceProperties deviceProperties,
                           @Nonnull final SessionManager sessionManager,
                           @Nonnull final Localization localization) {

        // Same as initializeServiceClient with no custom interceptor.
        initializeServiceClient(identity, deviceProperties, sessionManager, localization, null);
    }

    public HttpClientConfig getHttpClientConfig() {
        return mHttpClientConfig;
    }

    public AndroidLocalization getLocalization() {
        return mLocalization;
    }

    /**
     * @return the device properties (may be null)
     */
    public DeviceIdentity getDeviceProperties() {
        return mDeviceProperties;
    }

    /**
     * @return the identity
     */
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /**
     * @return the token cache
     */
    public TokenCache getTokenCache() {
        return mTokenCache;
    }

    public <T> HttpCallerBuilder<T> newHttpCallerBuilder() {
        // Each call builds a new caller bound to this instance's components.
        return new HttpCallerBuilderImpl<>(this, MetricsDebugger.getInstance());
    }

    /**
     * Waits uninterruptibly for this object to be initialized.
     */
    public void waitForInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    /**
     * Invalidate cache of tokens.
     */
    public void invalidate() {
        // Needs a completed initialization first. Until then mTokenCache is null and this throws
        // NullPointerException.
        mTokenCache.clearCache();
    }

    /**
     * @return the custom {@link HttpInterceptor}. If client did not set one, then will be null.
     */
    @Nullable
    public HttpInterceptor getCustomHttpInterceptor() {
        return mCustomHttpInterceptor;
    }
}
