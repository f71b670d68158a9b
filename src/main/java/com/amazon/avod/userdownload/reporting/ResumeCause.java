package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would move a UserDownload back to the "active"
 * state from one of the "inactive" states.
 */
public enum ResumeCause implements Cause {
    /* Download paused with WAN_CONNECTED_PAUSE was moved back to the active state.
     */
    WAN_CONNECTED_RESUME("Automatic:WANConnected", "DownloadQueueResume"),
    /* Download that had been paused while on WAN was re-activated as a part of network change. */
    WIFI_CONNECTED_RESUME("Automatic:WifiConnected", "DownloadQueueResume"),
    /* Download paused since playback is initiated on the device was re-activated because playback finished. */
    PLAYBACK_FINISHED_RESUME("Automatic:PlaybackFinished", "DownloadQueueResume"),
    /* Download paused for a synchronous download deletion was re-activated once the deletion finished. */
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion", "DownloadQueueResume"),
    /* Download was paused because we were downloading to external storage and the external
     * storage became available. */
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateUnknown", "DownloadQueueResume"),
    /* Downloads was paused since the media system wasn't initialized at the time, and now that
     * the system is ready, downloads should be retried. */
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemNotInitialized", "DownloadQueueResume");

    /**
     * Several messages repeat the reason text of the matching PauseCause.
     * "DownloadQueueResume:Automatic:SynchronousDownloadDeletion" stands against
     * "DownloadQueuePause:Automatic:SynchronousDownloadDeletion", and only this prefix separates
     * the two events.
     */
    private static final String OPERATION_NAME = "DownloadQueueResume";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    /**
     * PauseCause constants read these values while they initialize. Adding a reference from here
     * to PauseCause would make the two enums depend on each other during loading.
     */
    private ResumeCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", ResumeCause.OPERATION_NAME, causeMessage);
        mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }
    
    @Override
    public String getEventSubType() {
        return mEventSubType;
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
