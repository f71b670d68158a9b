/*
 * Holds one audio stream and the quality level chosen in it, as the audio selectors return them.
 * Both parts are fixed at construction, are never null, and together define equality and the hash.
 * Two pairs are therefore equal when they hold equal streams and equal levels.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An audio stream together with the quality level chosen in it.
 */
public class AudioStreamAndQualityPair {
    private final StreamIndex mAudioStream;
    private final AudioQualityLevel mAudioQualityLevel;

    public AudioStreamAndQualityPair(@Nonnull final StreamIndex audioStream, @Nonnull final AudioQualityLevel audioQualityLevel) {
        // Both null checks throw NullPointerException naming the argument, so equals, hashCode and
        // toString can use the fields without null checks.
        mAudioStream = Preconditions.checkNotNull(audioStream, "audioStream");
        mAudioQualityLevel = Preconditions.checkNotNull(audioQualityLevel, "audioQualityLevel");
    }

    @Nonnull
    public StreamIndex getAudioStream() {
        return mAudioStream;
    }

    @Nonnull
    public AudioQualityLevel getAudioQualityLevel() {
        return mAudioQualityLevel;
    }

    @Override
    public boolean equals(final Object other) {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(other instanceof AudioStreamAndQualityPair)) {
            return false;
        }
        final AudioStreamAndQualityPair that = (AudioStreamAndQualityPair) other;
        return mAudioStream.equals(that.mAudioStream) && mAudioQualityLevel.equals(that.mAudioQualityLevel);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs always give equal
        // hashes.
        return Objects.hashCode(mAudioStream, mAudioQualityLevel);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("audioStream", mAudioStream)
                .add("audioQualityLevel", mAudioQualityLevel)
                .toString();
    }
}
