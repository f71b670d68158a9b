/*
 * Keeps one shared cache of display sizes, a copy of the Android Configuration, and values derived
 * from it: an orientation bucket, a smallest-width bucket and a combined metric pivot string.
 * initialize must run first. It stores the latch, fills the two size Points from the default
 * display, builds the cache, and then completes the latch. Every getter calls checkInitialized on
 * that latch before it reads. createCache and updateCache write under the write lock, and most
 * getters read under the read lock. The instance held in SingletonHolder can be replaced through
 * resetInstance or setInstance.
 */
package com.amazon.avod.util.display.metrics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Caches commonly used Configuration items.
 */
public class ConfigurationCache {
    /**
     * Stays null until initialize runs, so calling any getter or
     * waitOnInitializationUninterruptibly before initialize dereferences null.
     */
    private InitializationLatch mInitLatch;
    /**
     * Guards the cached Configuration and the three derived fields: readers share the lock, while
     * createCache and updateCache hold it exclusively.
     */
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    @Nonnull
    public static ConfigurationCache getInstance() {
        // Returns whatever instance the holder holds right now; because the field is volatile, a
        // replacement is seen by other threads.
        return SingletonHolder.sInstance;
    }

    public static void resetInstance() {
        // The new instance is uninitialized, so initialize must be called on it again before any
        // getter.
        SingletonHolder.sInstance = new ConfigurationCache();
    }

    public static void setInstance(@Nonnull final ConfigurationCache configurationCache) {
        Preconditions.checkNotNull(configurationCache, "configurationCache");
        SingletonHolder.sInstance = configurationCache;
    }

    /**
     * The JVM builds the first instance only when this holder class is first used.
     */
    static class SingletonHolder {
        private static volatile ConfigurationCache sInstance = new ConfigurationCache();
    }

    /**
     * A private copy of the last applied Configuration, which updateCache compares incoming
     * configurations against.
     */
    private Configuration mConfigurationCached;
    /**
     * Filled by getRealSize only on API 17 and above; on older releases it keeps the values of the
     * Point passed in.
     */
    private Point mFullDisplayInfo;
    private Resources mResources;
    private Point mUsableDisplayInfo;

