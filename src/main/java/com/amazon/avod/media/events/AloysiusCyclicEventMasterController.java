/*
 * Keeps one process-wide flag for whether cyclic reporters should run, turning it on when playback
 * starts and off when it stops, and notifies registered listeners only when the flag actually
 * changes. The flag and the listener set are changed only under mMutex. Change notifications are
 * handed to a one-thread executor, while a newly registered listener is told the current status at
 * once on the caller's thread.
 */
package com.amazon.avod.media.events;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ListeningScheduledThreadPoolExecutor;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.WeakReferenceSet;
import com.amazon.avod.util.DLog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 *     This class is a trigger base to enable or disable cyclic events.
 * </p>
 */
public class AloysiusCyclicEventMasterController {

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final AloysiusCyclicEventMasterController INSTANCE = new AloysiusCyclicEventMasterController();
    private boolean mMasterCyclicReportersEnabled;
    private final Set<AloysiusCyclicEventMasterListener> mListeners;
    private final Object mMutex;
    private final ListeningScheduledThreadPoolExecutor mExecutorService;

    AloysiusCyclicEventMasterController() {
        this.mMasterCyclicReportersEnabled = false;
        this.mListeners = WeakReferenceSet.build();
        this.mMutex = new Object();
        // A single worker thread, so listener callbacks run one at a time and off the thread that
        // started or stopped playback.
        this.mExecutorService = ScheduledExecutorBuilder.newBuilderFor("AloysiusCyclicEventMasterController")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .buildListeningExecutor();
    }

    public void onPlaybackStarted() {
        synchronized (mMutex) {
            DLog.devf("AloysiusCyclicEventMasterController onPlaybackStarted");
            triggerListeners(true);
        }
    }

    public void onPlaybackStopped() {
        synchronized (mMutex) {
            DLog.devf("AloysiusCyclicEventMasterController onPlaybackStopped");
            triggerListeners(false);
        }
    }

    public void registerListener(final AloysiusCyclicEventMasterListener listener) {
        synchronized (mMutex) {
            this.mListeners.add(listener);
            // This callback runs on the registering thread while mMutex is held.
            listener.masterCyclicReporterStatusChanged(mMasterCyclicReportersEnabled); //on register it will get the current status
        }
    }

    public void unregisterListener(final AloysiusCyclicEventMasterListener listener) {
        synchronized (mMutex) {
            this.mListeners.remove(listener);
        }
    }

    private void triggerListeners(final boolean status) {
        synchronized (mMutex) {
            if (this.mMasterCyclicReportersEnabled == status) {
                return; //ignore toggles to the same status
            }
            this.mMasterCyclicReportersEnabled = status;

            for (final AloysiusCyclicEventMasterListener listener : mListeners) {
                //listeners are notified on the executor rather than under the lock
                mExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the task runs, not when it was queued, so after a
                        // quick start then stop a listener may receive false twice instead of true
                        // then false.
                        listener.masterCyclicReporterStatusChanged(mMasterCyclicReportersEnabled);
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * @return true if cyclic reporters are currently enabled
     */
    public boolean isEnabled() {
        synchronized (mMutex) {
            return mMasterCyclicReportersEnabled;
        }
    }

    public static AloysiusCyclicEventMasterController getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live set itself, not a copy.
     */
    Set<AloysiusCyclicEventMasterListener> getListeners() {
        return mListeners;
    }

    ListeningScheduledThreadPoolExecutor getExecutorService() {
        return mExecutorService;
    }

    public interface AloysiusCyclicEventMasterListener {
        void masterCyclicReporterStatusChanged(boolean enabled);
    }
}
