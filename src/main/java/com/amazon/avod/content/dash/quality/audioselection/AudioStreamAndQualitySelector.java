package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Chooses, among a manifest's audio streams, the streams to play and a quality level in each.
 */
public interface AudioStreamAndQualitySelector {
    /**
     * @param audioStreams the manifest's audio streams; not empty
     * @return the selected streams with their quality levels; at least one
     */
    @Nonnull
    List<AudioStreamAndQualityPair> select(@Nonnull List<StreamIndex> audioStreams);
}
