package com.amazon.avod.util;

import com.amazon.avod.client.loadlistener.LoadEventListener;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listens to child image load events, counts the images that have loaded. When all images have loaded,
 * it will call the root listener. Only apply to one page index with an underlying set of views. MUST lock
 * in the load target when the target views are currently in view and visible, or else the load treats
 * the out-of-view images as already loaded.
 */
public class IdSetLoadTracker {
    /**
     * Dummy load event listener. Used when this class has already been locked in, so no further images are tracked.
     */
    private static final LoadEventListener NO_OP_LOAD_LISTENER = new LoadEventListener() {
        @Override
        public void onLoad() {
        }
    };

    /**
     * Ids registered but not yet loaded. Filtering and each load callback remove ids, and an empty
     * set while locked means every tracked image has loaded.
     */
    private final Set<Integer> mIdsToLoad = Sets.newHashSet();

    /**
     * Loaded ids are kept so that getNumberOfImagesTracked can still count them after they leave
     * mIdsToLoad.
     */
    private final Set<Integer> mIdsLoaded = Sets.newHashSet();

    @Nullable
    private LoadEventListener mLoadListener;

    private boolean mLockedIn = false;
    /**
     * Ensures the parent listener is notified at most once between resets.
     */
    private boolean mReportedLoad = false;

    /**
     * Reset all fields to starting values.
     */
    public void reset() {
        // The parent listener is kept, so after a new round of registration and lock-in the same
        // listener is notified again.
        mIdsToLoad.clear();
        mIdsLoaded.clear();
        mReportedLoad = false;
        mLockedIn = false;
    }

    /**
     * Set the parent load event listener that will be notified when all of the images under it have loaded
     * @param loadListener Parent listener to be notified
     */
    public void setLoadListener(@Nullable final LoadEventListener loadListener) {
        mLoadListener = loadListener;
    }

    /**
     * Filter out views to track based on which ids are currently visible, then locks in the views to track.
     * Once the views are locked in, no more ids can be registered. Bounds must be positive and non-negative.
     * @param startPosition starting bounds of visible views (i.e. top-most view visible)
     * @param totalVisibleCount total number of expected views to be visible (i.e. how many views were gotten from
     *                          adapter)
     */
    public void filterAndLockInViews(final @Nonnegative int startPosition, final int totalVisibleCount) {
        Preconditions2.checkNonNegative(startPosition, "startPosition");
        Preconditions2.checkPositive(totalVisibleCount, "totalVisibleCount");
        if (!mLockedIn) {
            // The window is inclusive: start 3 with 4 visible covers ids 3 through 6.
            final int endPosition = startPosition + totalVisibleCount - 1;
            final Iterator<Integer> iter = mIdsToLoad.iterator();
            while (iter.hasNext()) {
                final Integer next = iter.next();
                // Filter out ids in mIdsToLoad based on visibility
                if (next > endPosition || next < startPosition) {
                    iter.remove();
                }
            }
            final Iterator<Integer> loadedIter = mIdsLoaded.iterator();
            while (loadedIter.hasNext()) {
                final Integer next = loadedIter.next();
                if (next > endPosition || next < startPosition) {
                    loadedIter.remove();
                }
            }
        }
        // Runs even when already locked, in which case filtering was skipped. If no registered id
        // falls in the window, the set is now empty and the listener fires immediately.
        lockInViews();
    }

    /**
     * Lock in views to count. Once called, new image ids cannot be tracked.
     */
    public void lockInViews() {
        mLockedIn = true;
        attemptToFire();
    }

    /**
     * @return whether this object has been locked by a call to {@code filterAndLockInViews} or {@code lockInViews}.
     */
    public boolean isLocked() {
        return this.mLockedIn;
    }

    /**
     * Given an image id, provide a listener specific for that image id. If the tracker is locked,
     * does nothing.
     * @param id the image id to specifically track
     * @return callback listener for the tracked load id
     */
    @Nonnull
    public LoadEventListener registerAndCreateCallback(final int id) {
        if (mLockedIn) {
            // Ids offered after lock-in are not counted, and their image loads are ignored.
            return NO_OP_LOAD_LISTENER;
        }
        mIdsToLoad.add(id);
        return createLoadListenerForId(id);
    }

    /**
     * Create a load listener for Views to attach to. There is one listener per view, which will then
     * report back to the current instance.
     *
     * Separate this out to localize the anonymous inner class creation to one place.
     * @param id the id
     */
    @Nonnull
    private LoadEventListener createLoadListenerForId(final int id) {
        return new LoadEventListener() {
            @Override
            public void onLoad() {
                DLog.devf("Tracked id #%s has its image loaded.", id);
                // A repeated onLoad for the same id leaves both sets unchanged.
                if (mIdsToLoad.remove(id)) {
                    mIdsLoaded.add(id);
                }
                attemptToFire();
            }
        };
    }

    /**
     * Attempt to notify the observing {@code LoadEventListener}. This will succeed
     * when all tracked view's images have loaded.
     * NOTE: This method should NOT be called from the background thread since it will notify
     * the observing {@code LoadEventListener}, which might alter the UI.
     */
    private void attemptToFire() {
        if (mReportedLoad) {
            return;
        }
        // all images have loaded, only if tracker is locked
        if (mIdsToLoad.isEmpty() && mLockedIn) {
            // listener may be null, if no view was listening
            if (mLoadListener != null) {
                mLoadListener.onLoad();
            }
            mReportedLoad = true;
        }
    }

    /**
     * @return Number of images tracked. 0 if not locked in. If the tracker is locked, the value returned
     * is a sum of unloaded and loaded images.
     */
    @Nonnegative public int getNumberOfImagesTracked() {
        // Example: 2 ids still loading and 3 loaded gives 5.
        return mLockedIn ? mIdsToLoad.size() + mIdsLoaded.size() : 0;
    }

}
