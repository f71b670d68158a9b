package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * A task whose work is done when {@link #execute()} returns: it succeeds then, or fails with the
 * error execute throws, which goes to the exception callback.
 */
public abstract class SimpleTask extends BaseTask {
    private final ExceptionCallback mExceptionCallback;

    protected SimpleTask(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback) {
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
            return;
        }
        notifyTaskSuccess();
    }

    /**
     * Nothing to stop: the work ends when execute returns.
     */
    @Override
    public void executeAbort() {
    }
}
