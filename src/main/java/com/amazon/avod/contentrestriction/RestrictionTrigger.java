package com.amazon.avod.contentrestriction;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A trigger for the restriction state machine.
 */
public class RestrictionTrigger implements Trigger<RestrictionTrigger.Type> {
    /**
     * Identify what kind of trigger this is.
     */
    public enum Type {
        // The user has selected this title.
        START,
        // Show a dialog with an error message. An error must have occurred.
        SHOW_ERROR_DIALOG,
        // Start the restriction checks that will be performed on the device.
        PERFORM_ON_DEVICE_CHECK,
        // Start checking restrictions against information pulled down from the web.
        PERFORM_WEB_CHECK,
        // The user has successfully entered the PIN code.
        SUCCESS_ON_PIN_RETURN,
        // The user has unsuccessfully entered the PIN code.
        FAILURE_ON_PIN_RETURN,
        // We have the metadata to check all the restrictions.
        HAVE_METADATA,
        // The successful completion of the child profile check.
        CHILD_PROFILE_SUCCESS,
        // The successful completion of the external checks such as parental controls.
        EXTERNAL_CHECKS_SUCCESS,
        // We need to get the more metadata.
        NEED_METADATA_UPDATE,
        // We successfully passed all the checks on the local data.
        MACHINE_SUCCESS_WITH_CHECK,
        // We have passed all checks without having to perform the metadata verification checks.
        MACHINE_SUCCESS_NO_CHECK,
        // A failure occurred in the state machine (such as being unable to repair the parental controls).
        MACHINE_FAILURE,
        // We may need to perform a parental controls repair.
        PARENTAL_CONTROLS_REPAIR_REQUIRED,
    }

    /**
     * Set once and never null; this is the value that state transitions are chosen by.
     */
    private final Type mType;
    /**
     * Absent for every trigger except those from showDialog, which is the only factory here that
     * supplies an error code.
     */
    private final Optional<MediaErrorCode> mErrorCode;

    /**
     * Create the trigger with the given parameters.
     * @param type The type of the trigger.
     */
    RestrictionTrigger(@Nonnull final Type type) {
        // A null type fails here with a NullPointerException instead of producing a trigger that
        // matches no transition.
        mType = Preconditions.checkNotNull(type, "type");
        // Absent rather than null, so getErrorCode never returns null.
        mErrorCode = Optional.absent();
    }

    /**
     * Create the trigger with the given parameters.
     * @param type The type of the trigger.
     * @param errorCode The MediaErrorCode associated with this trigger.
     */
    RestrictionTrigger(@Nonnull final Type type, @Nonnull final MediaErrorCode errorCode) {
        mType = Preconditions.checkNotNull(type, "type");
        // A null error code fails fast instead of quietly becoming absent.
        mErrorCode = Optional.of(Preconditions.checkNotNull(errorCode, "errorCode"));
    }

    @Override
    public Type getType() {
        return mType;
    }

    /**
     * Get the error code associated with this trigger, if present.
     *
     * @return The MediaErrorCode
     */
    @Nonnull
    public Optional<MediaErrorCode> getErrorCode() {
        // Absent for every trigger built without an error code, so callers must check isPresent
        // before get.
        return mErrorCode;
    }

    /**
     * Create a trigger indicating the restrictions machine should start.
     *
     * @return The trigger indicating the state machine should start.
     */
    @Nonnull
    public static RestrictionTrigger start() {
        // Every factory call returns a new instance and equals is not overridden, so two start()
        // triggers are not equal. Compare triggers by getType().
        return new Start();
    }

    /**
     * Create a trigger indicating that the user successfully entered the pin code.
     *
     * @return The trigger indicating the pin code was entered successfully.
     */
    @Nonnull
    public static RestrictionTrigger onPinSuccess() {
        return new OnPinSuccess();
    }

    /**
     * Create a trigger indicating that the user did not successfully entered the pin code.
     *
     * @return The trigger indicating the pin code was not entered successfully.
     */
    @Nonnull
    public static RestrictionTrigger onPinFailure() {
        return new OnPinFailure();
    }

    /**
     * Create a trigger indicating that we should show the given dialog.
     *
     * @param errorCode The MediaErrorCode to be shown.
     * @return The trigger with the given dialog.
     */
    @Nonnull
    public static RestrictionTrigger showDialog(@Nonnull final MediaErrorCode errorCode) {
        return new ShowDialog(errorCode);
    }

    /**
     * Create a trigger indicating that a successful state has been reached and we performed the restriction checks.
     *
     * @return The trigger indicating we have successfully checked all restrictions.
     */
    @Nonnull
    public static RestrictionTrigger machineSuccessWithCheck() {
        return new MachineSuccessWithCheck();
    }

    /**
     * Create a trigger indicating that a successful state has been reached and we avoided the metadata check.
     *
     * @return The trigger indicating we have successfully avoided all restrictions without performing the metadata checks.
     */
    @Nonnull
    public static RestrictionTrigger machineSuccessNoCheck() {
        // The class name reads differently, but it carries MACHINE_SUCCESS_NO_CHECK.
        return new MachineSuccessWithOutCheck();
    }

