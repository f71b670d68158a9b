package com.amazon.video.sdk

import java.util.concurrent.Callable

/**
 * Remembers whether the player framework was started in this process. Each call makes the task
 * that builds a new [PlayerSdkImpl]; only the first task that succeeds runs the (one-time)
 * framework initialization. [PlayerLoader] runs the tasks one at a time.
 */
internal class PlayerLoaderState {
    @Volatile
    private var initialized = false

    operator fun invoke(config: PlayerSdkConfig): Callable<PlayerSdk> = Callable {
        val sdk = PlayerSdkImpl(config)
        if (!initialized) {
            sdk.initialize()
            initialized = true
        }
        sdk
    }
}
