/*
 * Runs MAP initialization as a reentrant initializer whose shared instance lives in a holder
 * class. Callers must first supply a Context through setInitializationDependencies. initialize
 * then waits for MAP preinitialization to finish, and only after that initializes MAP with the
 * context, reporting each stage to a latch with a 30-second budget.
 * initializeAndWaitUninterruptibly starts the work asynchronously and blocks the caller until that
 * latch completes.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.MAPInit;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Takes care of initializing MAP after its preinitialization has completed.
 */
public class AVODMAPInit extends ReentrantInitializer {
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private Context mContext;
    
    public static AVODMAPInit getInstance() {
        return SingletonHolder.sInstance;
    }

    public static void resetInstance() {
        SingletonHolder.sInstance = new AVODMAPInit();
    }
    
    public static void setInstance(@Nonnull final AVODMAPInit instance) {
        SingletonHolder.sInstance = instance;
    }
    
    private AVODMAPInit() { }
    
    public void setInitializationDependencies(@Nonnull final Context context) {
        // Completing the inherited dependency latch around storing the context marks it as
        // supplied for initialize.
        mDependenciesLatch.start(30L, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mDependenciesLatch.complete();
    }
    
    @Override
    protected void initialize() throws InitializationException {
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        
        // Perform/verify preinitialization
        mInitializationLatch.updateProgress("PreinitializationTask");
        // MAPInit must not run before preinitialization ends, and this call blocks until it does.
        AVODMAPPreinitialization.getInstance().initializeAndWaitUninterruptibly();
        
        mInitializationLatch.updateProgress("MAPInit");
        MAPInit.getInstance(mContext).initialize();
        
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
        /**
         * Volatile, so an instance swapped in by resetInstance or setInstance is seen by other
         * threads.
         */
        private static volatile AVODMAPInit sInstance = new AVODMAPInit();
    }
}
