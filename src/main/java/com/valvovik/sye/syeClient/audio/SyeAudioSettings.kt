/*
 * Holds audio playback preferences and supported codecs, and converts them to and from a JSON
 * string. The constructor parses a JSON string when one is given and otherwise keeps the defaults.
 * readFromAudioCapabilities overwrites maxChannels and supportedCodecs from the device
 * capabilities. toJson writes every field except trackId back out, with enum fields stored as
 * their integer value.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import com.valvovik.sye.syeClient.generated.enums.AudioTrackSwitchMode
import org.json.JSONArray
import org.json.JSONObject

class SyeAudioSettings(jsonString: String?) {
    var trackId: Long = 0
    var maxChannels: Int = 0
    var preferredChannels: Int = 0
    var preferredBitrate: Int = 0
    var supportedCodecs: List<AudioCodec> = listOf(AudioCodec.AAC)
    var preferredCodec: AudioCodec = AudioCodec.Undefined
    var preferredLanguage:String = ""
    var switchMode: AudioTrackSwitchMode = AudioTrackSwitchMode.TrackChange

    fun readFromAudioCapabilities(audioCapabilities: AudioCapabilities) {
        maxChannels = audioCapabilities.maxChannels
        var codecs = mutableListOf<AudioCodec>()
        for (algo in audioCapabilities.codecTypes) {
            // Every encoding other than E-AC3 is mapped to AAC, so AC3 or any unknown encoding is
            // reported as AAC.
            when (algo) {
                AudioFormat.ENCODING_E_AC3 ->
                    codecs.add(AudioCodec.EC3)
                else -> codecs.add(AudioCodec.AAC)
            }
        }
        // Removes duplicates while keeping first-seen order. For example, [ENCODING_AC3,
        // ENCODING_E_AC3, ENCODING_AAC_LC] maps to [AAC, EC3, AAC] and then becomes [AAC, EC3]. An
        // empty codecTypes replaces the default [AAC] with an empty list.
        supportedCodecs = codecs.toSet().toList()
    }

    /**
     * trackId is not written, so it does not survive a toJson and constructor round trip and comes
     * back as 0.
     */
    fun toJson():String {
        var jsonRep = JSONObject()
        jsonRep.put("maxChannels", maxChannels)
        jsonRep.put("preferredChannels", preferredChannels)
        jsonRep.put("preferredBitrate", preferredBitrate)
        jsonRep.put("preferredLanguage", preferredLanguage)
        jsonRep.put("preferredCodec", preferredCodec.value)
        jsonRep.put("switchMode", switchMode.value)
        var codecJson = JSONArray()
        for (codec in supportedCodecs) {
            codecJson.put(codec.value)
        }
        jsonRep.put("supportedCodecs", codecJson)
        return jsonRep.toString()
    }

    /**
     * Each key is read with getInt or getString, which throw JSONException when the key is
     * missing. A null string leaves all defaults untouched.
     */
    init {
        if (jsonString != null)  {
            var jsonObj = JSONObject(jsonString)
            maxChannels = jsonObj.getInt("maxChannels")
            preferredChannels = jsonObj.getInt("preferredChannels")
            preferredBitrate = jsonObj.getInt("preferredBitrate")
            preferredLanguage = jsonObj.getString("preferredLanguage")
            preferredCodec = AudioCodec.parseValue(jsonObj.getInt("preferredCodec"))
            switchMode = AudioTrackSwitchMode.parseValue(jsonObj.getInt("switchMode"))
            // toJson stores supportedCodecs as a JSONArray; getString returns its text, which
            // AudioCodec.parseJsonArray then turns back into a list.
            supportedCodecs = AudioCodec.parseJsonArray(jsonObj.getString("supportedCodecs"), mutableListOf())
        }
    }
}
