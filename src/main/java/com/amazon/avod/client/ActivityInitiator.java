package com.amazon.avod.client;

import com.amazon.avod.client.activity.DetailPageInitiator;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** 
 * A singleton which provides access to the different activity initiators. Running within an 
 * activity which does not hold a reference to another activity may not have access to certain
 * functionality, which needs to be encapsulated in an initiator.
 */
public class ActivityInitiator {
    
    /**
     * The latch is tied to this instance, so resetInstance yields a fresh, uninitialized latch
     * along with the new instance.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    
    private DetailPageInitiator mDetailPageInitiator;

    /**
     * Lazily holds the singleton instance.
     */
    private static class SingletonHolder {
        /**
         * volatile so that the replacement made by resetInstance is visible to threads calling
         * getInstance.
         */
        private static volatile ActivityInitiator sInstance = new ActivityInitiator();
    }
    
    /**
     * Retrieve the singleton instance of the ActivityInitiator.
     * @return The singleton instance
     */
    public static ActivityInitiator getInstance() {
        return SingletonHolder.sInstance;
    }
    
    /**
     * Deep reset the singleton as if it has never been initialized. */
    public static void resetInstance() {
        // Code that already holds the previous instance keeps using it. Only later getInstance
        // calls see the reset.
        SingletonHolder.sInstance = new ActivityInitiator();
    }
    
    
    /**
     * @return true if this class has been initialized and is ready to use
     */
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }
    
    /**
     * Initialize this class with the specific initiators.
     * @param detailPageInitiator DetailPageInitiator.
     */
    public void initialize(@Nullable final DetailPageInitiator detailPageInitiator) {
        // The field is assigned between start and complete, so isInitialized reports true only
        // once the initiator is stored.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        
        // Null is accepted. getDetailPageInitiator then returns an absent Optional rather than
        // throwing.
        mDetailPageInitiator = detailPageInitiator;
        
        mInitializationLatch.complete();
    }
    
    /**
     * Gets Optional DetailPageInitiator instance. Its guaranteed to throw {@link IllegalStateException}
     * if this class is not initialized.
     * @return Instance of detailPageInitiator.
     */
    @Nonnull
    public Optional<DetailPageInitiator> getDetailPageInitiator() {
        // Throws IllegalStateException until initialize has completed, even if the stored value
        // would be null.
        mInitializationLatch.checkInitialized();
        return Optional.fromNullable(mDetailPageInitiator);
    }
}
