package com.amazon.tahoe.react.rothko

import com.amazon.tahoe.react.auth.MAPOAuthHelper
import com.amazon.video.sdk.AuthContext
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates

class AuthContextData(private var mapOAuthHelper: MAPOAuthHelper,
                                        private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)): AuthContext {
    
    companion object {
        /**
         * 10 minutes, so the header is re-read every 600 seconds.
         */
        private val REFRESH_AUTH_TOKEN_INTERVAL_IN_SECONDS = TimeUnit.MINUTES.toSeconds(10)
        private const val ACCESS_TOKEN_PREFIX = "Bearer "
    }
    
    override val headers = HashMap<String, String>()
    private var submitHandler: ScheduledFuture<*>? = null

    /**
     * The header is rewritten only when the token value changes. It always holds the prefix
     * followed by the token.
     */
    private var authToken: String? by Delegates.observable(null) {
        _, old, new ->
        if (old != new) {
            headers["Authorization"] = "$ACCESS_TOKEN_PREFIX$new"
        }
    }

    /**
     * When called, it queries in background and sets it back on completion.
     * Everything is scheduled on a [ScheduledExecutorService].
     * @param callback     A callback which gets executed once the Auth Token is updated.
     */
    fun getAuthHeader(callback: () -> Unit) {
        // With the default single-thread pool, these fetches run one at a time alongside the
        // scheduled refreshes.
        executor.execute {
            authToken = mapOAuthHelper.accessToken
            callback()
        }
    }

    /**
     * Fetches the [authToken] and subsequently fetches it every
     * [REFRESH_AUTH_TOKEN_INTERVAL_IN_SECONDS].
     * Repeated calls are executed on [executor] thread.
     * To cancel this call to repeat triggering, cancel the [submitHandler].
     */
    fun startAuthHeaderRefreshOnCurrentThread() {
        // The first fetch blocks the calling thread. Only later refreshes run on the executor.
        authToken = mapOAuthHelper.accessToken

        // Cancel old one
        submitHandler?.cancel(true)

        // Scheduler will execute this routine after every [REFRESH_AUTH_TOKEN_INTERVAL_IN_SECONDS] seconds
        submitHandler = executor.schedule(
                {
                    // Each run schedules the next one, so the refresh keeps repeating until the
                    // future is cancelled.
                    startAuthHeaderRefreshOnCurrentThread()
                },
                REFRESH_AUTH_TOKEN_INTERVAL_IN_SECONDS,
                TimeUnit.SECONDS)
    }

    /**
     * Cancels all repeat interval requests to do authFetchHeaderRequest
     */
    fun cancelAuthRefresh() {
        submitHandler?.cancel(true)
    }

    /**
     * Stays true until a token is first assigned. Nothing here removes the key afterwards.
     */
    fun isAuthEmpty(): Boolean = headers["Authorization"] == null
}
