package com.amazon.avod.media.download.plugin.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * What could have caused the subtitle state to change
 */
public enum SubtitleChangeCause {
    /**
     * Each reason is a format string whose single %s is replaced by the subtitle state's QoS name.
     * For example, a state named S with SUBTITLE_MENU gives "User:S:SubtitleMenu".
     */
    MEDIA_COMMAND("User:%s:MediaCommand"),
    SUBTITLE_MENU("User:%s:SubtitleMenu"),
    PLAYBACK_START("Automatic:%s:PlaybackStart"),
    SYSTEM_VALUE_CHANGE("Automatic:%s:SystemValueChange");

    private final String mReason;

    private SubtitleChangeCause(@Nonnull final String reason) {
        mReason = Preconditions.checkNotNull(reason, "reason");
    }

    /**
     * Gets the QoS note for this cause and the given subtitle state.
     *
     * @param state   The state for which to get a string code for
     * @return the string code
     */
    @Nonnull
    String getQosNote(@Nonnull final SubtitleState state) {
        return String.format(mReason, state.getQosName());
    }
}
