package com.amazon.avod.playback.session.workflow.scheduler;

/**
 * A step of a playback session's workflow, run by a {@link TaskScheduler} once every task it
 * depends on has completed.
 */
public interface Task {
    /**
     * Runs the task. A task reports its outcome by posting a TaskCompletedEvent or a
     * TaskFailedEvent on the scheduler's event bus, now or later.
     */
    void executeTask();

    /**
     * Called when the scheduler stops while the task is still running, so that a task waiting for
     * an asynchronous answer stops waiting.
     */
    void executeAbort();
}
