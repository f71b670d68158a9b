/*
 * Content fetcher plugin that starts subtitle loading for a title. init must run before
 * getFirstAction, which looks up the title's playback resources in the shared
 * PlayerResourcesCache, gives their subtitle and forced-narrative tracks to the
 * SubtitleLanguageAction and returns that action to run. mIsStarted marks the plugin complete once
 * the first action is handed out; clear detaches the listeners and resets it so the chain can run
 * again. Listener changes and clear hold mLock, which getLock also returns.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches a title's subtitle files: its first action learns the subtitle tracks from the title's
 * playback resources and tells who listens which languages there are; the download action then
 * fetches each track's file.
 */
public class SubtitleContentPlugin implements ContentFetcherPlugin {
    private final Object mLock = new Object();
    private final SubtitleLanguageAction mLanguageAction;
    /**
     * Set by init; getFirstAction fails with IllegalStateException while it is null.
     */
    private ContentFetcherPluginContext mPluginContext;
    private boolean mIsStarted;

    SubtitleContentPlugin(@Nonnull final SubtitleLanguageAction languageAction) {
        mLanguageAction = Preconditions.checkNotNull(languageAction, "languageAction");
    }

    @Override
    public void init(@Nonnull final ContentFetcherPluginContext context) {
        mPluginContext = Preconditions.checkNotNull(context, "context");
        mLanguageAction.init(context);
    }

    public void setLanguageSupportedListener(@Nullable final LanguageSupportedListener listener) {
        synchronized (mLock) {
            mLanguageAction.setLanguageSupportedListener(listener);
        }
    }

    public void setLanguageDownloadListener(@Nullable final LanguageDownloadListener listener) {
        synchronized (mLock) {
            mLanguageAction.setLanguageDownloadListener(listener);
        }
    }

    @Nonnull
    @Override
    public Object getLock() {
        return mLock;
    }

    /**
     * The chain runs once per plugin until {@link #clear()}.
     */
    @Override
    public boolean isComplete() {
        // False until getFirstAction runs and again after clear, so completion means the chain was
        // started, not that downloads finished.
        return mIsStarted;
    }

    /**
     * @return the language action, with the tracks (subtitles and forced narratives) of the title's
     * playback resources; no tracks when the resources are not known
     */
    @Nullable
    @Override
    public ContentFetcherPluginAction getFirstAction() {
        Preconditions.checkState(mPluginContext != null, "Must initialize the plugin context");
        // Set before the lookup, so the plugin counts as complete even when no resources are
        // found.
        mIsStarted = true;
        final VideoSpecification spec = mPluginContext.getVideoSpecification();
        // The cache key is built from the title id, the content type converted to a material type,
        // the primary audio track and the playback token; an absent result leaves the action with
        // no tracks.
        final Optional<PlaybackResources> resources = PlayerResourcesCache.getInstance().getResources(
                new PlayerResourcesCacheRequest(spec.getTitleId(),
                        VideoMaterialTypeUtils.fromPlayersContentType(spec.getContentType()),
                        spec.getPrimaryAudioTrackId(), spec.getPlaybackToken()));
        // Regular subtitles come first, then forced narratives, each in the order the resources
        // list them.
        mLanguageAction.initSubtitles(resources.isPresent()
                ? ImmutableList.<Subtitle>builder().addAll(resources.get().getSubtitles())
                        .addAll(resources.get().getForcedNarratives()).build()
                : ImmutableList.<Subtitle>of());
        return mLanguageAction;
    }

    @Nonnull
    @Override
    public Optional<ContentFetcherPluginAction> getCleanupAction() {
        // No cleanup step runs after the chain.
        return Optional.absent();
    }

    @Override
    public void clear() {
        synchronized (mLock) {
            mLanguageAction.setLanguageSupportedListener(null);
            mLanguageAction.setLanguageDownloadListener(null);
            // Resetting the flag makes isComplete false, so the plugin can hand out its first
            // action again.
            mIsStarted = false;
        }
    }

    /**
     * Makes a plugin that downloads through the given service.
     */
    public static class PluginProvider {
        private final DownloadService mDownloadService;

        public PluginProvider(@Nonnull final DownloadService downloadService) {
            mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        }

        @Nonnull
        public SubtitleContentPlugin get() {
            // Each plugin gets its own action and response holder, so loads through different
            // plugins keep separate logs and state while sharing the download service.
            return new SubtitleContentPlugin(new SubtitleLanguageAction(mDownloadService, new SubtitlePluginResponseHolder()));
        }
    }
}
