// Stand-in for the Sye live client's native player config (JNI): keeps the values set on it.
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.valvovik.sye.standin;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's native player config (JNI): keeps the values set on it. The internal
 * Kotlin members carry the module name in their JVM names ($tahoe_react, the Maven artifact).
 */
@Implements(className = "com.valvovik.sye.syeClient.NativeSyePlayerConfig", isInAndroidSdk = false)
public class ShadowNativeSyePlayerConfig {
    private final Map<String, Integer> mValues = new HashMap<>();

    private int get(final String key) {
        final Integer value = mValues.get(key);
        return value == null ? 0 : value;
    }

    @Implementation
    protected long create() {
        return System.identityHashCode(this);
    }

    @Implementation
    protected void delete(long ref) {
        mValues.clear();
    }

    @Implementation
    protected void setStallPlayingThresholdMillis$tahoe_react(long ref, int millis) {
        mValues.put("stallPlaying", millis);
    }

    @Implementation
    protected int getStallPlayingThresholdMillis$tahoe_react(long ref) {
        return get("stallPlaying");
    }

    @Implementation
    protected void setPlayingStallThresholdMillis$tahoe_react(long ref, int millis) {
        mValues.put("playingStall", millis);
    }

    @Implementation
    protected int getPlayingStallThresholdMillis$tahoe_react(long ref) {
        return get("playingStall");
    }

    @Implementation
    protected void setLoadingStallHoldOffDurationMillis$tahoe_react(long ref, int millis) {
        mValues.put("loadingHoldOff", millis);
    }

    @Implementation
    protected int getLoadingStallHoldOffDurationMillis$tahoe_react(long ref) {
        return get("loadingHoldOff");
    }

    @Implementation
    protected void setPlayingStallHoldOffDurationMillis$tahoe_react(long ref, int millis) {
        mValues.put("playingHoldOff", millis);
    }

    @Implementation
    protected int getPlayingStallHoldOffDurationMillis$tahoe_react(long ref) {
        return get("playingHoldOff");
    }

    @Implementation
    protected void setPreferredInitialBitrate$tahoe_react(long ref, int bitrate) {
        mValues.put("initialBitrate", bitrate);
    }

    @Implementation
    protected int getPreferredInitialBitrate$tahoe_react(long ref) {
        return get("initialBitrate");
    }

    @Implementation
    protected void setAllowSuperBurst$tahoe_react(long ref, boolean allow) {
        mValues.put("superBurst", allow ? 1 : 0);
    }

    @Implementation
    protected void setPresentationDelayMillis$tahoe_react(long ref, int millis) {
        mValues.put("presentationDelay", millis);
    }

    @Implementation
    protected int getPresentationDelayMillis$tahoe_react(long ref) {
        return get("presentationDelay");
    }
}
