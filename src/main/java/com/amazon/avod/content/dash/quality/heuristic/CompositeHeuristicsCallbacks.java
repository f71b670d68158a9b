/*
 * Routes each per-stream callback from the heuristics engine to the HeuristicsCallbacks registered
 * for that stream index, while running a set of download tasks as one composite task and tying the
 * engine's lifecycle to that task. setDownloadTaskAdapters must run before any callback arrives:
 * it passes the tasks to the parent, stores the index-to-callbacks map, keeps the first callbacks
 * for queries that take no index, and registers each index with the engine. Any call for an index
 * missing from the map logs a warning and returns a fallback value instead of throwing. start
 * resumes the engine after the parent starts, and cancel pauses and releases the engine before the
 * parent cancels.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskAdapter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/** This class implements a composition of HeuristicsCallbacks instances. It
 * basically translates Heuristic callbacks to the real handlers.
 * NOTE: this class is not thread safe. Therefore it should only be used with
 * an engine which calls its callbacks in a single thread.
 */
public class CompositeHeuristicsCallbacks extends CompositeDownloadTask implements HeuristicsCallbacks {
    /**
     * Engine shared by all streams; the constructor receives it, and start and cancel drive its
     * resume, pause and release.
     */
    private final Heuristics mHeuristics;
    /**
     * Keyed by stream index; stays null until setDownloadTaskAdapters runs, so each lookup below
     * depends on that call having happened first.
     */
    private ImmutableMap<Integer, HeuristicsCallbacks> mCompositeFragmentDownloader;

    // Store the first callbacks to be able to easily access capabilities such as
    // averageBandwidthBps() which does not need to have a stream index
    // to be fulfilled.
    private HeuristicsCallbacks mFirstCallbacks = null;

    /**
     * Constructor.
     * @param heuristics Heuristics.
     */
    public CompositeHeuristicsCallbacks(@Nonnull final Heuristics heuristics) {
        // Rejects a null engine at construction, so later engine calls need no null check.
        mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
    }
    
    /**
     * Set the list of downloads corresponding to this Heuristic download task composite.
     * @param downloadTaskAdapters Download task adapters.
     * @param callbacks Callbacks taking stream index in input and handling downloads.
     */
    public void setDownloadTaskAdapters(@Nonnull final ImmutableList<DownloadTaskAdapter> downloadTaskAdapters,
                                        @Nonnull final ImmutableMap<Integer, HeuristicsCallbacks> callbacks)
            throws ContentException {
        // The parent receives the tasks first; if it throws ContentException, the map and first
        // callbacks keep their previous values.
        super.setDownloadTasks(downloadTaskAdapters);
        mCompositeFragmentDownloader = Preconditions.checkNotNull(callbacks, "callbacks");
        // ImmutableMap iterates in insertion order, so this is the entry added first; an empty map
        // makes next() throw NoSuchElementException after the map is already stored.
        mFirstCallbacks = mCompositeFragmentDownloader.values().iterator().next();

        // Register every stream index with the default stream behavior
        for (final Integer index : mCompositeFragmentDownloader.keySet()) {
            // Behavior 0 equals StreamBehavior.DEFAULT; if the engine throws partway, the loop
            // stops and later indices stay unregistered while the map remains stored.
            mHeuristics.setStreamIndex(index, 0);
        }

    }

