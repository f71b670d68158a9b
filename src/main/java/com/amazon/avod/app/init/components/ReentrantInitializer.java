package com.amazon.avod.app.init.components;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.InitializationLatch;

/**
 * This class will initialize based on its initialize method or the 
 * initialization of its dependencies, whichever comes later. The
 * initialize method can be safely called whatever the current initialized 
 * status is of the dependencies. If the initialize method is called 
 * before the dependencies are initialized, then it will be called once 
 * the dependencies are initialized. If the dependencies are initialized 
 * first, then the initialize method will be called immediately. Either 
 * way, the subclass doesn't have to worry about whether or not 
 * dependencies are set up before its initialize method is called.
 * 
 */
public abstract class ReentrantInitializer {
    /**
     * Override this method to actually do the initialization.
     * It runs on a background thread once mDependenciesLatch is complete.
     * 
     * @throws InitializationException
     */
    protected abstract void initialize() throws InitializationException;
    
    private final Object mStartInitializationLock = new Object();
    private boolean mHasInitializationStarted = false;
    
    protected final InitializationLatch mDependenciesLatch =  
        new InitializationLatch(String.format("%s:%s",
                this.getClass().getSimpleName(), "Dependencies"));
        
    /**
     * The lock makes the check and set atomic, so concurrent callers start at most one thread per
     * instance; later calls return at once without waiting for initialize to finish.
     */
    public void startInitializationAsync() {
        synchronized (mStartInitializationLock) {
            // already started
            if (mHasInitializationStarted) {
                return;
            }
            
            class RunInitialization implements Runnable { 
                @Override
                public void run() { 
                    // block until the dependencies are initialized
                    mDependenciesLatch.waitOnInitializationUninterruptibly();
                    try {
                        initialize();
                    } catch (InitializationException ie) {
                        // Only InitializationException is reported to the tracker; other
                        // exceptions are not caught here.
                        AppInitializationTracker.getInstance().notifyInitializationError(ie);
                    }
                }
            }
            
            ProfiledThread.startFor(new RunInitialization(),
                    String.format("%s:%s", "Initialize", getClass().getSimpleName()));
            // The flag is set only after startFor returns, so if starting the thread throws, the
            // flag stays false and a later call can try again.
            mHasInitializationStarted = true;
        }
    }
}
