package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack

/**
 * Callbacks for the available audio tracks and for switches between them.
 */
interface IAudioTrackListener {
    fun onAudioTracks(audioTracks:List<ISyeAudioTrack>)

    /**
     * @param from        previous track
     * @param to          new track
     */
    fun onAudioTrackChange(from: ISyeAudioTrack, to: ISyeAudioTrack)
}
