/*
 * Owns one native config object, which is created when the instance is built and freed only by
 * finalize. Its accessors take the handle explicitly, and SyePlayerConfig always passes this
 * instance's nativeRef. The native object therefore lives as long as this Kotlin object stays
 * reachable.
 */
package com.valvovik.sye.syeClient

internal class NativeSyePlayerConfig {

    /**
     * Initialized at construction, so the handle exists before any accessor can be called.
     */
    val nativeRef = create()
    /**
     * Volatile so a write made in finalize is visible to other threads; the flag stops delete from
     * being called twice on the same handle.
     */
    @Volatile
    private var deleted = false

    private external fun create(): Long

    private external fun delete(ref: Long)

    /**
     * Called by the garbage collector when the object is reclaimed; this is the only place the
     * private delete runs.
     */
    protected fun finalize() {
        if (!deleted) {
            deleted = true
            delete(nativeRef)
        }
    }

    internal external fun setStallPlayingThresholdMillis(ref: Long, millis: Int)

    internal external fun getStallPlayingThresholdMillis(ref: Long): Int

    internal external fun setPlayingStallThresholdMillis(nativeRef: Long, millis: Int)

    internal external fun getPlayingStallThresholdMillis(nativeRef: Long): Int

    internal external fun setLoadingStallHoldOffDurationMillis(nativeRef: Long, millis: Int)

    internal external fun getLoadingStallHoldOffDurationMillis(nativeRef: Long): Int

    internal external fun setPlayingStallHoldOffDurationMillis(nativeRef: Long, millis: Int)

    internal external fun getPlayingStallHoldOffDurationMillis(nativeRef: Long): Int

    internal external fun setPreferredInitialBitrate(nativeRef: Long, bitrate: Int)

    internal external fun getPreferredInitialBitrate(nativeRef: Long): Int

    internal external fun setAllowSuperBurst(nativeRef: Long, allow: Boolean)

    internal external fun setPresentationDelayMillis(nativeRef: Long, millis: Int)

    internal external fun getPresentationDelayMillis(nativeRef: Long): Int
}
