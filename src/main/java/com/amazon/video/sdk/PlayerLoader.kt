package com.amazon.video.sdk

import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.google.common.util.concurrent.MoreExecutors

/**
 * PlayerLoader loads the player given a [PlayerSdkConfig].
 *
 * ```
 * val sdkConfig = PlayerSdkConfigData(context, authContext, route, deviceId)
 * PlayerLoader.getSdk(sdkConfig)
 *     .addListener(
 *          object : ObservableFutureCallback<PlayerSdk> {
 *              override fun onSuccess(v: PlayerSdk) {
 *                  // deal with `v`
 *              }
 *              override fun onFailure(t: Throwable) {
 *                  // deal with the `t`
 *              }
 *          },
 *          Executors.newSingleThreadExecutor()
 *     )
 * ```
 *
 * Do not expect PlayerSdk to be reused from multiple [getSdk] calls.
 */
object PlayerLoader {
    /**
     * With one thread, loads run one at a time in submit order, so a slow load delays later getSdk
     * calls.
     */
    private val executor = MoreExecutors.listeningDecorator(ScheduledExecutorBuilder.newBuilderFor(this)
        .withFixedThreadPoolSize(1).build())
    private val state = PlayerLoaderState()

    fun getSdk(config: PlayerSdkConfig): ObservableFuture<PlayerSdk> {
        // The task is built on the calling thread. Only its execution moves to the executor.
        val sdkTask = state(config)
        val result = executor.submit(sdkTask)
        return ListenableFutureWrappingObservableFuture(result)
    }
}
