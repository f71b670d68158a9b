/*
 * Forwards every VideoPlayer call to whichever player is current, and changes that target as ad
 * events arrive. initialize must run first, because it sets both the primary player and the
 * current target. Until then, and after destroy, forwarded calls do nothing and getters return
 * zero defaults, except the three that use !! and throw. The two-argument onBeginAdClip points the
 * proxy at the clip's own player and registers an ad-state listener on it. onEndAdBreak and
 * onAdBreakError point it back at the primary player.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.content.ContentSession
import com.amazon.avod.media.ads.AdBreak
import com.amazon.avod.media.ads.AdClip
import com.amazon.avod.media.ads.AdEnabledVideoEventListener
import com.amazon.avod.media.ads.AdError
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.playback.VideoPlayer
import com.amazon.avod.media.playback.VideoRenderingSettings
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.support.PlayerStatistics
import com.amazon.avod.playback.AudioTrackChangeListener
import com.amazon.avod.playback.LiveEventStateListener
import com.amazon.avod.playback.LiveTimeWindowEventListener
import com.amazon.avod.playback.PlaybackAdStateChangeListener
import com.amazon.avod.playback.PlaybackContentEventListener
import com.amazon.avod.playback.PlaybackEventListener
import com.amazon.avod.playback.PlaybackExperienceController
import com.amazon.avod.playback.PlaybackPerformanceEventListener
import com.amazon.avod.playback.PlaybackQualityChangedEventListener
import com.amazon.avod.playback.PlaybackSessionBufferEventListener
import com.amazon.avod.playback.PlaybackStateEventListener
import com.amazon.avod.playback.PlaybackTimeDataEventListener

import java.io.File

/**
 * Video player proxy that allows for player swapping during ads.
 * The primary content player is in use until an ad clip provides its own player.
 *
 * During onBeginAdClip the ad clip's player is swapped in for the primary player.
 *
 * When an ad break ends (or fails), the proxy reverts to the primary player.
 */
class VideoPlayerProxy : VideoPlayer, AdEnabledVideoEventListener {
    /**
     * Handles the AdEnabledVideoEventListener calls this proxy does not handle itself
    */
    private val delegate = AbstractAdEnabledVideoEventListener

    /**
     * Holds the listener given to addListener; the clip-end and error callbacks remove this same
     * instance from the current player. Those callbacks require it to be set, or !! throws.
     */
    private var playbackAdStateChangeListener: PlaybackAdStateChangeListener? = null
    /**
     * The content player to return to after an ad break. Only initialize sets it, and only destroy
     * clears it.
     */
    private var primaryPlayer: VideoPlayer? = null
    /**
     * The target of all forwarding. It starts equal to primaryPlayer, becomes the ad clip's player
     * during ads, and is restored at break end or break error.
     */
    private var player: VideoPlayer? = null

    fun initialize(primaryPlayer: VideoPlayer) {
        this.primaryPlayer = primaryPlayer
        this.player = primaryPlayer
    }

    /**
     * After this, every forwarding call is a no-op until initialize runs again.
     */
    fun destroy() {
        primaryPlayer = null
        player = null
    }

    @Throws(MediaException::class)
    override fun prepareAsync(spec: VideoSpecification?, storagePath: File?) {
        player?.prepareAsync(spec, storagePath)
    }

    override fun terminate(shouldRetainReusableComponents: Boolean, terminationCause: MediaException?) {
        player?.terminate(shouldRetainReusableComponents, terminationCause)
    }

    /**
     * Elvis to Unit keeps the expression body's type Unit when no player is set, so the call
     * quietly does nothing.
     */
    override fun setRenderingSettings(settings: VideoRenderingSettings) =
        player?.setRenderingSettings(settings) ?: Unit

    override fun notifyUserLaunchedPlayback() {
        player?.notifyUserLaunchedPlayback()
    }

    override fun start() {
        player?.start()
    }

    override fun pause() {
        player?.pause()
    }

    override fun seekTo(rawPositionMillis: Long) {
        player?.seekTo(rawPositionMillis)
    }

    override fun seekToUTC(positionMillis: Long) {
        player?.seekToUTC(positionMillis)
    }

    override fun seekToUTCEncodeTime(positionMillis: Long) {
        player?.seekToUTCEncodeTime(positionMillis)
    }

    /**
     * With no current player, position, buffer and duration getters fall back to 0 (e.g.
     * getCurrentPosition returns 0L) instead of failing.
     */
    override fun getCurrentPosition(): Long {
        return player?.currentPosition ?: DEFAULT_POSITION
    }

    override fun getCurrentPositionUTC(): Long {
        return player?.currentPositionUTC ?: DEFAULT_POSITION
    }

    override fun getBufferPosition(): Long {
        return player?.bufferPosition ?: DEFAULT_POSITION
    }

    override fun getBufferPercentage(): Int {
        return player?.bufferPercentage ?: DEFAULT_PERCENTAGE
    }

    override fun getDuration(): Long {
        return player?.duration ?: DEFAULT_DURATION
    }

    /**
     * Unlike the getters above, this and the next two have no default: with no current player, !!
     * throws a NullPointerException.
     */
    override fun getPlayerStatistics(): PlayerStatistics {
        return player?.playerStatistics!!
    }

    override fun getPlaybackExperienceController(): PlaybackExperienceController? {
        return player?.playbackExperienceController
    }

    override fun getCurrentEncodeTimeUTCMillis(): Long {
        return player?.currentEncodeTimeUTCMillis!!
    }

