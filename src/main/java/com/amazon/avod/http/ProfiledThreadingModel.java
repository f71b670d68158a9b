/*
 * Supplies the executor that runs service requests asynchronously: a fixed pool of four threads,
 * named for ServiceClient requests and built once per instance.
 */
package com.amazon.avod.http;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.bolthttp.BoltConfig;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * Runs asynchronously executed service requests on a profiled, named thread pool.
 */
class ProfiledThreadingModel implements BoltConfig.ThreadingModel {
    private static final int REQUEST_THREAD_POOL_SIZE = 4;

    /**
     * Core threads may expire when idle, so an idle pool need not keep all four threads alive.
     */
    private final Executor mRequestExecutor = ExecutorBuilder.newBuilderFor(ServiceClient.class, "Request")
            .withFixedThreadPoolSize(REQUEST_THREAD_POOL_SIZE)
            .allowCoreThreadExpiry()
            .build();

    @Nonnull
    @Override
    public Executor getRequestExecutor() {
        return mRequestExecutor;
    }
}
