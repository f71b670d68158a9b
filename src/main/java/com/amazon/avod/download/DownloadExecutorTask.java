package com.amazon.avod.download;

import javax.annotation.Nonnull;

/**
 * A concrete task that will be run on the {@link DownloadExecutor} for one queued item.
 */
public interface DownloadExecutorTask<E extends Downloadable> {
    /**
     * Performs the work of this task, blocking until it has a result.
     */
    @Nonnull
    Result execute();

    /**
     * Cancel the task; a running execute() then returns.
     */
    void cancel();

    /**
     * @return the item this task works on.
     */
    E getItem();
}
