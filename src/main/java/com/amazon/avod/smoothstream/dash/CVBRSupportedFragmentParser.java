package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The fragment parser of DASH sessions whose streams may be encoded at a capped variable bitrate
 * (CVBR): fragments of one quality level then differ in size, and each is parsed by the playback
 * library's MP4 fragment parser on its own bytes, never on a size the quality level announces.
 */
public class CVBRSupportedFragmentParser extends Mp4FragmentParser {

    public CVBRSupportedFragmentParser(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                       @Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        super(libraryLoader);
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }
}
