/*
 * Callback given to NativeSyeAPI.fetchChannels; receives either the channel list String or an
 * error code and message.
 */
package com.valvovik.sye.syeClient

internal interface IFetchChannelsRequestWrapper {
    fun onAvailableChannels(jsonArrayOfChannels: String)
    fun onError(errorCode: Int, message: String)
}
