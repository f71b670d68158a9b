/*
 * Static JNI entry points that are not tied to one player. initialize takes device and app
 * identity, an HTTP transport factory and an optional log directory. fetchChannels takes a
 * flattened JNISyeSystem and reports through its callback wrapper. The time and protocol-version
 * calls return plain numbers.
 */
package com.valvovik.sye.syeClient

internal class NativeSyeAPI {
    companion object {
        @JvmStatic
        external fun getLocalTimeMicros(): Long

        @JvmStatic
        external fun loadProtocolVersion(): Int

        @JvmStatic
        external fun initialize(
            applicationId: String,
            appVersion: String,
            deviceId: String,
            deviceModel: String,
            osVersion: String,
            osType: String,
            httpTransportFactoryWrapper: IHTTPTransportFactoryWrapper,
            logDirectory: String?
        )

        @JvmStatic
        external fun fetchChannels(jniSyeSystem: JNISyeSystem, callback: IFetchChannelsRequestWrapper)
    }
}
