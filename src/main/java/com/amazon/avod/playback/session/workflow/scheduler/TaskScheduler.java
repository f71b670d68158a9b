package com.amazon.avod.playback.session.workflow.scheduler;

import javax.annotation.Nonnull;

/**
 * Runs tasks in the order their dependencies allow.
 */
public interface TaskScheduler {
    /**
     * Adds a task that runs once all of the given tasks have completed. The dependencies must have
     * been added before.
     */
    void addTask(@Nonnull Task task, @Nonnull Task... dependencies);

    /**
     * Starts running the tasks whose dependencies have completed, and keeps doing so as tasks
     * complete.
     */
    void startProcessing();

    /**
     * Stops processing, aborts the running tasks, drops every task added so far, and then runs the
     * given task on the calling thread.
     */
    void stopProcessingAndExecuteTask(@Nonnull Task task);
}
