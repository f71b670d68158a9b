/*
 * Turns a TrickplayLoadingResponse into a one-line, comma-separated note holding the load
 * availability, status, source, a reason and a manifest summary, with the BIF file size appended
 * when the response carries one.
 */
package com.amazon.avod.playbackclient.trickplay.internal;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Status;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifest;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin.TrickplayLoadingResponse;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Used to construct a descriptive note for the Playback metric responsible for tracking download events of trickplay.
 */
public class TrickplayEventDataBuilder {
    /**
     * TrickplayPlugin name.
     */
    public static final String TRICKPLAY_EVENT_NAME = "TrickPlay";

    /**
     * The output has the form "Availability=…,Status=ERRORED,Source=…,Reason=<error
     * type>,Manifest=[Not available]", filled in by createNote in this order.
     */
    private static final String NOTE_FORMAT = "Availability=%s,Status=%s,Source=%s,Reason=%s,Manifest=%s";
    /**
     * The image count comes from the size of the timecode-to-filepath map, followed by width and
     * height, e.g. 120 entries at 320 by 180 gives "[120 320x180 images available]".
     */
    private static final String MANIFEST_FORMAT = "[%s %sx%s images available]";
    private static final String MANIFEST_UNAVAILABLE_NOTE = "[Not available]";
    private static final String REASON_NOT_APPLICABLE_NOTE = "[No further info]";
    private static final String BIF_FORMAT = ",BifFileSize=%s";

    /**
     * Builds a note describing the given trickplay loading response.
     */
    public String createNote(@Nonnull final TrickplayLoadingResponse response) {
        final PluginLoadStatus loadingStatus = response.getLoadingStatus();
        final Optional<TrickplayIndex> trickplayIndex = response.getTrickplayIndex();

        final String manifestDataNote;
        // The manifest summary is available only when the response carries a TrickplayIndex;
        // otherwise the note says "[Not available]".
        if (trickplayIndex.isPresent()) {
            final TrickplayManifest trickplayManifest = trickplayIndex.get().getRawManifest();
            manifestDataNote = String.format(MANIFEST_FORMAT,
                    trickplayManifest.getTimecodeToFilepathMap().size(),
                    trickplayManifest.getImageWidth(),
                    trickplayManifest.getImageHeight());
        } else {
            manifestDataNote = MANIFEST_UNAVAILABLE_NOTE;
        }

        final String failureReason;
        // The reason depends on the status: ERRORED uses the error type and CANCELLED uses the
        // cancellation reason. Every other status gets "[No further info]". String.valueOf writes
        // "null" if the chosen value is missing.
        if (loadingStatus.getStatus() == Status.ERRORED) {
            failureReason = String.valueOf(loadingStatus.getErrorType());
        } else if (loadingStatus.getStatus() == Status.CANCELLED) {
            failureReason = String.valueOf(loadingStatus.getCancellationReason());
        } else {
            failureReason = REASON_NOT_APPLICABLE_NOTE;
        }

        final StringBuilder note = new StringBuilder(String.format(NOTE_FORMAT,
                loadingStatus.getAvailability(),
                loadingStatus.getStatus(),
                loadingStatus.getSource(),
                failureReason,
                manifestDataNote));

        final long size = response.getBifFileSize();
        // -1 marks a response with no BIF size; any other value is taken as bytes and shown in
        // kilobytes, with the fractional part dropped by the cast.
        if (size != -1) {
            note.append(String.format(BIF_FORMAT, (long) DataUnit.BYTES.toKiloBytes(size)));
        }
        return note.toString();
    }
}
