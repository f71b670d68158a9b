/*
 * Exposes player tuning as Kotlin properties whose values live only in the native config. Each
 * stall, bitrate and delay property reads or writes through NativeSyePlayerConfig on every access,
 * so no Kotlin-side copy can go stale. continuePlaybackInBackground is the one setting kept as a
 * plain Kotlin field. Super-burst is switched on at construction and has no public property.
 */
package com.valvovik.sye.syeClient

open class SyePlayerConfig {
    internal val nativeConfig: NativeSyePlayerConfig
    /**
     * Stored only in Kotlin; it is never forwarded to the native config here.
     */
    var continuePlaybackInBackground: Boolean = false
    private val configHolder: ConfigHolder

    init {
        nativeConfig = NativeSyePlayerConfig()
        // Must come after nativeConfig is assigned, because it reads that object's handle.
        configHolder = ConfigHolder(NativeConfigRef(nativeConfig.nativeRef))
        // Enabled for every instance, and nothing in this class turns it off later.
        nativeConfig.setAllowSuperBurst(nativeConfig.nativeRef, true)
    }

    /**
     * The getter queries native code on each read, so a value set through the setter is read back
     * from native state, not from a field.
     */
    var stallPlayingThresholdMillis: Int
        get() = nativeConfig.getStallPlayingThresholdMillis(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setStallPlayingThresholdMillis(nativeConfig.nativeRef, value)
        }

    var playingStallThresholdMillis: Int
        get() = nativeConfig.getPlayingStallThresholdMillis(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setPlayingStallThresholdMillis(nativeConfig.nativeRef, value)
        }


    var loadingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getLoadingStallHoldOffDurationMillis(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setLoadingStallHoldOffDurationMillis(nativeConfig.nativeRef, value)
        }


    var playingStallHoldOffDurationMillis: Int
        get() = nativeConfig.getPlayingStallHoldOffDurationMillis(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setPlayingStallHoldOffDurationMillis(nativeConfig.nativeRef, value)
        }


    var preferredInitialBitrate: Int
        get() = nativeConfig.getPreferredInitialBitrate(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setPreferredInitialBitrate(nativeConfig.nativeRef, value)
        }

    var presentationDelayMillis: Int
        get() = nativeConfig.getPresentationDelayMillis(nativeConfig.nativeRef)
        set(value) {
            nativeConfig.setPresentationDelayMillis(nativeConfig.nativeRef, value)
        }
}
