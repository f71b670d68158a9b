package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Parses data for {@link TimeShiftPolicy}.
 */
@Deprecated
public class TimeShiftPolicyParser {
    private static final String PAUSE_KEY = "pause";
    private static final String FORWARD_KEY = "forward";
    private static final String BACKWARD_KEY = "backward";
    private static final String ENABLED_KEY = "enabled";
    /**
     * parse resets the three control flags to the configured values on each call, then applies any
     * policy found in the response.
     */
    private boolean mIsPlayPauseControlEnabled;
    private boolean mIsPlayerControlEnabled;
    private boolean mIsSeekBackwardEnabled;
    private boolean mIsSeekForwardEnabled;
    private final boolean mDefaultPlayPauseControlEnabled;
    private final boolean mDefaultSeekBackwardEnabled;
    private final boolean mDefaultSeekForwardEnabled;

    public TimeShiftPolicyParser() {
        this(TimeShiftPolicyConfig.getInstance());
    }

    @VisibleForTesting
    TimeShiftPolicyParser(final @Nonnull TimeShiftPolicyConfig timeShiftPolicyConfig) {
        // Player control comes only from configuration and gates the other three flags.
        mIsPlayerControlEnabled = timeShiftPolicyConfig.isPlayerControlEnabled();
        mIsPlayPauseControlEnabled = timeShiftPolicyConfig.isPlayPauseEnabled();
        mIsSeekBackwardEnabled = timeShiftPolicyConfig.isSeekBackwardEnabled();
        mIsSeekForwardEnabled = timeShiftPolicyConfig.isSeekForwardEnabled();
        mDefaultPlayPauseControlEnabled = mIsPlayPauseControlEnabled;
        mDefaultSeekBackwardEnabled = mIsSeekBackwardEnabled;
        mDefaultSeekForwardEnabled = mIsSeekForwardEnabled;
    }

    /**
     * Parse the time shift policy and construct a {@link TimeShiftPolicy} from it.
     *
     * @param jsonObject containing json data for time shift policy
     */
    public @Nonnull TimeShiftPolicy parse(final @Nullable JSONObject jsonObject) {
      //If no time shift policy object was received, the configured defaults are kept.
        mIsPlayPauseControlEnabled = mDefaultPlayPauseControlEnabled;
        mIsSeekBackwardEnabled = mDefaultSeekBackwardEnabled;
        mIsSeekForwardEnabled = mDefaultSeekForwardEnabled;
        if (jsonObject != null) {
            final JSONObject pauseObject = jsonObject.optJSONObject(PAUSE_KEY);
            final ControlPolicy pause = parsePolicy(pauseObject);
            // A missing sub-object counts as enabled and overrides the configured value. For
            // example, if configuration disables pause and the response has an empty timeShift
            // object, pause becomes enabled.
            mIsPlayPauseControlEnabled = pause.isEnabled();

            final JSONObject forwardObject = jsonObject.optJSONObject(FORWARD_KEY);
            final ControlPolicy forward = parsePolicy(forwardObject);
            mIsSeekForwardEnabled = forward.isEnabled();

            final JSONObject backwardObject = jsonObject.optJSONObject(BACKWARD_KEY);
            final ControlPolicy backward = parsePolicy(backwardObject);
            mIsSeekBackwardEnabled = backward.isEnabled();
        }

        // For example, with player control disabled, all three flags come out false whatever the
        // response says.
        return new TimeShiftPolicy(isPlayerControlEnabled(), isPlayPauseControlEnabled(),
                isSeekBackwardEnabled(), isSeekForwardEnabled());
    }

    private @Nonnull ControlPolicy parsePolicy(final @Nullable JSONObject jsonObject) {

        if (jsonObject != null) {
            //There is a policy object present, check if playback control is enabled or not.
            final boolean isEnabled = jsonObject.optBoolean(ENABLED_KEY, true);
            // An absent or non-boolean enabled value is treated as true.
            return new ControlPolicy(isEnabled);
        }

        return new ControlPolicy();
    }

    private boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled;
    }

    boolean isPlayPauseControlEnabled() {
        return isPlayerControlEnabled() && mIsPlayPauseControlEnabled;
    }

    boolean isSeekBackwardEnabled() {
        return isPlayerControlEnabled() && mIsSeekBackwardEnabled;
    }

    boolean isSeekForwardEnabled() {
        return isPlayerControlEnabled() && mIsSeekForwardEnabled;
    }

    private static class ControlPolicy {
        private final boolean mEnabled;

        ControlPolicy(final boolean enabled) {
            mEnabled = enabled;
        }

        /** Defaults to enabled when no policy object is present */
        ControlPolicy() {
            mEnabled = true;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

}