    /**
     * Returns false for an unknown index, so the engine sees the cancel as not performed.
     */
    @Override
    public boolean cancelDownload(final int index, final int byteOffset, final long downloadHandle) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return false;
        }
        return streamCallbacks.cancelDownload(index, byteOffset, downloadHandle);
    }

    /**
     * Unknown index yields DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR (-2) rather than a real handle, so
     * no download starts for it.
     */
    @Override
    public long startDownload(final int index,
                              final int fragment,
                              final int qualityIndex,
                              final long durationInHundredNanoSeconds,
                              final long currentDownloadBandwidthBytesPerSecond,
                              final FragmentType fragmentType) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR;
        }
        return streamCallbacks.startDownload(index,
                                             fragment,
                                             qualityIndex,
                                             durationInHundredNanoSeconds,
                                             currentDownloadBandwidthBytesPerSecond,
                                             fragmentType);
    }

    /**
     * Reports 0 for an unknown index, meaning nothing buffered.
     */
    @Override
    public long bufferedDuration(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return 0;
        }
        return streamCallbacks.bufferedDuration(index);
    }

    /**
     * Same lookup as bufferedDuration, with 0 as the fallback.
     */
    @Override
    public long maxAvailableBufferDuration(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return 0;
        }
        return streamCallbacks.maxAvailableBufferDuration(index);
    }

    @Override
    public long availableBufferSize(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return 0;
        }
        return streamCallbacks.availableBufferSize(index);
    }

    /**
     * Int-valued queries fall back to -1 for an unknown index, for example missingFragment(7, 3)
     * returns -1 when only indices 0 and 1 are mapped.
     */
    @Override
    public int missingFragment(final int index, final int desiredIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.missingFragment(index, desiredIndex);
    }

    @Override
    public int highestQualityObtained(final int index, final int fragmentIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.highestQualityObtained(index, fragmentIndex);
    }

    @Override
    public int consumptionHead(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.consumptionHead(index);
    }

    @Override
    public int streamBehavior(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.streamBehavior(index);
    }

    /**
     * Time-valued queries also use -1 as the fallback, although they return long.
     */
    @Override
    public long fragmentStartTime(final int index, final int fragmentIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentStartTime(index, fragmentIndex);
    }

    @Override
    public long fragmentDurationTime(final int index, final int fragmentIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentDurationTime(index, fragmentIndex);
    }

    @Override
    public int fragmentQualityCount(final int index, final int fragmentIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentQualityCount(index, fragmentIndex);
    }

    @Override
    public int fragmentBitrate(final int index, final int fragmentIndex, final int qualityIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentBitrate(index, fragmentIndex, qualityIndex);
    }

    /**
     * A -1 fallback here matches Heuristics.INVALID_FRAGMENT_SIZE, the value for an unknown
     * fragment size.
     */
    @Override
    public long fragmentSize(final int index, final int fragmentIndex, final int qualityIndex) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentSize(index, fragmentIndex, qualityIndex);
    }

    @Override
    public int fragmentCount(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.fragmentCount(index);
    }

    /**
     * Takes no stream index, so it asks the first-registered callbacks; before
     * setDownloadTaskAdapters it returns -1.
     */
    @Override
    public int averageBandwidthBps() {
        if (mFirstCallbacks == null) {
            DLog.warnf("No callback found. Callbacks might not be initialized");
            return -1;
        }
        return mFirstCallbacks.averageBandwidthBps();
    }

    /**
     * Fallback of -1 for an unknown index, like the other int queries.
     */
    @Override
    public int streamType(final int index) {
        final HeuristicsCallbacks streamCallbacks = mCompositeFragmentDownloader.get(index);
        if (streamCallbacks == null) {
            DLog.warnf("Unexpected streamIndex: %s", index);
            return -1;
        }
        return streamCallbacks.streamType(index);
    }

    /**
     * The parent starts the composed tasks first, then the engine resumes; a resume failure is
     * only logged, so the tasks keep running.
     */
    @Override
    public void start() {
        super.start();
        try {
            mHeuristics.resume();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to start the heuristics engine");
        }
    }

    /**
     * The engine is stopped before the tasks are cancelled; an engine failure is logged, and
     * super.cancel still runs.
     */
    @Override
    public void cancel() {
        try {
            // Stop and release the shared heuristics engine before cancelling the composed tasks
            mHeuristics.pause();
            // Runs only if pause succeeded, because a ContentException from pause skips straight
            // to the catch.
            mHeuristics.release();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to stop the heuristics engine");
        }
        super.cancel();
    }
}
