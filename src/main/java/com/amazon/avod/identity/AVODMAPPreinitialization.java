/*
 * Wraps a supplied MAP preinitialization task in a reentrant initializer with one shared instance.
 * setInitializationDependencies stores the task and completes the dependency latch. initialize
 * then runs the task under its own latch with a 30-second budget. AVODMAPInit calls
 * initializeAndWaitUninterruptibly, which blocks until that latch completes, so MAP initialization
 * starts only after preinitialization ends.
 */
package com.amazon.avod.identity;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manages an initializable element which runs the MAP preinitialization task.
 */
public class AVODMAPPreinitialization extends ReentrantInitializer {
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private MAPPreinitializationTask mMapPreinitializationTask;
    
    public static AVODMAPPreinitialization getInstance() {
        return SingletonHolder.sInstance;
    }
    
    private AVODMAPPreinitialization() { }
    
    public void setInitializationDependencies(@Nonnull final MAPPreinitializationTask task) {
        mDependenciesLatch.start(30L, TimeUnit.SECONDS);
        // The task must be set before initialize runs, because initialize calls it without a null
        // check.
        mMapPreinitializationTask = Preconditions.checkNotNull(task, "mapPreinitializationTask");
        mDependenciesLatch.complete();
    }
    
    @Override
    protected void initialize() throws InitializationException {
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        
        // Perform/verify preinitialization
        mInitializationLatch.updateProgress("PreinitializationTask");
        mMapPreinitializationTask.preinitialize();
        
        mInitializationLatch.complete();
    }
    
    public void initializeAndWaitUninterruptibly() {
        startInitializationAsync();
        waitOnInitializationUninterruptibly();
    }
    
    private void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
    
    private static class SingletonHolder {
        private static volatile AVODMAPPreinitialization sInstance = new AVODMAPPreinitialization();
    }

    /**
     * Implementations hold the actual preinitialization work, and this class only sequences it and
     * waits on it.
     */
    public interface MAPPreinitializationTask {
        void preinitialize();
    }
}
