package com.amazon.avod.qos.reporter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Data structure that wraps values for Aloysius diagnostics client.
 */
public class AloysiusDiagnosticEvent {
    private final String mValue;
    private final String mLabel;
    private final AloysiusDiagnosticsState mState;

    /**
     * If event is a state diagnostic, include the respective AloysiusDiagnosticsState. If not a state diagnostic, pass in null.
     */
    public AloysiusDiagnosticEvent(@Nonnull final String label, @Nonnull final String value, final AloysiusDiagnosticsState state) {
        // value is checked before label, so when both are null the exception names "value". state
        // is never checked, because null marks an event that is not a state diagnostic.
        mValue = Preconditions.checkNotNull(value, "value");
        mLabel = Preconditions.checkNotNull(label, "label");
        mState = state;
    }

    public String getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }

    /**
     * Returns null for events that are not state diagnostics.
     */
    public AloysiusDiagnosticsState getState() {
        return mState;
    }
}
