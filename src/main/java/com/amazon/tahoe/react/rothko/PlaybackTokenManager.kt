/*
 * Caches a playback token from a video token API client and fetches a new one once the cached
 * token is at least three hours old (10800 seconds). The client is built at construction and again
 * in loginAuthWithAmazon, but only when an account is authenticated; it is assigned inside the
 * region provider's callback and uses a Cognito authenticated credential provider.
 * refreshPlaybackTokenIfNeeded is the entry point: it checks isTokenStale, records a metric and
 * calls fetchPlaybackToken, which must run off the main thread and makes up to five attempts.
 * clear resets the client, the token and the timestamp together.
 */
package com.amazon.tahoe.react.rothko

import android.os.Looper
import android.os.SystemClock
import com.amazon.tahoe.clientsdk.BaseVideoTokenClient
import com.amazon.tahoe.clientsdk.VideoTokenClient
import com.amazon.tahoe.react.auth.MultipleAccountManagerFacade
import com.amazon.tahoe.react.kinesis.AWSRegionProvider
import com.amazon.tahoe.react.kinesis.cognito.CognitoCredentialsManager
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory
import com.amazonaws.regions.Regions

/**
 * A class to make requests to playback token API endpoints. Retrieves playback token on demand.
 */
class PlaybackTokenManager(private val awsRegionProvider: AWSRegionProvider,
                           private val cognitoCredentialsManager: CognitoCredentialsManager,
                           private val multipleAccountManagerFacade: MultipleAccountManagerFacade,
                           private val metricsRecorder: MetricsRecorder) {

    /**
     * Null until the first successful fetch and again after clear; failed fetches leave the
     * previous value in place.
     */
    private var playbackToken: String? = null
    /**
     * Elapsed realtime in milliseconds of the last successful fetch; -1 means never fetched and
     * makes isTokenStale return true.
     */
    private var lastRefreshInElapsedRealTime: Long = -1
    /**
     * Stays null while no account is authenticated, in which case every fetch attempt does
     * nothing.
     */
    private var client: BaseVideoTokenClient? = null

    companion object {
        private const val MILLIS_TO_SEC = 1000
        private const val TAG = "PlaybackTokenManager"
        private const val TOKEN_FETCH_RETRY_TIMES = 5
        private const val TOKEN_VALIDITY_IN_SECS = 10800L

        // metrics event names
        const val PLAYBACK_TOKEN_FETCH_ERROR = "playbackTokenFetchError"
        const val PLAYBACK_TOKEN_GET = "playbackTokenGet"
        const val PLAYBACK_TOKEN_GET_EMPTY = "playbackTokenGetEmpty"
        const val PLAYBACK_TOKEN_GET_STALE = "playbackTokenGetStale"
    }

    init {
        createClient()
    }

    /**
     * Returns possibly refreshed playback token. Uses previously retrieved 
     * value if valid.
     */
    fun refreshPlaybackTokenIfNeeded(): String? {
        // The metric name separates a first fetch (token still null) from an expired token.
        if (isTokenStale()) {
            metricsRecorder.recordEvent(
                if (playbackToken == null) PLAYBACK_TOKEN_GET_EMPTY else PLAYBACK_TOKEN_GET_STALE,
                EventChannel.OPERATIONAL)
            // The return value is ignored and the field is read instead, so a failed fetch hands
            // back the old, possibly stale token.
            fetchPlaybackToken()
        }
        return playbackToken
    }

    /**
     * Fetches playback token
     */
    private fun fetchPlaybackToken(): String? {
        metricsRecorder.recordEvent(PLAYBACK_TOKEN_GET, EventChannel.OPERATIONAL)
        // PLAYBACK_TOKEN_GET has already been recorded when this throws, so callers must use a
        // background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.error(TAG, "fetchPlaybackToken() should not be called on the main thread")
            throw Exception("fetchPlaybackToken() should not be called on the main thread")
        }

        // Attempts run back to back with no delay; a null client makes all five pass without an
        // error metric.
        for (i in 1..TOKEN_FETCH_RETRY_TIMES) {
            try {
                client?.let {
                    // The ATZ token is fetched before each request, so an exception here also
                    // counts as a failed attempt.
                    cognitoCredentialsManager.fetchAtzTokenOnCurrentThread()
                    val resp = it.videoTokenGet()
                    playbackToken = resp.body
                    // The timestamp is set only on success, so after failures the token stays
                    // stale and the next call fetches again.
                    lastRefreshInElapsedRealTime = SystemClock.elapsedRealtime()
                    Logger.info(TAG, "Playback token fetched successfully")
                    return playbackToken
                }
            } catch (e: Exception) {
                // For example, the third failure logs "Try 3 of 5".
                Logger.error(TAG, "Failed to retrieve playback token with exception ${e.message}. Try $i of $TOKEN_FETCH_RETRY_TIMES")
                metricsRecorder.recordEvent(PLAYBACK_TOKEN_FETCH_ERROR, EventChannel.OPERATIONAL)
            }
        }

        return playbackToken
    }

    fun isTokenStale(): Boolean {
        // Example: refreshed at 1,000,000 ms; at 11,800,000 ms, (10,800,000 / 1000) = 10800 >=
        // 10800, so the token is stale. Integer division truncates partial seconds.
        return if (lastRefreshInElapsedRealTime == -1L) {
            true
        } else {
            (SystemClock.elapsedRealtime() - lastRefreshInElapsedRealTime) / MILLIS_TO_SEC >= TOKEN_VALIDITY_IN_SECS
        }
    }

    fun loginAuthWithAmazon() {
        // Call create client which fetches region with credential provider
        createClient()
    }

    /**
     * After this the next refresh cannot fetch until loginAuthWithAmazon rebuilds the client.
     */
    fun clear() {
        client = null
        playbackToken = null
        lastRefreshInElapsedRealTime = -1
    }

    /**
     * Builds the video token client for the region of the authenticated
     * account, if an account is authenticated.
     */
    private fun createClient() {
        // When no account is authenticated, any existing client is left unchanged.
        if (multipleAccountManagerFacade.isAuthenticated()) {
            awsRegionProvider.getAWSRegionForAuthenticatedAccount {
                val authenticatedCredentialProvider = cognitoCredentialsManager.getAuthenticatedCredentialProvider(it)
                client = ApiClientFactory()
                        .credentialsProvider(authenticatedCredentialProvider)
                        .region(it.getName())
                        .endpoint(getVideoTokenEndpointRegion(it))
                        .build(VideoTokenClient::class.java)
            }
        }
    }

    /**
     * Returns Endpoint for requesting video tokens, by region
     * where client is hosted.
     */
    private fun getVideoTokenEndpointRegion(region: Regions): String {
        // US_WEST_2 and EU_WEST_1 have their own endpoints; every other region falls back to the
        // default.
        return when (region) {
            Regions.US_WEST_2 -> "https://api-fe.videotoken.example"
            Regions.EU_WEST_1 -> "https://api-eu.videotoken.example"
            else -> "https://api.videotoken.example"
        }
    }
}
