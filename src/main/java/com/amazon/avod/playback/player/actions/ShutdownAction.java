/*
 * Defines a Shutdown action whose single flag is fixed at construction. The flag tells the handler
 * whether reusable components should be retained.
 */
package com.amazon.avod.playback.player.actions;

public class ShutdownAction extends Action {
    private final boolean mShouldRetainReusableComponents;

    public ShutdownAction(final boolean shouldRetainReusableComponents) {
        mShouldRetainReusableComponents = shouldRetainReusableComponents;
    }

    public boolean shouldRetainReusableComponents() {
        return mShouldRetainReusableComponents;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Shutdown;
    }
}
