package com.amazon.avod.drm.event;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posted when a licence acquisition succeeds.
 */
public class LicenseAcquisitionEndEvent {
    private final String mNotes;

    /**
     * @param notes the acquisition's stage latencies and notes, for reports
     */
    public LicenseAcquisitionEndEvent(@Nonnull final String notes) {
        mNotes = Preconditions.checkNotNull(notes, "notes");
    }

    @Override
    public String toString() {
        return String.format("LicenseAcquisitionEndEvent[notes=%s]", mNotes);
    }
}
