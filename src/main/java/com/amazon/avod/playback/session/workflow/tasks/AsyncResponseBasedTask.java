package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * A task that starts its work in {@link #execute()} and reports success itself, through
 * notifyTaskSuccess, once the answer it waits for arrives. An error thrown by execute fails the
 * task and goes to the exception callback.
 */
public abstract class AsyncResponseBasedTask extends BaseTask {
    private final ExceptionCallback mExceptionCallback;

    protected AsyncResponseBasedTask(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus);
        mExceptionCallback = Preconditions.checkNotNull(exceptionCallback, "exceptionCallback");
    }

    @Override
    public void executeTask() {
        notifyTaskStarted();
        try {
            execute();
        } catch (final MediaException e) {
            notifyTaskFailure();
            mExceptionCallback.call(e);
        }
    }

    /**
     * Fails the task with an error that arrived asynchronously.
     */
    protected final void notifyFailure(@Nonnull final MediaException mediaException) {
        notifyTaskFailure();
        mExceptionCallback.call(mediaException);
    }

    /**
     * Stops waiting for the answer.
     */
    @Override
    public abstract void executeAbort();
}
