/*
 * Process-wide holder that picks a SessionRetriever from the configured type, initializes it once,
 * and caches the last session id it fetched. The overrides must come before initialize, because
 * initialize reads the type and the provider only once. retrieveSessionId and getSessionId are
 * guarded by the initialization latch. resetInstance builds a new manager with a new provider map,
 * but it keeps sharing the SessionConfigSupplier singleton.
 */
package com.amazon.avod.session;

import android.content.Context;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Sets up all configurations for {@link SessionRetriever}, initializes the retriever, and then 
 * expose its accessors. 
 */
public class SessionManager {
    
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /* In a normal execution flow, retriever is set in initialized by getInstance().initialize(). */
    private volatile SessionRetriever mRetriever = null;
    /**
     * Stays null until a retrieval succeeds. It is volatile so that getSessionId on other threads
     * sees the latest value.
     */
    private volatile String mSessionId = null;
    
    private static class SingletonHolder {
        /**
         * This field is non-final and volatile so that resetInstance can swap the instance and
         * readers see the new one.
         */
        private static volatile SessionManager sInstance = new SessionManager();
    }
    
    /* Initialized in constructor */
    private final SessionConfigSupplier mConfigSupplier;
    private final TypedSessionRetrieverProvider mRetrieverProvider;
    
    public static SessionManager getInstance() {
        return SingletonHolder.sInstance;
    }
    
    public static void resetInstance() {
        // Provider overrides made on the old instance are lost. A default-type override survives,
        // because it lives in the shared SessionConfigSupplier.
        SingletonHolder.sInstance = new SessionManager();
    }
    
    /**
     * The package-private constructor lets both collaborators be supplied directly.
     */
    SessionManager(@Nonnull final SessionConfigSupplier configSupplier, 
            @Nonnull final TypedSessionRetrieverProvider retrieverProvider) {
        mConfigSupplier = Preconditions.checkNotNull(configSupplier);
        mRetrieverProvider = Preconditions.checkNotNull(retrieverProvider);
    }
    
    private SessionManager() {
        this(SessionConfigSupplier.getInstance(), new TypedSessionRetrieverProvider());
    }
    
    public void overrideRetrieverProvider(@Nonnull final SessionRetrieverType type, 
            @Nonnull final Provider<SessionRetriever> provider) {
        // The retriever is chosen only once in initialize(), so a provider registered after that
        // would have no effect.
        mInitializationLatch.checkNotStarted();
        mRetrieverProvider.overrideRetrieverProvider(type, provider);
    }
    
    /* TODO: Start checking for state preconditions within {@link SessionConfigSupplier} */
    /** 
     * Modifies the default configuration with the passed in retriever type.
     * If retrieverType is null, the default retriever type is used.
     */
    public void overrideDefaultRetrieverType(@Nullable final SessionRetrieverType retrieverType) {
        mInitializationLatch.checkNotStarted();
        mConfigSupplier.overrideDefaultRetrieverType(retrieverType);
    }
    
    public void initialize(@Nonnull final Context context) {
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, SessionTags.TRACE_INITIALIZATION);

        // The type is read a single time here. mRetriever does not follow later config changes.
        final SessionRetrieverType type = mConfigSupplier.getServerConfig().getRetrieverType();
        
        // forType throws IllegalStateException for an unconfigured type or a null retriever. In
        // that case the latch has started but is never completed.
        mRetriever = mRetrieverProvider.forType(type);
        mRetriever.initialize(context);
        
        DLog.logf("Using retriever type %s.", type);
        
        Profiler.endTrace(traceKey);
        // This line is reached only if the retriever's initialize returned normally.
        mInitializationLatch.complete();
    }

    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
    
    /**
     * Retrieve session ID. On failure the current session ID is kept.
     */
    public synchronized void retrieveSessionId() {
        // Because the method is synchronized, concurrent calls run one at a time. A DCM retrieval
        // can block for up to its timeout, and the last call to finish sets the id.
        mInitializationLatch.checkInitialized();
        Profiler.trigger(SessionTags.RETRIEVAL_START);
        
        // Reads the volatile field once, so the log lines and the call all use the same retriever.
        final SessionRetriever retriever = mRetriever;
        try {
            final String sessionId = retriever.retrieveSessionId();
            DLog.devf("Successfully retrieved sessionId \"%s\" from %s.", sessionId, retriever);
            // NoopSessionRetriever returns null, so a successful retrieval can store null.
            mSessionId = sessionId;
            Profiler.trigger(SessionTags.RETRIEVAL_SUCCESS);
        } catch (final InterruptedException ie) {
            DLog.exceptionf(ie, "Interrupted while retrieving from %s. Keeping current sessionId.", retriever);
            Profiler.trigger(SessionTags.RETRIEVAL_FAILURE);
            // The exception is swallowed, so the interrupt flag is set again for the caller's code
            // to see.
            Thread.currentThread().interrupt();
        } catch (final ExecutionException ee) {
            DLog.exceptionf(ee, "Failed to retrieve from %s. Keeping current sessionId.", retriever);
            Profiler.trigger(SessionTags.RETRIEVAL_FAILURE);
        }
    }
    
    public String getSessionId() {
        mInitializationLatch.checkInitialized();
        // This method is not synchronized, so it can return the previous id while a retrieval is
        // still running.
        return mSessionId;
    }
}
