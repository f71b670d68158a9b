// Stand-in for the Sye live client's native library (JNI): its library-wide calls (NativeSyeAPI).
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.valvovik.sye.standin;

import com.valvovik.sye.syeClient.IFetchChannelsRequestWrapper;
import com.valvovik.sye.syeClient.IHTTPTransportFactoryWrapper;
import com.valvovik.sye.syeClient.JNISyeSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native live-client library (JNI, not available on a JVM): the
 * library-wide calls of NativeSyeAPI. Robolectric routes the native methods here.
 */
@Implements(className = "com.valvovik.sye.syeClient.NativeSyeAPI", isInAndroidSdk = false)
public class ShadowNativeSyeAPI {
    static volatile String sInitializedFor;

    @Implementation
    protected static long getLocalTimeMicros() {
        return System.currentTimeMillis() * 1000;
    }

    @Implementation
    protected static int loadProtocolVersion() {
        return 1;
    }

    @Implementation
    protected static void initialize(String applicationId, String appVersion, String deviceId, String deviceModel,
            String osVersion, String osType, IHTTPTransportFactoryWrapper httpTransportFactoryWrapper,
            String logDirectory) {
        sInitializedFor = applicationId;
    }

    /** The stand-in knows no channels. */
    @Implementation
    protected static void fetchChannels(JNISyeSystem jniSyeSystem, IFetchChannelsRequestWrapper callback) {
        callback.onAvailableChannels("[]");
    }
}
