package com.amazon.avod.contentrestriction;

import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Holds common operations for entering into states for the content restriction state machine
 */
public abstract class RestrictionState extends StateBase<RestrictionState.StateType, RestrictionTrigger.Type> {
    // A log tag for all states to share, will allow for easier log parsing
    protected static final String LOGTAG = "CRSM";

    /**
     * All of the possible state types for the state machine
     */
    public enum StateType {
        /**
         * These are the state types available to every RestrictionState; each state reports its
         * own through getType.
         */
        INITIAL,
        GETASINDETAILS,
        HAVE_ITEM,
        KFT,
        EXTERNAL,
        PCON_LAUNCH,
        PCON_REPAIR,
        DEVICE_PCON_CHECK,
        WEB_PCON_CHECK,
        FINISHED,
        ERRORDIALOG
    };

    /**
     * The state machine that owns this state
     */
    protected final ContentRestrictionStateMachine mOwningMachine;

    /**
     * The type of this state
     */
    private final StateType mType;

    /**
     * Creates a new RestrictionState
     * @param owningMachine The owning state machine
     * @param type The type of this state
     */
    public RestrictionState(@Nonnull final ContentRestrictionStateMachine owningMachine, @Nonnull final StateType type) {
        super(owningMachine);

        // Kept as ContentRestrictionStateMachine so subclasses can drive the machine, for example
        // through onPinCheckSuccess or onPinCheckFailure.
        this.mOwningMachine = Preconditions.checkNotNull(owningMachine, "owningMachine");
        this.mType = Preconditions.checkNotNull(type, "StateType");
    }

    /**
     * Trigger logging, and also assigns base state to private enter
     */
    @Override
    public final void enter(Trigger<RestrictionTrigger.Type> trigger) {
        // The base class handles entry first, even for a null trigger. A null trigger then skips
        // logging and stateEnter entirely.
        super.enter(trigger);
        if (trigger == null) {
            DLog.devf("Null trigger received, this is only expected during startup");
            return;
        }
        // Any other trigger type throws IllegalStateException before a subclass sees it, so the
        // cast below cannot fail.
        Preconditions.checkState(trigger instanceof RestrictionTrigger,
                "Triggers into the ContentRestrictionStateMachine must be RestrictionTrigger");

        logStateChange(trigger, "entering");
        stateEnter((RestrictionTrigger) trigger);
    }

    @Override
    public final void exit(Trigger<RestrictionTrigger.Type> trigger) {
        // Same order as enter: base exit runs first, and a null trigger skips logging and
        // stateExit.
        super.exit(trigger);
        if (trigger == null) {
            DLog.devf("Null trigger recieved, this is only expected during shutdown");
            return;
        }
        Preconditions.checkState(trigger instanceof RestrictionTrigger,
                "Triggers into the ContentRestrictionStateMachine must be RestrictionTrigger");

        logStateChange(trigger, "exiting");
        stateExit((RestrictionTrigger)trigger);
    }

    /**
     * Gets the type of this state
     *
     * @return The type of this state
     */
    @Override
    public StateType getType() {
        // Fixed at construction; it cannot change for the life of the state.
        return mType;
    }

    /**
     * This is the function that is actually invoked into subclasses when a State is entered.
     * Subclasses should perform all their actions in here.
     *
     * @param trigger The trigger that caused the state change. This is guaranteed to not be null.
     */
    protected abstract void stateEnter(@Nonnull final RestrictionTrigger trigger);

    /**
     * This is the function that is actually invoked into subclasses when a State is exited.
     *
     * @param trigger The trigger that caused the state change. This is guaranteed to not be null.
     */
    protected void stateExit(@Nonnull final RestrictionTrigger trigger) {
        // Do nothing by default
    }

    /**
     * Logs an enter or exit trigger
     */
    private void logStateChange(final Trigger<RestrictionTrigger.Type> trigger, final String enterExit) {
        // Logs the runtime class names, so a concrete subclass shows up under the shared CRSM tag.
        DLog.logf("%s: received a %s trigger and is %s %s",
        LOGTAG,
        trigger.getClass().getSimpleName(),
        enterExit,
        this.getClass().getSimpleName());
    }
}
