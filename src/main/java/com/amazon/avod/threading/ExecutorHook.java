package com.amazon.avod.threading;

/**
 * This hook is invoked before and after every task run by an executor,
 * which allows tracing to occur.
 */
public interface ExecutorHook {
    /**
     * Called before the given runnable is executed.
     */
    void onBeforeExecute(Runnable runnable);

    /**
     * Called after the given runnable has been executed.
     */
    void onAfterExecute(Runnable runnable);
}
