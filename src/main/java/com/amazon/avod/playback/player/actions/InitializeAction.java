/*
 * Defines an Initialize action that carries an optional audio format, stored as given. Null is
 * allowed and getAudioFormat returns it unchanged, so handlers must cope with a missing format.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.AudioFormat;
import javax.annotation.Nullable;

public class InitializeAction extends Action {
    @Nullable private final AudioFormat mAudioFormat;

    public InitializeAction(@Nullable final AudioFormat audioFormat) {
        mAudioFormat = audioFormat;
    }

    @Nullable
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Initialize;
    }
}
