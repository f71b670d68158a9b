package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState

/**
 * Told of every change of the player's state.
 */
interface IStateChangeListener {
    fun onStateChange(from: SyePlayerState, to: SyePlayerState)
}
