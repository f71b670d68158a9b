package com.valvovik.sye.syeClient

/**
 * Told when the player has caught up with what was asked of it before the synchronize call.
 */
interface ISyePlayerSynchronizationCallback {
    fun onSynchronized()
}
