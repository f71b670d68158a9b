package com.amazon.avod.history;

import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.db.DBUserActivityHistory;
import com.amazon.avod.db.upgrade.DBUserActivityHistoryUpgradeManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Central holder for {@link UserActivityHistory} and {@link UserActivityHistoryReader}. There should only be one instance of these two classes shared
 * by all of the clients here. This prevents inconsistent modification to your data.
 */
public class UserActivityHistoryProvider {
    private final InitializationLatch mInitializationLatch;
    private UserActivityHistory mUserActivityHistory;
    private UserActivityHistoryReader mUserActivityHistoryReader;

    /**
     * Holder for the singleton instance.
     */
    private static final class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, which creates the instance
         * lazily. volatile makes an instance replaced by resetInstance visible to other threads.
         */
        private static volatile UserActivityHistoryProvider sInstance = new UserActivityHistoryProvider();
    }

    /**
     * @return The singleton instance.
     */
    @Nonnull
    public static UserActivityHistoryProvider getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Replaces the singleton with a fresh instance, so that it can be initialized again with a new context.
     * <p>
     * Note that this does not reinitialize the newly created instance.
     */
    public static void resetInstance() {
        // Callers that already hold the old instance keep using it. The new instance must have
        // initialize called on it before its getters are used.
        SingletonHolder.sInstance = new UserActivityHistoryProvider();
    }

    private UserActivityHistoryProvider() {
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Initialize the provider. This must be called before using either of the getters.
     *
     * @param context An Android Context to use.
     */
    public void initialize(@Nonnull final Context context) {
        // Reader and writer are assigned between start and complete, so anything the latch lets
        // through after complete sees both fields set.
        mInitializationLatch.start(60, TimeUnit.SECONDS);

        // memoize builds the upgrade manager and the database definition once, on first use, then
        // reuses them.
        final DBOpenHelperSupplier dbOpenHelperSupplier =
                new DBOpenHelperSupplier(context, Suppliers.memoize(DBUserActivityHistoryUpgradeManager::new), Suppliers.memoize(DBUserActivityHistory::new));
        // Reader and writer share this lock and the helper supplier, so access through either one
        // is serialized on the same monitor.
        final Object databaseLock = new Object();

        mUserActivityHistoryReader = new UserActivityHistoryReader(dbOpenHelperSupplier, databaseLock);
        mUserActivityHistory = new UserActivityHistory(dbOpenHelperSupplier, databaseLock);

        mInitializationLatch.complete();
    }

    /**
     * @return A UserActivityHistory object to use for "writing" to the user activity history.
     */
    @Nonnull
    public UserActivityHistory getWriter() {
        // The latch check guards against use before initialize.
        mInitializationLatch.checkInitialized();

        return mUserActivityHistory;
    }

    /**
     * @return A UserActivityHistoryReader object to use for "reading" from the user activity history.
     */
    @Nonnull
    public UserActivityHistoryReader getReader() {
        mInitializationLatch.checkInitialized();

        return mUserActivityHistoryReader;
    }

    /**
     * For callers on other threads that must not touch the getters until initialize has completed.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }
}
