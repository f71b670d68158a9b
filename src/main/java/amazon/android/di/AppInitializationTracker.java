package amazon.android.di;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.DLog;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/**
 * Tracks the stages of the application's start: the application's injection, the application's
 * initialization, and the initialization of the first activity. Components wait here for the
 * stages they depend on; each stage is released once.
 */
public class AppInitializationTracker {

    private static class SingletonHolder {
        private static final AppInitializationTracker INSTANCE = new AppInitializationTracker();
    }

    public static AppInitializationTracker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final CountDownLatch mApplicationInjectionLatch = new CountDownLatch(1);
    private final CountDownLatch mApplicationInitializationLatch = new CountDownLatch(1);
    private final CountDownLatch mActivityInitializationLatch = new CountDownLatch(1);

    AppInitializationTracker() {
    }

    /**
     * @return true once the application has finished initializing.
     */
    public boolean isInitialized() {
        return mApplicationInitializationLatch.getCount() == 0;
    }

    public void releaseApplicationInjectionLatch() {
        mApplicationInjectionLatch.countDown();
    }

    public void releaseApplicationInitializationLatch() {
        mApplicationInitializationLatch.countDown();
    }

    public void releaseActivityInitializationLatch() {
        mActivityInitializationLatch.countDown();
    }

    public void waitUntilAfterApplicationInjectionUninterruptibly(@Nonnull final String waiter) {
        await(mApplicationInjectionLatch, waiter, "application injection");
    }

    public void waitUntilAfterApplicationInitializationUninterruptibly(@Nonnull final String waiter) {
        await(mApplicationInitializationLatch, waiter, "application initialization");
    }

    public void waitUntilAfterActivityInitializationUninterruptibly(@Nonnull final String waiter) {
        await(mActivityInitializationLatch, waiter, "activity initialization");
    }

    /**
     * Reports an initialization step that failed. The stages are left as they are.
     */
    public void notifyInitializationError(@Nonnull final InitializationException exception) {
        DLog.exceptionf(exception, "AppInit: initialization failed (%s)", exception.getErrorCode());
    }

    private static void await(@Nonnull final CountDownLatch latch, @Nonnull final String waiter, @Nonnull final String stage) {
        if (latch.getCount() > 0) {
            DLog.devf("AppInit: %s waiting for %s", waiter, stage);
            Uninterruptibles.awaitUninterruptibly(latch);
        }
    }
}
