package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nonnull;

/**
 * Told of the error when a workflow task fails.
 */
public interface ExceptionCallback {
    void call(@Nonnull MediaException mediaException);
}
