package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.video.ISyeVideoTrack

/**
 * Callbacks for video track switches and for the list of available video tracks.
 */
interface IVideoTrackListener {
    /**
     * @param from        previous track
     * @param to          new track
     */
    fun onVideoTrackChange(from:ISyeVideoTrack, to: ISyeVideoTrack)

    /**
     * @param videoTracks available video tracks
     */
    fun onVideoTracks(videoTracks: List<ISyeVideoTrack>)
}