    /**
     * Create a trigger indicating that the state machine had a failure.
     *
     * @return The trigger indicating failure of the state machine.
     */
    @Nonnull
    public static RestrictionTrigger machineFailure() {
        return new MachineFailure();
    }

    /**
     * Create a trigger indicating that we have restriction metadata.
     *
     * @return The trigger indicating we have restriction metadata.
     */
    @Nonnull
    public static RestrictionTrigger haveMetadata() {
        return new HaveMetadata();
    }

    /**
     * Create a trigger indicating that the child profile check has passed.
     *
     * @return The trigger indicating that the child profile check has passed.
     */
    @Nonnull
    public static RestrictionTrigger childProfilePass() {
        // Maps to CHILD_PROFILE_SUCCESS.
        return new ChildProfileSuccess();
    }

    /**
     * Create a trigger indicating that the external checks have passed.
     *
     * @return The trigger indicating that the external checks have passed.
     */
    @Nonnull
    public static RestrictionTrigger externalCheckPass() {
        return new ExternalCheckSuccess();
    }

    /**
     * Create a trigger indicating that we need restriction metadata.
     *
     * @return The trigger indicating we need restriction metadata.
     */
    @Nonnull
    public static RestrictionTrigger updateMetadata() {
        // Maps to NEED_METADATA_UPDATE.
        return new UpdateMetadata();
    }

    /**
     * Create a trigger indicating that the user's parental controls need to be repaired.
     *
     * @return The trigger indicating that the user's parental controls need to be repaired.
     */
    @Nonnull
    public static RestrictionTrigger repairParentalControls() {
        return new RepairParentalControls();
    }

    /**
     * Create a trigger indicating that we need to perform the on device checks.
     *
     * @return The trigger indicating we need to perform the on device checks.
     */
    @Nonnull
    public static RestrictionTrigger performOnDeviceCheck() {
        return new OnDeviceCheck();
    }

    /**
     * Create a trigger indicating that we need to perform the web restrictions check..
     *
     * @return The trigger indicating we need to perform the web restrictions check.
     */
    @Nonnull
    public static RestrictionTrigger performWebCheck() {
        return new WebCheck();
    }

    /**
     * The actual triggers that can be used for transitions between restriction states.
     */
    private static class Start extends RestrictionTrigger {
        /**
         * These subclasses add no state and only fix the type. Behaviour must not depend on the
         * concrete subclass, because getType() is the only distinguishing value.
         */
        Start() {
            super(Type.START);
        }
    }

    private static class OnPinSuccess extends RestrictionTrigger {
        OnPinSuccess() {
            super(Type.SUCCESS_ON_PIN_RETURN);
        }
    }

    private static class OnPinFailure extends RestrictionTrigger {
        OnPinFailure() {
            super(Type.FAILURE_ON_PIN_RETURN);
        }
    }

    private static class ShowDialog extends RestrictionTrigger {
        ShowDialog(@Nonnull final MediaErrorCode mediaErrorCode) {
            // The only subclass that carries an error code. A null code is rejected by the
            // two-argument constructor.
            super(Type.SHOW_ERROR_DIALOG, mediaErrorCode);
        }
    }

    private static class MachineSuccessWithCheck extends RestrictionTrigger {
        MachineSuccessWithCheck() {
            super(Type.MACHINE_SUCCESS_WITH_CHECK);
        }
    }

    private static class MachineSuccessWithOutCheck extends RestrictionTrigger {
        MachineSuccessWithOutCheck() {
            super(Type.MACHINE_SUCCESS_NO_CHECK);
        }
    }

    private static class MachineFailure extends RestrictionTrigger {
        MachineFailure() {
            super(Type.MACHINE_FAILURE);
        }
    }

    private static class HaveMetadata extends RestrictionTrigger {
        HaveMetadata() {
            super(Type.HAVE_METADATA);
        }
    }

    private static class ChildProfileSuccess extends RestrictionTrigger {
        ChildProfileSuccess() {
            super(Type.CHILD_PROFILE_SUCCESS);
        }
    }

    private static class ExternalCheckSuccess extends RestrictionTrigger {
        ExternalCheckSuccess() {
            super(Type.EXTERNAL_CHECKS_SUCCESS);
        }
    }

    private static class UpdateMetadata extends RestrictionTrigger {
        UpdateMetadata() {
            super(Type.NEED_METADATA_UPDATE);
        }
    }

    private static class RepairParentalControls extends RestrictionTrigger {
        RepairParentalControls() {
            super(Type.PARENTAL_CONTROLS_REPAIR_REQUIRED);
        }
    }

    private static class OnDeviceCheck extends RestrictionTrigger {
        OnDeviceCheck() {
            super(Type.PERFORM_ON_DEVICE_CHECK);
        }
    }

    private static class WebCheck extends RestrictionTrigger {
        WebCheck() {
            super(Type.PERFORM_WEB_CHECK);
        }
    }
}
