package com.valvovik.sye.syeClient.playerListeners

/**
 * Callback receiving the audio languages that are currently available.
 */
interface IAudioLanguagesListener {
    /**
     * @param audioLanguages List of currently available languages
     */
    fun onAvailableAudioLanguages(audioLanguages : List<String>)
}
