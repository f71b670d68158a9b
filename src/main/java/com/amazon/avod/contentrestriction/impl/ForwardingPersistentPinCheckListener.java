/*
 * Passes persistent PIN check callbacks on to the content restriction state machine. A success
 * calls its onPinCheckSuccess and a failure calls onPinCheckFailure, with no state of its own in
 * between.
 */
package com.amazon.avod.contentrestriction.impl;

import com.amazon.avod.contentrestriction.ContentRestrictionStateMachine;
import com.amazon.avod.contentrestriction.PinCheckFeature;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Forwards persistent PIN check results to the content restriction state machine.
 */
public class ForwardingPersistentPinCheckListener implements PinCheckFeature.PersistantPinCheckListener {

    private final ContentRestrictionStateMachine mStateMachine;

    public ForwardingPersistentPinCheckListener(@Nonnull final ContentRestrictionStateMachine contentRestrictionStateMachine) {
        // Fails fast with a NullPointerException at construction, so neither callback needs a null
        // check.
        this.mStateMachine = Preconditions.checkNotNull(contentRestrictionStateMachine, "contentRestrictionStateMachine");
    }

    @Override
    public void onPinCheckSucceeded() {
        this.mStateMachine.onPinCheckSuccess();
    }

    @Override
    public void onPinCheckFailed() {
        this.mStateMachine.onPinCheckFailure();
    }
}
