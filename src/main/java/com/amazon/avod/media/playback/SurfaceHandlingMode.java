package com.amazon.avod.media.playback;

/** Determines which mode the SurfaceHandler should operate in */
public enum SurfaceHandlingMode {
    /**
     * Only two modes exist, so a switch over this enum must handle both.
     */
    Create,
    Attach
}
