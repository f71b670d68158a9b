package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would pause a UserDownload from the "active"
 * (downloading) state. Each pause cause carries the matching resume cause.
 */
public enum PauseCause implements Cause {
    /* Download was paused when WAN was connected and a download over WAN was not allowed. */
    WAN_CONNECTED_PAUSE("Automatic:WANConnected", "DownloadQueuePause", ResumeCause.WAN_CONNECTED_RESUME),
    /* Download was paused when WIFI was disconnected and a download over WAN was not allowed. */
    WIFI_DISCONNECTED_PAUSE("Automatic:WifiDisconnected", "DownloadQueuePause", ResumeCause.WIFI_CONNECTED_RESUME),
    /* Download was paused when playback was initiated on the device. */
    PLAYBACK_STARTED_PAUSE("Automatic:PlaybackStarted", "DownloadQueuePause", ResumeCause.PLAYBACK_FINISHED_RESUME),
    /* Download was paused while a download was being deleted synchronously. */
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion", "DownloadQueuePause", 
            ResumeCause.SYNCHRONOUS_DOWNLOAD_DELETION),
   /* Download was paused because we were downloading to external storage and its state was unknown */
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateUnknown", "DownloadQueuePause", 
            ResumeCause.EXTERNAL_STORAGE_STATE_UNKNOWN),
    /* Downloads is paused because the media system is not yet initialized, this implies that
     * no file locations are available for storage. */
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemNotInitialized", "DownloadQueuePause", 
            ResumeCause.MEDIA_SYSTEM_NOT_INITIALIZED);

    /**
     * This prefix is the same text as the shared subtype. Every constant reports a message like
     * "DownloadQueuePause:Automatic:WANConnected" with subtype "DownloadQueuePause".
     */
    private static final String OPERATION_NAME = "DownloadQueuePause";
    private final String mCauseMessage;
    private final String mEventSubType;
    /**
     * This is the cause to report when this pause ends. Each entry names its own counterpart, so
     * WIFI_DISCONNECTED_PAUSE resumes with WIFI_CONNECTED_RESUME.
     */
    private final ResumeCause mResumeCause;
    
    /**
     * ResumeCause holds no reference back to this enum, so its constants are fully built before
     * these read them. A reference in both directions could leave one side reading null during
     * class initialization and fail a check here.
     */
    private PauseCause(@Nonnull final String causeMessage, 
            @Nonnull final String downloadSubtype, @Nonnull final ResumeCause cause) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", PauseCause.OPERATION_NAME, causeMessage);
        mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
        mResumeCause = Preconditions.checkNotNull(cause, "resumeCause");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }
    
    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    /**
     * Callers get only the Cause interface, not the ResumeCause type.
     */
    public Cause getResumeCause() {
        return mResumeCause;
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
