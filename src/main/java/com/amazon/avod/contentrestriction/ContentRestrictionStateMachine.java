package com.amazon.avod.contentrestriction;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.fsm.BlockingStateMachine;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Signature of the content restriction state machine, used to check parental controls
 *
 * Uses the {@link BlockingStateMachine} framework
 */
public abstract class ContentRestrictionStateMachine extends BlockingStateMachine<RestrictionState.StateType, RestrictionTrigger.Type> {
    /**
     * The Data Model that the state machine is set to be operating over.
     */
    private Optional<ContentRestrictionDataModel> mContentRestrictionDataModelOptional = Optional.absent();

    /**
     * Starts the state machine.
     */
    public final void start() {
        // start and both PIN-result methods are final and each feeds a single trigger. Subclasses
        // change behaviour through their states, not by overriding these.
        doTrigger(RestrictionTrigger.start());
    }

    /**
     * onPinCheckSuccess is to be called if the state machine should transition the
     * success sequence.
     */
    final public void onPinCheckSuccess() {
        doTrigger(RestrictionTrigger.onPinSuccess());
    }

    /**
     * onPinCheckFailure is to be called if the state machine should transition the failure
     * sequence.
     */
    public final void onPinCheckFailure() {
        doTrigger(RestrictionTrigger.onPinFailure());
    }

    /**
     * Get the ContentRestrictionDataModelOptional this machine operates over, if present.
     */
    public final Optional<ContentRestrictionDataModel> getContentRestrictionDataModelOptional() {
        // Absent until setContentRestrictionDataModel is called. After that it can be replaced but
        // never made absent again.
        return mContentRestrictionDataModelOptional;
    }

    /**
     * Set the content restriction data model for this state machine to operate over.
     */
    public final void setContentRestrictionDataModel(@Nonnull final ContentRestrictionDataModel contentRestrictionDataModel) {
        // checkNotNull gives a named message; Optional.of alone would also throw on null, but
        // without one.
        mContentRestrictionDataModelOptional = Optional.of(Preconditions.checkNotNull(contentRestrictionDataModel, "contentRestrictionDataModel"));
    }

    /**
     * {@inheritDoc}
     *
     * Trigger logging for this machine is controlled by
     * a Config.
     */
    @Override
    public boolean doVerboseLogging() {
        // Read on every call, so a server change to the config takes effect without rebuilding the
        // machine.
        return ContentRestrictionConfig.getInstance().getLogPCONStateTransitions();
    }

    /**
     * Exactly one of these outcomes is expected per check, delivered on the callback executor the
     * provider was given.
     */
    public interface OnPinCheckListener {
        /**
         * Invoked if the pin check passes and no pin entry needed.
         */
        void onSuccessWithoutCheck();

        /**
         * Invoked if the pin check passes and pin entry needed.
         */
        void onSuccessWithCheck();

        /**
         * Invoked when pin entry is required.
         */
        void onPinEntryRequired();

        /**
         * Invoked when the pin check fails.
         */
        void onFailure();
    }
}
