/*
 * Each action reports one of these from getActionType. A load action reports InitialLoad and a
 * launch action reports LaunchPlayback.
 */
package com.amazon.avod.playback.player.actions;

public enum ActionType {
    Initialize,
    InitialLoad,
    LaunchPlayback,
    Play,
    Pause,
    Seek,
    Buffer,
    Shutdown
}
