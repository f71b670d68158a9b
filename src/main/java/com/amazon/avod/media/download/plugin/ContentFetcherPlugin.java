package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches extra content for a title (subtitles, trickplay images ...) alongside a playback or a
 * download, as a chain of actions that {@link ContentFetcherPluginExecutor} runs.
 */
public interface ContentFetcherPlugin {
    /**
     * Gives the plugin the context it runs in; called before the plugin is run.
     */
    void init(@Nonnull ContentFetcherPluginContext context);

    /**
     * @return the object the executor locks while the plugin's actions run or it is cleared
     */
    @Nonnull
    Object getLock();

    /**
     * @return true if the plugin has nothing left to fetch
     */
    boolean isComplete();

    /**
     * @return the first action of the chain, or null when there is nothing to do
     */
    @Nullable
    ContentFetcherPluginAction getFirstAction();

    /**
     * @return the action that tidies up after a chain was cancelled part way, if any
     */
    @Nonnull
    Optional<ContentFetcherPluginAction> getCleanupAction();

    /**
     * Removes what the plugin stored, so it starts afresh next time.
     */
    void clear();
}
