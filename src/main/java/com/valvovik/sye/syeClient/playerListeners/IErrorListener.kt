package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.SyePlayerError

/**
 * Told of player errors; onErrorRetry is for errors after which the player tries again by itself.
 */
interface IErrorListener {
    fun onError(code: SyePlayerError, description: String)
    fun onErrorRetry(code: SyePlayerError, description: String, retryInMillis: Int)
}
