/*
 * Returns true only for a non-null rendition whose optional video quality is present and equal to
 * UHD. A null rendition, or an absent quality that orNull turns into null, gives false.
 */
package com.amazon.avod.playbackclient.displaymode;

import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.atvplaybackresource.ResponseTitleRendition;

import javax.annotation.Nullable;

/**
 * Tells whether a title rendition plays in UHD.
 */
public class PlaybackUhdUtils {
    public boolean isUhdPlaybackAvailable(@Nullable final ResponseTitleRendition titleRendition) {
        return titleRendition != null && titleRendition.videoQuality.orNull() == VideoQuality.UHD;
    }
}
