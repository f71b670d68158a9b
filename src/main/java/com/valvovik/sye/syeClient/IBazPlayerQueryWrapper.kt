/*
 * Passed to NativeSyePlayer's create so the player can request view resolutions as one String.
 */
package com.valvovik.sye.syeClient

internal interface IBazPlayerQueryWrapper {
    public fun getViewResolutions(): String
}
