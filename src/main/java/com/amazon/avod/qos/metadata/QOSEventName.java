package com.amazon.avod.qos.metadata;

/**
 * Names of the QoS events; the enum name is what is reported as the event type.
 */
public enum QOSEventName {
    PlaybackStart,
    PlaybackStop,
    PlaybackUpdate,
    PlaybackSession,
    PlaybackError,
    PlaybackBuffering,
    StreamSwitch,
    AudioBitrateChange,
    StreamingBitrateChange,
    RendererStatus,
    ReadyToWatch,
    CDNSwitch,
    CacheStatus,
    AmountDownloaded,
    DownloadStart,
    DownloadPaused,
    DownloadCancelled,
    DownloadCompletion,
    DownloadException,
    DownloadSession,
    DownloadEvent,
    MultiTrackAudio,
    TimedText,
    TrickPlay,
    Information,
    Error
}
