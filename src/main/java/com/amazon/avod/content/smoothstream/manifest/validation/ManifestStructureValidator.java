package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

/**
 * Performs basic checks of the manifest structure to assess its validity: e.g. does it contain an audio stream? A video stream?
 * Does each stream contain at least 1 quality level?
 */
class ManifestStructureValidator implements ManifestValidator {
    /**
     * Rejects any manifest that lacks an audio or a video stream, or whose audio or video stream
     * has no quality level at index 0. Streams of other types are not checked.
     */
    @Override
    public Manifest validate(final Manifest manifest) throws ManifestValidationException {
        final List<StreamIndex> streams = manifest.getStreams();

        // Verify the manifest has at least one track
        if (streams.size() <= 0) {
            throw new ManifestValidationException("There is no stream inside the manifest");
        }

        // Verify there is an audio stream and a video stream
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (StreamIndex stream : streams) {
            if (stream.isAudio()) {
                hasAudio = true;
            } else if (stream.isVideo()) {
                hasVideo = true;
            } else {
                // Ignore other types (example subtitles)
                continue;
            }
            // Only audio and video streams reach this check. A null or empty array from either
            // rejects the whole manifest.
            QualityLevel[] sortedQualityLevels = stream.getSortedQualityLevels(0);
            if (sortedQualityLevels == null) {
                throw new ManifestValidationException("stream.getSortedQualityLevels returns null");
            } else if (sortedQualityLevels.length <= 0) {
                throw new ManifestValidationException(String.format("There is no quality level in stream %s", stream.getIndex()));
            }
        }

        // Audio is tested first, so a manifest with neither kind fails with the audio message.
        if (!hasAudio) {
            throw new ManifestValidationException("There is no audio stream");
        } else if (!hasVideo) {
            throw new ManifestValidationException("There is no video stream");
        }

        // On success the same instance is returned unchanged.
        return manifest;
    }
}
