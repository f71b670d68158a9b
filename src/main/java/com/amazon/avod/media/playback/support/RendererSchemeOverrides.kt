/*
 * Carries three flags that force particular renderer schemes. The companion is the default with
 * every flag false, and the data class holds explicit values.
 */
package com.amazon.avod.media.playback.support

// Overrides that force the use of particular renderer schemes.
interface RendererSchemeOverrides {
    val forceMediaCodecSwPlayReady: Boolean

    val forceMediaCodecMediaDrm: Boolean

    val forceWidevine: Boolean

    /**
     * The companion is named, so callers can pass RendererSchemeOverrides itself to mean no
     * overrides.
     */
    companion object NoRendererSchemeOverrides : RendererSchemeOverrides {
        override val forceMediaCodecSwPlayReady: Boolean
            get() = false

        override val forceMediaCodecMediaDrm: Boolean
            get() = false

        override val forceWidevine: Boolean
            get() = false
    }

    data class RendererSchemeOverridesData(
            override val forceMediaCodecSwPlayReady: Boolean,
            override val forceMediaCodecMediaDrm: Boolean,
            override val forceWidevine: Boolean
    ) : RendererSchemeOverrides
}
