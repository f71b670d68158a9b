package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is a convenience that wraps multiple {@link DownloadTask} and handles
 * interactions with all of them.  It also restricts access to only known audio and video streams
 * (i.e. ignoring subtitle types).
 */
public class CompositeDownloadTask {
    /**
     * Null until setDownloadTasks is called. Only dispose and notifyLivePointUpdated check for
     * null, so every other method needs the tasks set first.
     */
    private ImmutableList<? extends DownloadTask> mTasks;

    public void setDownloadTasks(final ImmutableList<? extends DownloadTask> tasks) {
        mTasks = tasks;
    }

    /**
     * See {@link DownloadTask#getDownloadedTimeAfterPositionInNanos(long)}.
     */
    public long getDownloadedTimeAfterPositionInNanos(final long positionInNanos) {
        // Buffered time is the minimum across audio and video, because playback needs both. For
        // example, audio 4 s and video 2 s ahead gives 2 s. Long.MAX_VALUE comes back when there
        // is no audio or video task.
        long contentDownloadedTime = Long.MAX_VALUE;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                final long taskDownloadedTime = task.getDownloadedTimeAfterPositionInNanos(positionInNanos);
                if (contentDownloadedTime > taskDownloadedTime) {
                    contentDownloadedTime = taskDownloadedTime;
                }
            }
        }
        return contentDownloadedTime;
    }

    /**
     * See {@link DownloadTask#hasUpdatesForContentView()}.
     */
    public boolean hasUpdatesForContentView() {
        boolean hasUpdates = true;
        for (final DownloadTask task : mTasks) {
            // Once false, the remaining tasks are no longer queried.
            if (!hasUpdates || !task.hasUpdatesForContentView()) {
                hasUpdates = false;
            }
        }
        return hasUpdates;
    }

    /**
     * See {@link DownloadTask#hasDownloadErrors()}.
     */
    public boolean hasDownloadErrors() {
        // Errors are checked on every task, including subtitle tasks, not only audio and video.
        boolean hasErrors = false;
        for (final DownloadTask task : mTasks) {
            // Once an error is found, the remaining tasks are no longer queried.
            if (hasErrors || task.hasDownloadErrors()) {
                hasErrors = true;
            }
        }
        return hasErrors;
    }

    /**
     * See {@link DownloadTask#isFullyDownloadedFromNanos(long)}.
     */
    public boolean isFullyDownloadedFromNanos(final long nanoTime) {
        // Only audio and video tasks are checked, so a list without them reports true.
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task) && !task.isFullyDownloadedFromNanos(nanoTime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * See {@link DownloadTask#getRemainingNeededSizeInBytes()}.
     */
    public long getRemainingNeededSizeInBytes() {
        // Sums every task, including non-essential streams. An empty list gives 0.
        long totalSize = 0;
        for (final DownloadTask task : mTasks) {
            totalSize += task.getRemainingNeededSizeInBytes();
        }
        return totalSize;
    }

    /**
     * See {@link DownloadTask#getTotalNeededSizeInBytes()}.
     */
    public long getTotalNeededSizeInBytes() {
        long totalSize = 0;
        for (final DownloadTask task : mTasks) {
            totalSize += task.getTotalNeededSizeInBytes();
        }
        return totalSize;
    }

    /**
     * See {@link DownloadTask#requestFragment(SmoothStreamingURI, String)}.
     */
    public FragmentStreamRequestResult requestFragment(final SmoothStreamingURI uri,
            @Nullable final String logTag)
            throws ContentException {
        // The first task in list order that accepts the URI handles it. Later matches are never
        // asked.
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(uri)) {
                return task.requestFragment(uri, logTag);
            }
        }

        // When no task matches, this throws an unchecked IllegalArgumentException, not
        // ContentException.
        throw new IllegalArgumentException("Unable to find task that can download: " + uri);
    }

    /**
     * See {@link DownloadTask#notifyFragmentCorrupt(SmoothStreamingURI)}.
     */
    public void notifyFragmentCorrupt(final SmoothStreamingURI uri) {
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(uri)) {
                task.notifyFragmentCorrupt(uri);
                return;
            }
        }

        throw new IllegalArgumentException("Unable to find task that can download: " + uri);
    }

    /**
     * See {@link DownloadTask#canServiceRequest(SmoothStreamingURI)}.
     */
    public boolean canServiceRequest(final SmoothStreamingURI requestedUri) {
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(requestedUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the audio and video download workflows.
     */
    public void start() {
        // Only audio and video start here. Other stream types start only through enableTask.
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                task.start();
            }
        }
    }

    /**
     * See {@link DownloadTask#cancel()}.
     */
    public void cancel() {
        for (final DownloadTask task : mTasks) {
            task.cancel();
        }
    }

    /**
     * Enables a download workflow.  This call will be ignored if there are no tasks of that type.
     */
    public void enableTask(final StreamType type) {
        // Any stream type can be started here, subtitles included.
        for (final DownloadTask task : mTasks) {
            if (task.getStreamType() == type) {
                task.start();
            }
        }
    }

    /**
     * Disables a download workflow.  This call will be ignored if there are no tasks of that type.
     */
    public void disableTask(final StreamType type) {
        for (final DownloadTask task : mTasks) {
            if (task.getStreamType() == type) {
                task.cancel();
            }
        }
    }

    /**
     * See {@link DownloadTask#onContentContextChanged()}.
     */
    public void onContentContextChanged() {
        for (final DownloadTask task : mTasks) {
            task.onContentContextChanged();
        }
    }

    /**
     * See {@link DownloadTask#getFirstAvailableTimeInNanos()}.  This only considers audio and
     * video tasks.
     *
     * @param onlyConsiderTaskType when not null, we will restrict consideration to only consider the one task type;
     *                             otherwise both video and audio will be considered.
     */
    public long getFirstAvailableTimeInNanos(@Nullable final StreamType onlyConsiderTaskType) {
        // Takes the latest start so that every considered stream has data from the returned time.
        // For example, audio from 1 s and video from 1.5 s gives 1.5 s. With no matching task,
        // Long.MIN_VALUE comes back.
        long latestStartTime = Long.MIN_VALUE;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task) && (onlyConsiderTaskType == null || task.getStreamType().equals(onlyConsiderTaskType)) ) {
                final long taskFirstStartTime = task.getFirstAvailableTimeInNanos();
                if (latestStartTime < taskFirstStartTime) {
                    latestStartTime = taskFirstStartTime;
                }
            }
        }
        return latestStartTime;
    }

    /**
     * See {@link DownloadTask#getLastAvailableTimeInNanos()}.  This only considers audio and
     * video tasks.
     *
     * @param onlyConsiderTaskType when not null, we will restrict consideration to only consider the one task type;
     *                             otherwise both video and audio will be considered.
     */
    public long getLastAvailableTimeInNanos(@Nullable final StreamType onlyConsiderTaskType) {
        // Takes the earliest end. With no matching task, Long.MAX_VALUE comes back.
        long earliestEndTime = Long.MAX_VALUE;
        for (final DownloadTask task : mTasks) {
            // we do not want to use subtitle streams because they may not start at the beginning
            // which always screws this all up.
            if (isEssentialStream(task) && (onlyConsiderTaskType == null || task.getStreamType().equals(onlyConsiderTaskType))) {
                final long taskLastEndTime = task.getLastAvailableTimeInNanos();
                if (earliestEndTime > taskLastEndTime) {
                    earliestEndTime = taskLastEndTime;
                }
            }
        }
        return earliestEndTime;
    }

    /**
     * See {@link DownloadTask#getAverageVideoBandwidthBps()}.
     */
    public int getAverageVideoBandwidthBps() {
        // Averages over all tasks, not only video ones. For example, tasks reporting 4,000,000 and
        // 0 give 2,000,000. The divisor is at least 1, so an empty list gives 0 instead of
        // dividing by zero.
        float totalBandwidth = 0;
        for (final DownloadTask task : mTasks) {
            totalBandwidth += task.getAverageVideoBandwidthBps();
        }

        return (int)(totalBandwidth / Math.max(mTasks.size(), 1));
    }

    /**
     * See {@link DownloadTask#restrictToQuality(QualityLevel, long)}.
     */
    public void restrictToQuality(
            @Nonnull final QualityLevel model,
            @Nonnull final long targetTimeInNanos) {
        for (final DownloadTask task : mTasks) {
            task.restrictToQuality(model, targetTimeInNanos);
        }
    }

    /**
     * See {@link DownloadTask#releaseFragment(FragmentStreamRequestResult)}.
     */
    public void releaseFragment(final FragmentStreamRequestResult streamRequest) {
        // A fragment that no task claims is ignored here, while requestFragment throws in that
        // case.
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(streamRequest.getRequestedURI())) {
                task.releaseFragment(streamRequest);
                break;
            }
        }
    }

    /**
     * See {@link DownloadTask#dispose()}.
     */
    public void dispose() {
        // May be called before setDownloadTasks. It does nothing then.
        if (mTasks != null) {
            for (final DownloadTask task : mTasks) {
                task.dispose();
            }
        }
    }

    /**
     * See {@link DownloadTask#notifyLivePointUpdated(long)}.
     */
    public void notifyLivePointUpdated(final long liveEdgeTimeInNanos) {
        if (mTasks != null) {
            for (final DownloadTask task : mTasks) {
                if (isEssentialStream(task)) {
                    task.notifyLivePointUpdated(liveEdgeTimeInNanos);
                }
            }
        }
    }

    private boolean isEssentialStream(final DownloadTask task) {
        return task.getStreamType() == StreamType.AUDIO || task.getStreamType() == StreamType.VIDEO;
    }
}
