/*
 * Video representation of a DASH manifest. It is a DashQualityLevel backed by a native
 * quality-level handle and offers the VideoQualityLevel view of it.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

/**
 * A video representation of a DASH manifest.
 */
public class DashVideoQualityLevel extends DashQualityLevel implements VideoQualityLevel {
    public DashVideoQualityLevel(@Nonnull final DashManifestJni manifestJni,
                                 final long qualityLevelHandle,
                                 final boolean isSegmentTemplateBased) {
        // The manifest, the handle and the segment-template flag are all kept by DashQualityLevel;
        // this class stores nothing of its own.
        super(manifestJni, qualityLevelHandle, isSegmentTemplateBased);
    }

    @Override
    public int getMaxHeight() {
        // This override and the two that follow return exactly DashQualityLevel's values, so
        // changes to dimension or HD logic belong there.
        return super.getMaxHeight();
    }

    @Override
    public int getMaxWidth() {
        return super.getMaxWidth();
    }

    @Override
    public boolean isHD() {
        return super.isHD();
    }

    @Override
    public String toString() {
        // Every value is read through the getters each time this runs; nothing is cached for the
        // string.
        return MoreObjects.toStringHelper(this)
                .add("codec", this.getCodecData())
                .add("fourCC", this.getFourCC())
                .add("bitrate", this.getBitrate())
                .add("timeScale", this.getTimeScale())
                .add("maxWidth", this.getMaxWidth())
                .add("maxHeight", this.getMaxHeight())
                .add("frameRate", this.getFrameRate())
                .add("hdr", this.isHdr())
                .toString();
    }
}
