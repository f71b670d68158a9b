/*
 * Builds a plugin executor in two steps. Every plugin is first given the shared context through
 * init, which the plugin contract requires before it runs. The set is then wrapped in an executor.
 */
package com.amazon.avod.media.download.plugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Makes a {@link ContentFetcherPluginExecutor} for a set of plugins, each given the context first.
 */
public class ContentFetcherPluginExecutorFactory {
    @Nonnull
    public ContentFetcherPluginExecutor newPluginExecutor(@Nonnull final ContentFetcherPluginContext context,
            @Nonnull final Set<? extends ContentFetcherPlugin> plugins) {
        // The context is checked first, so a null fails before any plugin has been initialised.
        Preconditions.checkNotNull(context, "context");
        for (final ContentFetcherPlugin plugin : plugins) {
            plugin.init(context);
        }
        // copyOf takes a snapshot in the set's iteration order, so later changes to the caller's
        // set never reach the executor.
        return new ContentFetcherPluginExecutor(ImmutableList.<ContentFetcherPlugin>copyOf(plugins));
    }
}
