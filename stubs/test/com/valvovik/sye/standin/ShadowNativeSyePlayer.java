// Stand-in for the Sye live client's native player (JNI): states and callbacks, no video.
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.valvovik.sye.standin;

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

import com.valvovik.sye.syeClient.IBazPlayerCallbackWrapper;
import com.valvovik.sye.syeClient.IBazPlayerQueryWrapper;
import com.valvovik.sye.syeClient.JNISyeSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the vendor's native player (JNI): a player with states and callbacks and no video.
 * Playing a channel goes Loading, reaches the egress, announces its audio track, shows a first frame
 * and goes Playing; stop goes Stopped. The callbacks come synchronously on the calling thread. The internal Kotlin members
 * carry the module name in their JVM names ($tahoe_react, the Maven artifact).
 */
@Implements(className = "com.valvovik.sye.syeClient.NativeSyePlayer", isInAndroidSdk = false)
public class ShadowNativeSyePlayer {
    /** Each channel has one audio track, in English (its manifest code). */
    private static final String AUDIO_TRACK = "{\"trackId\":1,\"language\":\"eng\"}";

    private IBazPlayerCallbackWrapper mCallback;
    private SyePlayerState mState = SyePlayerState.Stopped;
    private String mChannelId = "";

    private void moveTo(final SyePlayerState state) {
        final SyePlayerState from = mState;
        if (from != state) {
            mState = state;
            mCallback.onStateChange(from.getValue(), state.getValue());
        }
    }

    private void play(final String channelId) {
        mChannelId = channelId;
        moveTo(SyePlayerState.Loading);
        mCallback.onEgressAllocated(0);
        mCallback.onEgressContact(0);
        mCallback.onAudioTracks("[" + AUDIO_TRACK + "]");
        mCallback.onAudioTrackChange("{}", AUDIO_TRACK);
        mCallback.onTimeToFirstFrame(0, 0);
        moveTo(SyePlayerState.Playing);
    }

    @Implementation
    protected long create(JNISyeSystem syeSystem, IBazPlayerCallbackWrapper callback, IBazPlayerQueryWrapper query,
            long configRef) {
        mCallback = callback;
        return System.identityHashCode(this);
    }

    @Implementation
    protected long poll(long nativeRef) {
        return 0;
    }

    @Implementation
    protected void playFromLive$tahoe_react(long nativeRef, String channelId) {
        play(channelId);
    }

    @Implementation
    protected void playFromUtcTime$tahoe_react(long nativeRef, String channelId, long utcTimePosMillis) {
        play(channelId);
    }

    @Implementation
    protected void playWithOffset$tahoe_react(long nativeRef, String channelId, long offset) {
        play(channelId);
    }

    @Implementation
    protected void playResume$tahoe_react(long nativeRef) {
        if (mState != SyePlayerState.Playing && !mChannelId.isEmpty()) {
            play(mChannelId);
        }
    }

    @Implementation
    protected void stop$tahoe_react(long nativeRef) {
        moveTo(SyePlayerState.Stopped);
    }

    @Implementation
    protected void teardown$tahoe_react(long nativeRef) {
        moveTo(SyePlayerState.Stopped);
        mChannelId = "";
    }

    @Implementation
    protected int getPlayerState$tahoe_react(long nativeRef) {
        return mState.getValue();
    }

    @Implementation
    protected String getCurrentChannelId$tahoe_react(long nativeRef) {
        return mChannelId;
    }

    @Implementation
    protected void reportError$tahoe_react(long nativeRef, int errorCode, String message) {
        mCallback.onError(errorCode, message);
    }

    @Implementation
    protected String getVideoTracks$tahoe_react(long nativeRef) {
        return "[]";
    }

    @Implementation
    protected String getAudioTracks$tahoe_react(long nativeRef) {
        return "[]";
    }

    @Implementation
    protected String getCurrentVideoTrack$tahoe_react(long nativeRef) {
        return "";
    }

    @Implementation
    protected String getCurrentAudioTrack$tahoe_react(long nativeRef) {
        return "";
    }

    @Implementation
    protected String getAvailableAudioLanguages$tahoe_react(long nativeRef) {
        return "[]";
    }

    @Implementation
    protected String getSelectedAudioLanguage$tahoe_react(long nativeRef) {
        return "";
    }

    @Implementation
    protected String getStatistics$tahoe_react(long nativeRef) {
        return "{}";
    }
}
