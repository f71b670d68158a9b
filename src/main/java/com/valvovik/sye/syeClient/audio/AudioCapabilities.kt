package com.valvovik.sye.syeClient.audio

/**
 * What the device's audio output takes: its channel count and the AudioFormat encodings it decodes.
 */
class AudioCapabilities(val maxChannels: Int, val codecTypes: IntArray)
