/*
 * Ties each metric to the event name it is reported under through an explicit constructor
 * argument, so renaming a constant would not change what is sent. Each constant's name matches its
 * event name, but six event names have no metric here, among them CDNSwitch and Error.
 */
package com.amazon.avod.qos.internal.metrics;

import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The QoS metrics the reporters send, each with the event name it is reported under.
 */
public enum QoSMetric {
    PlaybackStart(QOSEventName.PlaybackStart),
    PlaybackStop(QOSEventName.PlaybackStop),
    PlaybackUpdate(QOSEventName.PlaybackUpdate),
    PlaybackSession(QOSEventName.PlaybackSession),
    PlaybackError(QOSEventName.PlaybackError),
    PlaybackBuffering(QOSEventName.PlaybackBuffering),
    StreamSwitch(QOSEventName.StreamSwitch),
    AudioBitrateChange(QOSEventName.AudioBitrateChange),
    StreamingBitrateChange(QOSEventName.StreamingBitrateChange),
    RendererStatus(QOSEventName.RendererStatus),
    ReadyToWatch(QOSEventName.ReadyToWatch),
    CacheStatus(QOSEventName.CacheStatus),
    AmountDownloaded(QOSEventName.AmountDownloaded),
    DownloadStart(QOSEventName.DownloadStart),
    DownloadPaused(QOSEventName.DownloadPaused),
    DownloadCancelled(QOSEventName.DownloadCancelled),
    DownloadCompletion(QOSEventName.DownloadCompletion),
    DownloadException(QOSEventName.DownloadException),
    DownloadSession(QOSEventName.DownloadSession),
    Information(QOSEventName.Information);

    private final QOSEventName mEventName;

    QoSMetric(@Nonnull final QOSEventName eventName) {
        // Checked while the enum class initializes, so a null name would make the class fail to
        // load rather than fail a later report.
        mEventName = Preconditions.checkNotNull(eventName, "eventName");
    }

    @Nonnull
    public QOSEventName getEventName() {
        return mEventName;
    }
}
