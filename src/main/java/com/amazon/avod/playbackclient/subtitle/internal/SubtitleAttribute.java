package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;

/**
 * Layout attributes of a subtitle element.
 */
public final class SubtitleAttribute {
    /**
     * Used where an element gives no region, or where dynamic positioning is off: the band across
     * the lower part of the picture (from 10% in and 80% down, 80% wide and 10% high).
     */
    public static final class Defaults {
        public static final Dimension ORIGIN = new Dimension(10, 80);
        public static final Dimension EXTENT = new Dimension(80, 10);

        private Defaults() {
        }
    }

    private SubtitleAttribute() {
    }
}
