package com.amazon.avod.drm.event;

import javax.annotation.Nullable;

/**
 * Posted when a licence acquisition starts.
 */
public class LicenseAcquisitionStartEvent {
    private final boolean mIsOffline;
    private final String mNotes;

    /**
     * @param isOffline whether the licence is for offline (downloaded) playback
     * @param notes what the acquisition is about, for reports
     */
    public LicenseAcquisitionStartEvent(final boolean isOffline, @Nullable final String notes) {
        mIsOffline = isOffline;
        mNotes = notes;
    }

    @Override
    public String toString() {
        return String.format("LicenseAcquisitionStartEvent[offline=%s, notes=%s]", mIsOffline, mNotes);
    }
}
