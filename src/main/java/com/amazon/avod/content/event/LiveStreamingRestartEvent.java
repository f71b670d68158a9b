package com.amazon.avod.content.event;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * Indicates that a live streaming restart has occurred. This event can be
 * either an origin switch restart, or a restart that is caused by a
 * content key rotation.
 */
public class LiveStreamingRestartEvent {

    /**
     * Public int codes that callers compare with getType; changing a value changes what existing
     * checks match.
     */
    public static final int TYPE_ORIGIN_SWITCH = 1;
    public static final int TYPE_HEALTH_SERVICE_RESTART = 2;
    public static final int TYPE_KEY_ROTATION = 3;
    /**
     * Marks a restart with no known time. Only the detail-free origin switch uses it, and key
     * rotation rejects negative times.
     */
    private static final long INVALID_RESTART_TIME_MILLIS = -1L;

    private final int mType;
    /**
     * The wall-clock time of the viewing position when this restart was performed.
     */
    private final long mRestartTimeMillis;

    // The following variables are only set for origin switch restarts.

    /**
     * The content URL set id of the new content.
     */
    @Nullable
    private final String mContentUrlSetId;
    /**
     * The audio and video URLs of the new content.
     */
    @Nullable
    private final AudioVideoUrls mAudioVideoUrls;
    /**
     * Whether this restart should override the previous restart.
     */
    private final boolean mOverridePreviousRestart;
    /**
     * Unique identifier for the current content session.
     */
    @Nullable
    private final String mContentSessionUUID;

    /**
     * The Id for the Failover rule that triggers the Origin Switch.
     */
    @Nullable
    private final String mFailoverRuleId;
    /**
     * The previous content URL set id.
     */
    @Nullable
    private final String mOldUrlSetId;

    /**
     * @return a live streaming restart event for origin switch without any restart details.
     */
    public static LiveStreamingRestartEvent newOriginSwitchEvent() {
        // Origin switch with every detail null, override false and time -1. getRestartTimeMillis
        // returns -1 for it instead of throwing.
        return newOriginSwitchEvent(null, null, INVALID_RESTART_TIME_MILLIS, false, null, null, null);
    }

    /**
     * @return a live streaming restart event for origin switch.
     */
    public static LiveStreamingRestartEvent newOriginSwitchEvent(@Nullable final String contentUrlSetId,
                                                                        @Nullable final AudioVideoUrls audioVideoUrls,
                                                                        final long restartTimeMillis,
                                                                        final boolean overridePreviousRestart,
                                                                        @Nullable final String contentSessionUUID,
                                                                        @Nullable final String failoverRuleId,
                                                                        @Nullable final String oldUrlSetId) {
        // Unlike key rotation, the restart time is not validated here.
        return new LiveStreamingRestartEvent(TYPE_ORIGIN_SWITCH, restartTimeMillis, contentUrlSetId, audioVideoUrls,
                overridePreviousRestart, contentSessionUUID, failoverRuleId, oldUrlSetId);
    }

    /**
     * @return a live streaming restart event for a restart caused by the content key rotation.
     *
     */
    public static LiveStreamingRestartEvent newKeyRotationEvent(final long restartTimeMillis) {
        // Rejects negatives, so the -1 marker never appears on a key rotation event; 0 is
        // accepted.
        Preconditions.checkArgument(restartTimeMillis >= 0, "restartTimeMillis must be non-negative.");
        // Key rotation carries none of the origin-switch details.
        return new LiveStreamingRestartEvent(TYPE_KEY_ROTATION, restartTimeMillis, null, null,
                false, null, null, null);
    }

    private LiveStreamingRestartEvent(final int type,
                                      final long restartTimeMillis,
                                      @Nullable final String contentUrlSetId,
                                      @Nullable final AudioVideoUrls audioVideoUrls,
                                      final boolean overridePreviousRestart,
                                      @Nullable final String contentSessionUUID, @Nullable final String failoverRuleId, @Nullable final String oldUrlSetId) {
        // The constructor is private, so instances come only from the factory methods.
        mType = type;
        mRestartTimeMillis = restartTimeMillis;
        mContentUrlSetId = contentUrlSetId;
        mAudioVideoUrls = audioVideoUrls;
        mOverridePreviousRestart = overridePreviousRestart;
        mContentSessionUUID = contentSessionUUID;
        mFailoverRuleId = failoverRuleId;
        mOldUrlSetId = oldUrlSetId;
    }

    /**
     * @return the type of the event (TYPE_ORIGIN_SWITCH, TYPE_HEALTH_SERVICE_RESTART, and
     * TYPE_KEY_ROTATION)
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the restart time millis. This should be called only for KeyRotation or OriginSwitch
     * event;
     */
    public long getRestartTimeMillis() {
        // Preconditions
        Preconditions.checkState(
                mType == TYPE_KEY_ROTATION ||
                        mType == TYPE_ORIGIN_SWITCH,
                "getRestartTimeMillis should be only called for key rotation or origin failover restart type");

        // The state check above throws IllegalStateException for TYPE_HEALTH_SERVICE_RESTART. An
        // origin switch made without details returns -1 here.
        return mRestartTimeMillis;
    }

    /**
     * This and the getters below return null, and shouldOverridePreviousRestart returns false, for
     * key rotation events and for the detail-free origin switch.
     */
    @Nullable
    public String getContentUrlSetId() {
        return mContentUrlSetId;
    }

    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    public boolean shouldOverridePreviousRestart() {
        return mOverridePreviousRestart;
    }

    @Nullable
    public String getContentSessionUUID() {
        return mContentSessionUUID;
    }

    @Nullable
    public String getFailoverRuleId() {
        return mFailoverRuleId;
    }

    @Nullable
    public String getOldUrlSetId() {
        return mOldUrlSetId;
    }
}
