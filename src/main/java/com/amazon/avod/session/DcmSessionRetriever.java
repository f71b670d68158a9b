package com.amazon.avod.session;

import android.content.Context;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.client.metrics.common.Priority;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DcmSessionRetriever is a {@link SessionRetriever} implementation that reads session IDs from the
 * metrics service, retrying until one is available or the configured timeout elapses.
 */
public class DcmSessionRetriever implements SessionRetriever {
    
    /**
     * retrieveSessionId checks that this latch completed, so initialize must run first.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /* Created in #initialize(Context). */
    private volatile MetricsFactory mMetricsFactory = null;
    
    /* Initialized in constructor. */
    private final SessionConfigSupplier mConfigSupplier;
    
    DcmSessionRetriever(@Nonnull final SessionConfigSupplier configSupplier) {
        mConfigSupplier = Preconditions.checkNotNull(configSupplier);
    }
    
    /** Creates a DcmSessionRetriever with default SessionConfigSupplier. */
    public DcmSessionRetriever() {
        this(SessionConfigSupplier.getInstance());
    }
    
    @Override
    public void initialize(@Nonnull final Context context) {
        // complete() is reached only if the factory lookup and the first event both succeed.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        
        // Must be assigned before rebindServiceHack, which dereferences the factory.
        mMetricsFactory = Preconditions.checkNotNull(AndroidMetricsFactoryImpl.getInstance(context));
        
        rebindServiceHack();
        mInitializationLatch.complete();
    }

    @Override
    public String retrieveSessionId() throws InterruptedException, ExecutionException {
        mInitializationLatch.checkInitialized();
        Profiler.trigger(SessionTags.RETRIEVER_TYPE_DCM);
        
        final SessionConfig serverConfig = mConfigSupplier.getServerConfig();
        
        DLog.devf("Using config %s", serverConfig);
        
        /* We are using the androidTicker here; this library will use the value to calculate elapsed real
         * time. */
        final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());
        
        try {
            /* This will return as soon as the first DCM read is successful. Otherwise it will
             * continually retry until the timeout is elapsed, in which case it will throw an exception. */
            String sessionId = readCurrentSessionId();
            // The first read happens at once. The timeout is checked before each sleep, so the
            // total time can pass it by up to one interval plus a read. With the 2000ms/100ms
            // defaults this gives about 20 retries. A zero timeout allows exactly one read.
            while (null == sessionId && 
                    stopwatch.elapsed(TimeUnit.MILLISECONDS) < serverConfig.getDcmRetrievalTimeoutMillis()) {
                // An interrupt here propagates as InterruptedException. A zero interval retries
                // without pausing.
                Thread.sleep(serverConfig.getDcmRetryIntervalMillis());
                sessionId = readCurrentSessionId();
            }
            
            if (null == sessionId) {
                // The TimeoutException cause lets callers tell a timeout apart from other
                // failures.
                throw new ExecutionException(String.format(Locale.US,
                        "Timed out after %dms", stopwatch.elapsed(TimeUnit.MILLISECONDS)),
                        new TimeoutException());
            }
            
            DLog.devf("Retrieved sessionId [%s] after %dms.", sessionId, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            
            return sessionId;
        } finally {
            stopwatch.stop();
        }
    }

    /**
     * Note that this will "poke" the service that DCM is talking to by sending it an event.
     * 
     * @return The sessionId, or null if none.
     */
    private @Nullable String readCurrentSessionId() {
        // Every attempt records one event before reading, so retries also send events.
        rebindServiceHack();
        // An empty ID counts as missing, so the loop keeps retrying.
        return Strings.emptyToNull(mMetricsFactory.getSessionID());
    }
    
    // TODO Revisit this and see if there's a prettier way to do this
    private void rebindServiceHack() {
        // Records a throwaway counter event. This runs once in initialize and again before every
        // read.
        final MetricEvent event = mMetricsFactory.createMetricEvent("ATVAndroid", "ForceUpdateHack");
        event.incrementCounter("FakeCounter", 1.0d);
        mMetricsFactory.record(event, Priority.NORMAL);
    }
}
