package com.amazon.avod.media.download.plugin.action;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * One step of a plugin's work. The executor calls it, then moves on to {@link #next()}.
 */
public interface ContentFetcherPluginAction extends Callable<ContentPluginActionResult> {
    /**
     * @return the action to run after this one, or null at the end of the chain
     */
    @Nullable
    ContentFetcherPluginAction next();
}
