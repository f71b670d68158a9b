package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;

import javax.annotation.Nullable;

/**
 * Downloads the fragments of one stream, several at a time, as its stream state asks for them.
 */
public interface ConcurrentFragmentDownloader extends FragmentDownloadController, StreamStateObserver {
    /**
     * Must be called before {@link #start()}. Smooth streaming passes a bitrate selector and no
     * heuristics; DASH passes heuristics and no bitrate selector.
     */
    void initialize(ContentSessionContext context, StreamIndex streamIndex, StreamDownloaderState streamState,
            @Nullable StreamingBitrateSelector bitrateSelector, DownloadEventsListener eventsListener,
            @Nullable Heuristics heuristics);

    void start();

    void stop();

    void dispose();

    int getBandwidthBps();

    boolean hasUpdatesForContentView();

    boolean hasDownloadErrors();
}