    override fun getContentSession(): ContentSession {
        return player?.contentSession!!
    }

    /**
     * Listeners go to the player that is current at call time; a later swap does not move them to
     * the new player.
     */
    override fun addListener(listener: AudioTrackChangeListener?) {
        player?.addListener(listener)
    }

    override fun addListener(listener: PlaybackContentEventListener?) {
        player?.addListener(listener)
    }

    override fun addListener(playerListener: PlaybackEventListener?) {
        player?.addListener(playerListener)
    }

    override fun addListener(bufferListener: PlaybackSessionBufferEventListener?) {
        player?.addListener(bufferListener)
    }

    override fun addListener(qualityChangedListener: PlaybackQualityChangedEventListener?) {
        player?.addListener(qualityChangedListener)
    }

    override fun addListener(stateListener: PlaybackStateEventListener?) {
        player?.addListener(stateListener)
    }

    override fun addListener(performanceListener: PlaybackPerformanceEventListener?) {
        player?.addListener(performanceListener)
    }

    /**
     * This overload does not forward to the player. It only stores the listener for the ad-clip
     * callbacks, replacing any earlier one.
     */
    override fun addListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        this.playbackAdStateChangeListener = adStateChangeListener
    }

    override fun addListener(timeWindowEventListener: LiveTimeWindowEventListener?) {
        player?.addListener(timeWindowEventListener)
    }

    override fun addListener(playbackTimeDataEventListener: PlaybackTimeDataEventListener?) {
        player?.addListener(playbackTimeDataEventListener)
    }

    override fun addListener(liveEventStateListener: LiveEventStateListener) {
        player?.addListener(liveEventStateListener)
    }

    override fun removeListener(listener: AudioTrackChangeListener?) {
        player?.removeListener(listener)
    }

    override fun removeListener(playerListener: PlaybackContentEventListener?) {
        player?.removeListener(playerListener)
    }

    override fun removeListener(playerListener: PlaybackEventListener?) {
        player?.removeListener(playerListener)
    }

    override fun removeListener(bufferListener: PlaybackSessionBufferEventListener?) {
        player?.removeListener(bufferListener)
    }

    override fun removeListener(qualityChangedListener: PlaybackQualityChangedEventListener?) {
        player?.removeListener(qualityChangedListener)
    }

    override fun removeListener(stateListener: PlaybackStateEventListener?) {
        player?.removeListener(stateListener)
    }

    override fun removeListener(performanceListener: PlaybackPerformanceEventListener?) {
        player?.removeListener(performanceListener)
    }

    /**
     * This removal forwards to the current player and leaves the stored field unchanged.
     */
    override fun removeListener(adStateChangeListener: PlaybackAdStateChangeListener) {
        player?.removeListener(adStateChangeListener)
    }

    override fun removeListener(liveTimeWindowEventListener: LiveTimeWindowEventListener?) {
        player?.removeListener(liveTimeWindowEventListener)
    }

    override fun removeListener(playbackTimeDataEventListener: PlaybackTimeDataEventListener?) {
        player?.removeListener(playbackTimeDataEventListener)
    }

    override fun removeListener(liveEventStateListener: LiveEventStateListener) {
        player?.removeListener((liveEventStateListener))
    }

    override fun clearAllListeners() {
        player?.clearAllListeners()
    }

    /**
     * Starts ad-clip handling by switching the target to the clip's player before registering the
     * listener. The listener therefore lands on the ad player rather than the primary one.
     */
    fun onBeginAdClip(adClip: AdClip, playbackAdStateChangeListenerImpl: PlayerImpl.PlaybackAdStateChangeListenerImpl) {
        this.player = adClip.player
        player?.addListener(playbackAdStateChangeListenerImpl)
    }

    /**
     * Removes the stored listener from the clip's player but keeps that player as target; the
     * switch back happens only at the break level.
     */
    override fun onEndAdClip(adClip: AdClip) {
        player?.removeListener(playbackAdStateChangeListener!!)
    }

    /**
     * A failed clip is handled like an ended clip: the listener is removed and the ad player stays
     * the target.
     */
    override fun onAdClipError(adClip: AdClip, error: AdError) {
        player?.removeListener(playbackAdStateChangeListener!!)
    }

    /**
     * Removal must come before the revert, while player still refers to the ad clip's player that
     * holds the listener.
     */
    override fun onAdBreakError(adBreak: AdBreak, error: AdError) {
        player?.removeListener(playbackAdStateChangeListener!!)

        // revert back to the default content player
        this.player = primaryPlayer
    }

    /**
     * This callback and the one-argument onBeginAdClip go to the delegate without changing the
     * target, so the swap happens only through the two-argument overload.
     */
    override fun onBeginAdBreak(adBreak: AdBreak) {
        delegate.onBeginAdBreak(adBreak)
    }

    override fun onBeginAdClip(adClip: AdClip) {
        delegate.onBeginAdClip(adClip)
    }

    /**
     * Reverting here, not in onEndAdClip, keeps the last clip's player as target between clips of
     * the same break until the next clip swaps it.
     */
    override fun onEndAdBreak(adBreak: AdBreak) {
        // revert back to the default content player
        this.player = primaryPlayer
    }

    /**
     * Zero values returned by the getters when no player is set.
     */
    companion object {
        private const val DEFAULT_POSITION = 0L
        private const val DEFAULT_DURATION = 0L
        private const val DEFAULT_PERCENTAGE = 0
    }
}
