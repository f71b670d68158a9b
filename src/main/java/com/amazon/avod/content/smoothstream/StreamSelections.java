/*
 * Holds the playback selections: one video stream, an optional subtitle stream, a
 * selection-parameter string, and a list of audio stream/quality pairs with one primary pair that
 * must be in that list. The constructor checks these rules and then indexes each audio stream to
 * its quality level, so later lookups by stream need no scan of the list. The getters for the
 * audio stream and the start quality both come from the primary pair.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the asset selections for each track type.
 */
public class StreamSelections {
    private final StreamIndex mVideoStream;
    private final AudioStreamAndQualityPair mPrimaryAudioStreamAndQualityPair;
    private final List<AudioStreamAndQualityPair> mAudioStreamAndQualityPairs;
    private final StreamIndex mSubtitleStream;
    private final String mSelectionParams;

    /**
     * Filled once by the constructor. If two pairs name the same stream, the later pair in list
     * order wins, because put overwrites the earlier entry.
     */
    private final Map<StreamIndex, AudioQualityLevel> mAudioStreamIndexToAudioQualityLevelMap;

    public StreamSelections(@Nonnull final StreamIndex videoStream,
                            @Nonnull final AudioStreamAndQualityPair primaryAudioStreamAndQualityPair,
                            @Nonnull final List<AudioStreamAndQualityPair> audioStreamAndQualityPairs,
                            @Nullable final StreamIndex subtitleStream,
                            @Nonnull final String selectionParams) {
        this.mVideoStream = Preconditions.checkNotNull(videoStream, "videoStream");
        this.mPrimaryAudioStreamAndQualityPair = Preconditions.checkNotNull(primaryAudioStreamAndQualityPair, "primaryAudioStreamAndQualityPair");
        this.mAudioStreamAndQualityPairs = Preconditions.checkNotNull(audioStreamAndQualityPairs, "audioStreamAndQualityPairs");
        // checkState throws IllegalStateException for an empty list or a missing primary pair. The
        // contains test relies on the pair class's equals.
        Preconditions.checkState(mAudioStreamAndQualityPairs.size() > 0, "audioStreamAndQualityPairs cannot be empty.");
        Preconditions.checkState(mAudioStreamAndQualityPairs.contains(mPrimaryAudioStreamAndQualityPair), "audioStreamAndQualityPairs must contain the primary audio stream.");
        // Null is allowed here; SampleStreamFactory.newSubtitleStream then returns null instead of
        // building a stream.
        this.mSubtitleStream = subtitleStream;
        this.mSelectionParams = Preconditions.checkNotNull(selectionParams, "selectionParams");

        mAudioStreamIndexToAudioQualityLevelMap = new HashMap<>();
        for (AudioStreamAndQualityPair audioStreamAndQualityPair : mAudioStreamAndQualityPairs) {
            mAudioStreamIndexToAudioQualityLevelMap.put(audioStreamAndQualityPair.getAudioStream(), audioStreamAndQualityPair.getAudioQualityLevel());
        }
    }

    @Nonnull
    public StreamIndex getAudioStream() {
        // SampleStreamFactory.newAudioStream always plays this primary stream, not any other
        // stream in the pair list.
        return mPrimaryAudioStreamAndQualityPair.getAudioStream();
    }

    @Nonnull
    public AudioQualityLevel getStartAudioQualityLevel() {
        return mPrimaryAudioStreamAndQualityPair.getAudioQualityLevel();
    }

    @Nonnull
    public List<AudioStreamAndQualityPair> getAudioStreamAndQualityPairs() {
        // Returns the same list object the caller passed in. Changing that list later does not
        // update the lookup map built in the constructor.
        return mAudioStreamAndQualityPairs;
    }

    @Nonnull
    public AudioQualityLevel getSelectedAudioQualityLevelForStreamIndex(@Nonnull final StreamIndex audioStreamIndex) {
        Preconditions.checkNotNull(audioStreamIndex, "audioStreamIndex");
        // Rejects video and subtitle streams with IllegalStateException before the lookup. The
        // lookup itself matches keys by StreamIndex equals and hashCode.
        Preconditions.checkState(audioStreamIndex.isAudio(), "This method must be called only for audio streams.");

        return mAudioStreamIndexToAudioQualityLevelMap.get(audioStreamIndex);
    }

    @Nonnull
    public StreamIndex getVideoStream() {
        return mVideoStream;
    }

    @Nullable
    public StreamIndex getSubtitleStream() {
        return mSubtitleStream;
    }

    @Nonnull
    public String getSelectionParams() {
        return mSelectionParams;
    }

    @Override
    public String toString() {
        // Omits the selection params and the non-primary audio pairs.
        return MoreObjects.toStringHelper(this)
                .add("AudioStream", getAudioStream())
                .add("AudioQualityLevel", getStartAudioQualityLevel())
                .add("VideoStream", mVideoStream)
                .add("SubtitleStream", mSubtitleStream)
                .toString();
    }
}
