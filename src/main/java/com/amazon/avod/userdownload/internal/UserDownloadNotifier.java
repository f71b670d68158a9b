/*
 * Sends download change events to registered listeners on a background executor, checking each
 * listener against sharing, accessibility and the listener's own filter. The public notify methods
 * only validate input and queue a Runnable, so callers never wait on listeners; the listener loops
 * run later on the executor thread. initialize queues a task that blocks until the download
 * manager finishes initializing, and with the single-thread executor built by the public
 * constructor, every task queued after it waits behind that block. State and progress updates drop
 * inaccessible downloads, while availability changes are delivered regardless of accessibility.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.User;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class UserDownloadNotifier extends SetListenerProxy<UserDownloadChangeListener> {

    /**
     * Passed as-is for availability changes and negated for state and progress updates, so only
     * those two kinds of event require the download to be accessible.
     */
    private static final boolean SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY = true;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final ExecutorService mDownloadListenerExecutor;

    private final DownloadSharing mDownloadSharing;

    UserDownloadNotifier(@Nonnull final ExecutorService downloadListenerExecutor,
            @Nonnull final DownloadSharing downloadSharing) {
        mDownloadListenerExecutor = Preconditions.checkNotNull(downloadListenerExecutor, "downloadListenerExecutor");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
    }

    /**
     * Creates a user download notifier.
     *
     * @param downloadSharing A means of understanding the sharing relationships between various identities
     */
    public UserDownloadNotifier(@Nonnull final DownloadSharing downloadSharing) {
        // One thread means notifications run one at a time in submission order, so a listener sees
        // the events for a download in the order they were queued.
        this(ExecutorBuilder.newBuilderFor(UserDownloadNotifier.class)
                            .withFixedThreadPoolSize(1)
                            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                            .build(),
                downloadSharing);
    }

    public void initialize(@Nonnull final UserDownloadManager userDownloadManager) {
        // execute returns as soon as the task is queued, so complete runs right away and does not
        // wait for the manager to finish initializing.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mDownloadListenerExecutor.execute(new WaitOnInitialization(userDownloadManager));
        mInitializationLatch.complete();
    }

    public void notifyStateUpdate(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        mDownloadListenerExecutor.execute(new NotifyStateUpdate(download));

    }

    public void notifyProgressUpdate(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        mDownloadListenerExecutor.execute(new NotifyProgressUpdate(download));
    }

    public void notifyDownloadAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
        Preconditions.checkNotNull(downloads, "downloads");
        mDownloadListenerExecutor.execute(new NotifyDownloadAvailabilityChanged(downloads));
    }

    /**
     * True only when all three checks pass. For example, a shared, filter-passing but inaccessible
     * download is delivered when the flag is true and dropped when it is false. All three values
     * are computed before the return, so the sharing check, the accessibility check and the
     * listener's filter all run even when an earlier check fails.
     */
    private boolean shouldNotify(@Nonnull final UserDownloadChangeListener listener, @Nonnull final UserDownload download,
            final boolean shouldNotifyRegardlessOfAccessibility) {
        // Notify if the download is shared for at least one of the listener's 'listenerUsers' AND the listener's filter clears the download
        final boolean isDownloadShared = isSharedWithAnyUser(download, listener.getListeningUsers());
        final boolean isDownloadAccessible = mDownloadSharing.isDownloadAccessible(download);
        final boolean isFilterCleared = listener.getFilterForCallback().apply(download);

        DLog.devf("DWNLD shouldNotifyCheck- isShared:%b isAccessible:%b shouldNotifyIfInaccessible:%b isFilterCleared:%b",
                isDownloadShared, isDownloadAccessible, shouldNotifyRegardlessOfAccessibility, isFilterCleared);
        return isDownloadShared
                && (shouldNotifyRegardlessOfAccessibility || isDownloadAccessible)
                && isFilterCleared;
    }

    /**
     * Stops at the first user for whom sharing is allowed. An empty user set returns false, so a
     * listener with no listening users never receives any event.
     */
    private boolean isSharedWithAnyUser(@Nonnull final UserDownload download, @Nonnull final ImmutableSet<User> users) {
        for (final User user : users) {
            if (mDownloadSharing.isSharingAllowed(user, download)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static because it needs only the manager and not the notifier's listeners or sharing rules.
     */
    private static class WaitOnInitialization implements Runnable {

        private final UserDownloadManager mUserDownloadManager;

        public WaitOnInitialization(final UserDownloadManager userDownloadManager) {
            mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        }

        @Override
        public void run() {
            // Occupies the executor thread until initialization finishes, which holds back every
            // notification queued after this task.
            mUserDownloadManager.waitOnInitializationUninterruptibly();
        }
    }

    private class NotifyProgressUpdate implements Runnable {

        private final UserDownload mDownload;

        NotifyProgressUpdate(@Nonnull final UserDownload download) {
            mDownload = download;
        }

        @Override
        public void run() {
            // The listener set is read when the task runs, not when it was queued, so a listener
            // added in between still receives this event.
            for (final UserDownloadChangeListener listener : getListeners()) {
                if (shouldNotify(listener, mDownload, !SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                    listener.onDownloadProgressChanged(mDownload);
                }
            }
        }
    }

    private class NotifyStateUpdate implements Runnable {

        private final UserDownload mDownload;

        NotifyStateUpdate(@Nonnull final UserDownload download) {
            mDownload = download;
        }

        @Override
        public void run() {
            for (final UserDownloadChangeListener listener : getListeners()) {
                if (shouldNotify(listener, mDownload, !SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                    listener.onDownloadStateChanged(mDownload);
                }
            }
        }
    }

    private class NotifyDownloadAvailabilityChanged implements Runnable {

        private final ImmutableSet<UserDownload> mDownloads;

        NotifyDownloadAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
            mDownloads = downloads;
        }

        @Override
        public void run() {
            // Each listener first gets a separate callback for every download that qualifies for
            // it, then one batch call with that subset. The batch call is skipped when nothing
            // qualifies. For example, with three downloads of which one passes, the listener gets
            // one single callback and one batch of size one.
            for (final UserDownloadChangeListener listener : getListeners()) {
                final ImmutableSet.Builder<UserDownload> availableDownloadsBuilder = ImmutableSet.builder();
                for (final UserDownload download : mDownloads) {
                    if (shouldNotify(listener, download, SHOULD_NOTIFY_REGARDLESS_OF_ACCESSIBILITY)) {
                        listener.onDownloadAvailabilityChanged(download);
                        availableDownloadsBuilder.add(download);
                    }
                }

                final ImmutableSet<UserDownload> availableDownloads = availableDownloadsBuilder.build();
                if (!availableDownloads.isEmpty()) {
                    listener.onDownloadsAvailabilityChanged(availableDownloads);
                }
            }
        }
    }

}