    private Orientation mOrientationEnumCached;
    private SmallestWidth mSmallestWidthEnumCached;
    /**
     * Has the form "orientation:smallestwidth", for example "port:sw360dp".
     */
    private String mPmetPivotStringCached;

    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Convenience overload that supplies empty Points and a new latch bound to this cache.
        this.initialize(context, new Point(), new Point(), new InitializationLatch(this));
    }

    public void initialize(
            @Nonnull final Context context,
            @Nonnull final Point usableDisplayInfo,
            @Nonnull final Point fullDisplayInfo,
            @Nonnull final InitializationLatch initLatch) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(usableDisplayInfo, "usableDisplayInfo");
        Preconditions.checkNotNull(fullDisplayInfo, "fullDisplayInfo");
        mInitLatch = initLatch;
        // The latch is started before any state is filled and completed only at the end of this
        // method, so the cache is built by the time initialization completes.
        initLatch.start(30L, TimeUnit.SECONDS);
        this.mUsableDisplayInfo = usableDisplayInfo;
        this.mFullDisplayInfo = fullDisplayInfo;

        mResources = context.getResources();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        // getRealSize needs JELLY_BEAN_MR1, and this is why the portrait and landscape Px getters
        // fall back to the usable size on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(mFullDisplayInfo);
        }
        display.getSize(mUsableDisplayInfo);

        createCache(mResources.getConfiguration());
        mInitLatch.complete();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * @return the plain pixel value of the width of the screen
     */
    public int getPortraitScreenWidthPx() {
        // Picks the shorter side whatever the current orientation, so a 1920x1080 display gives
        // 1080 here and 1920 from getLandscapeScreenWidthPx.
        mInitLatch.checkInitialized();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Math.min(mFullDisplayInfo.x, mFullDisplayInfo.y);
        }
        return Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
    }

    /**
     * @return the plain pixel value of the width of the screen
     */
    public int getLandscapeScreenWidthPx() {
        mInitLatch.checkInitialized();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Math.max(mFullDisplayInfo.x, mFullDisplayInfo.y);
        }
        return Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
    }

    /**
     * @return the plain pixel value of the width of the screen
     */
    public int getUsableScreenWidthPx() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            // The current orientation picks the side: for a usable size of 1080x1920, landscape
            // gives a width of 1920 and portrait gives 1080. isLandscapeOrientation takes the read
            // lock again, which works because the read lock is reentrant.
            return isLandscapeOrientation() ? Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y) : Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * @return the plain pixel value of the height of the screen
     */
    public int getUsableScreenHeightPx() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            // Mirrors getUsableScreenWidthPx: landscape takes the shorter side as the height and
            // portrait takes the longer one.
            return isLandscapeOrientation()
                    ? Math.min(mUsableDisplayInfo.x, mUsableDisplayInfo.y)
                    : Math.max(mUsableDisplayInfo.x, mUsableDisplayInfo.y);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public boolean isLandscapeOrientation() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            // Any value other than ORIENTATION_LANDSCAPE, including undefined, counts as not
            // landscape.
            return mConfigurationCached.orientation == Configuration.ORIENTATION_LANDSCAPE;
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Nonnull
    public Orientation getOrientationEnum() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            return mOrientationEnumCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    public int getPortraitScreenWidthDp() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            // Uses the dp sizes from the cached Configuration rather than the pixel Points, taking
            // the shorter of width and height.
            return Math.min(mConfigurationCached.screenWidthDp, mConfigurationCached.screenHeightDp);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public int getLandscapeScreenWidthDp() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            return Math.max(mConfigurationCached.screenWidthDp, mConfigurationCached.screenHeightDp);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Nonnull
    public SmallestWidth getSmallestWidthDpEnum() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            return mSmallestWidthEnumCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Nonnull
    public String getPmetPivotString() {
        mInitLatch.checkInitialized();
        mLock.readLock().lock();
        try {
            return mPmetPivotStringCached;
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Replaces everything without conditions. Both enums must be set before updatePmetPivotCached,
     * because that method reads both of them. The Configuration is copied so that later changes to
     * the caller's object do not reach the cache.
     */
    public void createCache(@Nonnull final Configuration configuration) {
        Preconditions.checkNotNull(configuration, "configuration");
        mLock.writeLock().lock();
        try {
            mConfigurationCached = new Configuration(configuration);
            updateOrientationEnum(configuration);
            updateSmallestWidthEnum(configuration);
            updatePmetPivotCached();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Needs createCache to have run first, as the null check on the cached copy shows. If nothing
     * changed, it returns early; otherwise it recomputes only the fields whose inputs differ.
     */
    public void updateCache(@Nonnull final Configuration configuration) {
        Preconditions.checkNotNull(configuration, "configuration");
        Preconditions.checkNotNull(mConfigurationCached, "mConfigurationCached");
        mLock.writeLock().lock();
        try {
            if (configuration.equals(mConfigurationCached)) {
                return;
            }

            // Compares against the old copy, so these checks must come before the copy is replaced
            // below. If both orientation and width change, the pivot is rebuilt twice, and the
            // second build sees both new enums.
            if (!(mConfigurationCached.orientation == configuration.orientation)) {
                updateOrientationEnum(configuration);
                updatePmetPivotCached();
            }
            if (!(mConfigurationCached.smallestScreenWidthDp == configuration.smallestScreenWidthDp)) {
                updateSmallestWidthEnum(configuration);
                updatePmetPivotCached();
            }
            mConfigurationCached = new Configuration(configuration);
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void updateOrientationEnum(final Configuration configuration) {
        // Any orientation that is not landscape maps to PORTRAIT.
        mOrientationEnumCached = Orientation.getOrientation(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void updateSmallestWidthEnum(final Configuration configuration) {
        // Turns smallestScreenWidthDp into a bucket; getSmallestWidth checks that the value is
        // positive.
        mSmallestWidthEnumCached = SmallestWidth.getSmallestWidth(configuration.smallestScreenWidthDp);
    }

    private void updatePmetPivotCached() {
        // PORTRAIT with DP_360, for example, gives "port:sw360dp".
        mPmetPivotStringCached = mOrientationEnumCached.toReportableString() + ":" + mSmallestWidthEnumCached.toReportableString();
    }
}
