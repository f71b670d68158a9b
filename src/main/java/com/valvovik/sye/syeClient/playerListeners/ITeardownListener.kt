package com.valvovik.sye.syeClient.playerListeners

/**
 * Told once the player has been torn down.
 */
interface ITeardownListener {
    fun onTeardown()
}
