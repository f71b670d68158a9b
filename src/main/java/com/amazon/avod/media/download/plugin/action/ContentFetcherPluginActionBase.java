package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of plugin actions: holds the plugin context the action runs in and the action to run next.
 */
public abstract class ContentFetcherPluginActionBase implements ContentFetcherPluginAction {
    private volatile ContentFetcherPluginContext mPluginContext;
    private volatile ContentFetcherPluginAction mNextAction;

    public void init(@Nonnull final ContentFetcherPluginContext pluginContext) {
        mPluginContext = Preconditions.checkNotNull(pluginContext, "pluginContext");
    }

    /**
     * @return the context given to {@link #init}, or null before it
     */
    @Nullable
    protected ContentFetcherPluginContext getPluginContext() {
        return mPluginContext;
    }

    protected void setNextAction(@Nullable final ContentFetcherPluginAction nextAction) {
        mNextAction = nextAction;
    }

    @Override
    @Nullable
    public ContentFetcherPluginAction next() {
        return mNextAction;
    }

    @Nonnull
    protected ContentPluginActionResult createSuccessfulResult(@Nonnull final String message) {
        return new ContentPluginActionResult(true, message);
    }

    @Nonnull
    protected ContentPluginActionResult createFailedResult(@Nonnull final String message) {
        return new ContentPluginActionResult(false, message);
    }
}
