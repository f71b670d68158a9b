package com.amazon.avod.playbackresource;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.PlaybackFragment;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.playback.v2.AudioTrack;
import com.amazon.atv.title.v1.fragment.playback.v2.PlaybackFragmentV2;
import com.amazon.avod.core.AudioLanguageAsset;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Turns the audio tracks of a decorated title into {@link AudioLanguageAsset}s.
 */
final class AudioAssetTransformer {
    private AudioAssetTransformer() {
    }

    /**
     * @param decoratedTitle the catalog metadata of the playback resources response, not null.
     * @return one asset per audio track of the title's playback fragment; empty when the title,
     * its playback fragment or its audio tracks are missing, or of another version.
     */
    @Nonnull
    static ImmutableList<AudioLanguageAsset> fromDecoratedTitle(@Nonnull final Optional<Title> decoratedTitle) {
        Preconditions.checkNotNull(decoratedTitle, "decoratedTitle");
        if (!decoratedTitle.isPresent() || !(decoratedTitle.get() instanceof TitleV1)) {
            return ImmutableList.of();
        }
        final Optional<PlaybackFragment> playback = ((TitleV1) decoratedTitle.get()).playback;
        if (!playback.isPresent() || !(playback.get() instanceof PlaybackFragmentV2)) {
            return ImmutableList.of();
        }
        final Optional<ImmutableList<AudioTrack>> audioTracks = ((PlaybackFragmentV2) playback.get()).audioTracks;
        if (!audioTracks.isPresent()) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<AudioLanguageAsset> assets = ImmutableList.builder();
        for (int i = 0; i < audioTracks.get().size(); i++) {
            assets.add(new AudioLanguageAsset());
        }
        return assets.build();
    }
}
