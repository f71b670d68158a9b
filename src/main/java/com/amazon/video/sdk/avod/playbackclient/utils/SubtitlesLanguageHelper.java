package com.amazon.video.sdk.avod.playbackclient.utils;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * This class gathers available subtitle or narrative languages, then transforms them into {@link SubtitleLanguage}
 * models typically for presentation in a UI.
 * <br>
 * It does not check network connectivity.
 * </p>
 */
public class SubtitlesLanguageHelper {

    /**
     * The lifecycle is initialize once, then query. reset() is needed before initialize can be
     * called again.
     */
    private boolean mInitialized;
    private VideoSpecification mVideoSpec;
    private PlaybackExperienceController mPlaybackExperienceController;

    private final LiveLanguageTransformer mLiveLanguageTransformer;

    public SubtitlesLanguageHelper() {
        this(new LiveLanguageTransformer());
    }

    /**
     * Lets tests inject the live language transformer.
     */
    @VisibleForTesting
    SubtitlesLanguageHelper(@Nonnull final LiveLanguageTransformer transformer) {
        mLiveLanguageTransformer = Preconditions.checkNotNull(transformer, "liveLanguageTransformer");
    }

    /**
     * Initialize with the video specification and playback experience controller.
     */
    public void initialize(@Nonnull final VideoSpecification videoSpec,
                           @Nonnull final PlaybackExperienceController playbackExperienceController) {
        // A second initialize without reset throws IllegalStateException rather than replacing the
        // state.
        Preconditions.checkState(!mInitialized, "Already initialized");

        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
        mPlaybackExperienceController = Preconditions.checkNotNull(playbackExperienceController, "PlaybackExperienceController");

        mInitialized = true;
    }

    /**
     * After reset, the getters throw IllegalStateException until initialize is called again.
     */
    public void reset() {
        mInitialized = false;
        mVideoSpec = null;
        mPlaybackExperienceController = null;
    }

    /**
     * Caller might want to update UI (such as audio or subtitles button state) when subtitle languages are known. Then
     * it can optionally call this method to transform them.
     */
    @Nonnull
    public ImmutableSet<SubtitleLanguage> transformToSubtitleLanguage(@Nullable final List<Subtitle> availableSubtitles) {
        // A null list is treated as "no subtitles" and yields an empty set, not an error.
        if (availableSubtitles == null) {
            return ImmutableSet.of();
        }

        // ImmutableSet drops entries equal to one already added and keeps first-seen order.
        ImmutableSet.Builder<SubtitleLanguage> builder = ImmutableSet.builder();
        for (final Subtitle subtitle : availableSubtitles) {
            builder.add(new SubtitleLanguage(subtitle));
        }

        return builder.build();
    }

    /**
     * Get available subtitles for VOD or streaming subtitles for live or other cases.
     */
    @Nonnull
    public Optional<ImmutableList<Subtitle>> getAvailableSubtitles() {
        Preconditions.checkState(mInitialized, "Must initialize first");
        // Evaluated before the live check, so it is queried for live streams too.
        final boolean streamingSubtitlesOngoing = SubtitlesLanguageHelper.isStreamingSubtitlesSupported(mPlaybackExperienceController);

        // Live streams, or ongoing streaming subtitles, take language codes from the controller.
        // Everything else reads the resources cache.
        if (mVideoSpec.isLiveStream() || streamingSubtitlesOngoing) {
            final Set<String> languageCodes = mPlaybackExperienceController.getAvailableSubtitleLanguageCodes();
            return Optional.of(mLiveLanguageTransformer.transformToSubtitles(languageCodes));
        } else {
            final PlaybackResources playbackResources = getPlaybackResources();
            // Absent means the cache had nothing for this request, which is distinct from a
            // present but empty list.
            return playbackResources != null ? Optional.of(playbackResources.getSubtitles()) : Optional.<ImmutableList<Subtitle>>absent();
        }
    }

    /**
     * Returns whether streaming subtitles are supported.
     *
     * @return true if subtitles are being streamed, false otherwise.
     */
    public static boolean isStreamingSubtitlesSupported(
        @Nonnull final PlaybackExperienceController playbackExperienceController) {
        Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");

        // The controller throws IllegalStateException before the main player is active. That case
        // is reported as unsupported instead of propagating.
        try {
            return playbackExperienceController.isStreamingSubtitlesSupported();
        } catch (final IllegalStateException e) {
            DLog.warnf("swallowing ISE calling isStreamingSubtitlesSupported before main player is active");
            return false;
        }
    }

    /**
     * Get available forced narratives. Live does not support forced narratives thus it returns {@link Optional#absent()}
     */
    @Nonnull
    public Optional<ImmutableList<Subtitle>> getAvailableForcedNarratives() {
        Preconditions.checkState(mInitialized, "Must initialize first");
        // Live streams always report absent, even if resources are cached.
        if (mVideoSpec.isLiveStream()) {
            return Optional.absent();
        }

        final PlaybackResources playbackResources = getPlaybackResources();
        return playbackResources != null ? Optional.of(playbackResources.getForcedNarratives()) : Optional.<ImmutableList<Subtitle>>absent();
    }

    @Nullable
    private PlaybackResources getPlaybackResources() {
        // The cache key is title id, material type, primary audio track and playback token. A
        // change in any of them is a separate lookup.
        final PlayerResourcesCacheRequest request = new PlayerResourcesCacheRequest(mVideoSpec.getTitleId(),
                                                                                    VideoMaterialTypeUtils.fromPlayersContentType(mVideoSpec.getContentType()),
                                                                                    mVideoSpec.getPrimaryAudioTrackId(),
                                                                                    mVideoSpec.getPlaybackToken());

        return PlayerResourcesCache.getInstance().getResources(request).orNull();
    }
}
