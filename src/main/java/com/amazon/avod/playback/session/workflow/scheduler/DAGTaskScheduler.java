package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * A {@link TaskScheduler} over a directed acyclic graph of tasks: a task runs on the executor once
 * all the tasks it depends on have completed, with at most a fixed number of tasks running at once.
 * Tasks tell their outcome through TaskCompletedEvent and TaskFailedEvent on the event bus. The
 * tasks that depend on a failed task never run.
 */
public class DAGTaskScheduler implements TaskScheduler {
    private final Object mLock = new Object();
    private final int mMaxConcurrentTasks;
    private final Executor mExecutor;
    /** Each task added and not yet run, with the tasks it waits for, in the order added. */
    private final Map<Task, Set<Task>> mPendingTasks = new LinkedHashMap<>();
    private final Set<Task> mRunningTasks = new HashSet<>();
    /** The running tasks whose run has begun on the executor: only these are aborted on stop. */
    private final Set<Task> mStartedTasks = new HashSet<>();
    private final Set<Task> mCompletedTasks = new HashSet<>();
    private boolean mIsProcessing;

    public DAGTaskScheduler(@Nonnull final EventBus eventBus, final int maxConcurrentTasks, @Nonnull final Executor executor) {
        Preconditions.checkArgument(maxConcurrentTasks > 0, "maxConcurrentTasks must be positive");
        mMaxConcurrentTasks = maxConcurrentTasks;
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        Preconditions.checkNotNull(eventBus, "eventBus").register(this);
    }

    @Override
    public void addTask(@Nonnull final Task task, @Nonnull final Task... dependencies) {
        Preconditions.checkNotNull(task, "task");
        synchronized (mLock) {
            Preconditions.checkState(!mPendingTasks.containsKey(task) && !mRunningTasks.contains(task)
                    && !mCompletedTasks.contains(task), "task %s was already added", task);
            // A dependency may be added after the tasks waiting for it (the player lifecycle workflow
            // adds the preroll preload before the content session it waits for).
            final Set<Task> waitingFor = new HashSet<>(ImmutableSet.copyOf(dependencies));
            waitingFor.removeAll(mCompletedTasks);
            mPendingTasks.put(task, waitingFor);
        }
        scheduleReadyTasks();
    }

    @Override
    public void startProcessing() {
        synchronized (mLock) {
            mIsProcessing = true;
        }
        scheduleReadyTasks();
    }

    @Override
    public void stopProcessingAndExecuteTask(@Nonnull final Task task) {
        Preconditions.checkNotNull(task, "task");
        final Set<Task> runningTasks;
        synchronized (mLock) {
            mIsProcessing = false;
            runningTasks = ImmutableSet.copyOf(mStartedTasks);
            mPendingTasks.clear();
            mRunningTasks.clear();
            mStartedTasks.clear();
            mCompletedTasks.clear();
        }
        for (final Task runningTask : runningTasks) {
            runningTask.executeAbort();
        }
        task.executeTask();
    }

    @Subscribe
    public void onTaskCompleted(@Nonnull final TaskCompletedEvent event) {
        synchronized (mLock) {
            if (!mRunningTasks.remove(event.getTask())) {
                // A task of a plan that was stopped, or a task run outside the graph.
                return;
            }
            mStartedTasks.remove(event.getTask());
            mCompletedTasks.add(event.getTask());
            for (final Set<Task> waitingFor : mPendingTasks.values()) {
                waitingFor.remove(event.getTask());
            }
        }
        scheduleReadyTasks();
    }

    @Subscribe
    public void onTaskFailed(@Nonnull final TaskFailedEvent event) {
        synchronized (mLock) {
            mStartedTasks.remove(event.getTask());
            if (mRunningTasks.remove(event.getTask())) {
                DLog.warnf("DAG task %s failed; the tasks depending on it will not run", event.getTask());
            }
        }
        scheduleReadyTasks();
    }

    private void scheduleReadyTasks() {
        final Set<Task> toRun = new HashSet<>();
        synchronized (mLock) {
            if (!mIsProcessing) {
                return;
            }
            for (final Map.Entry<Task, Set<Task>> entry : mPendingTasks.entrySet()) {
                if (mRunningTasks.size() + toRun.size() >= mMaxConcurrentTasks) {
                    break;
                }
                if (entry.getValue().isEmpty()) {
                    toRun.add(entry.getKey());
                }
            }
            for (final Task task : toRun) {
                mPendingTasks.remove(task);
                mRunningTasks.add(task);
            }
        }
        for (final Task task : toRun) {
            mExecutor.execute(() -> {
                synchronized (mLock) {
                    // A stop that came before the executor got to the task: it neither runs nor is aborted.
                    if (!mRunningTasks.contains(task)) {
                        return;
                    }
                    mStartedTasks.add(task);
                }
                task.executeTask();
            });
        }
    }
}
