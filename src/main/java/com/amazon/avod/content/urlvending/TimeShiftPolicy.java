/*
 * Holds four separate yes/no flags for player controls, which are read from JSON and written back
 * to JSON under the same four property names. The flags are fixed when the object is built. The
 * class only stores and reports them and sets no rule between them, so seeking can be reported as
 * enabled while player control is reported as disabled.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Which player controls a title allows: the player controls at all, play/pause, seeking back and
 * seeking forward.
 */
public class TimeShiftPolicy {
    private final boolean mPlayerControlEnabled;
    private final boolean mPlayPauseControlEnabled;
    private final boolean mSeekBackwardEnabled;
    private final boolean mSeekForwardEnabled;

    /**
     * Jackson builds instances through this constructor, matching each JSON property to a
     * parameter by the names given here.
     */
    @JsonCreator
    public TimeShiftPolicy(@JsonProperty("playerControlEnabled") final boolean playerControlEnabled,
            @JsonProperty("playPauseControlEnabled") final boolean playPauseControlEnabled,
            @JsonProperty("seekBackwardEnabled") final boolean seekBackwardEnabled,
            @JsonProperty("seekForwardEnabled") final boolean seekForwardEnabled) {
        mPlayerControlEnabled = playerControlEnabled;
        mPlayPauseControlEnabled = playPauseControlEnabled;
        mSeekBackwardEnabled = seekBackwardEnabled;
        mSeekForwardEnabled = seekForwardEnabled;
    }

    /**
     * The getters carry the same property names as the constructor, so serializing an instance
     * gives JSON that this constructor reads back.
     */
    @JsonProperty("playerControlEnabled")
    public boolean isPlayerControlEnabled() {
        return mPlayerControlEnabled;
    }

    @JsonProperty("playPauseControlEnabled")
    public boolean isPlayPauseControlEnabled() {
        return mPlayPauseControlEnabled;
    }

    @JsonProperty("seekBackwardEnabled")
    public boolean isSeekBackwardEnabled() {
        return mSeekBackwardEnabled;
    }

    @JsonProperty("seekForwardEnabled")
    public boolean isSeekForwardEnabled() {
        return mSeekForwardEnabled;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playerControlEnabled", mPlayerControlEnabled)
                .add("playPauseControlEnabled", mPlayPauseControlEnabled)
                .add("seekBackwardEnabled", mSeekBackwardEnabled)
                .add("seekForwardEnabled", mSeekForwardEnabled)
                .toString();
    }
}
