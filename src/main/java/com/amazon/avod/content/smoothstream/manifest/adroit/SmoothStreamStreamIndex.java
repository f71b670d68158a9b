/*
 * Adapts one parsed Smooth Streaming stream entry to the player's StreamIndex interface. The
 * constructor wraps each raw quality level in a video, audio or plain wrapper according to the
 * stream type, keeps the wrappers both in manifest order and in a copy sorted by bitrate, records
 * the highest frame rate, and caches the toString text. Bitrate lookups let ManifestUtil search
 * the raw quality levels and then use the index it returns on the manifest-order array. Chunk
 * timing also goes through ManifestUtil with the raw manifest. The quality-level methods ignore
 * their time argument, init fragments are unsupported, and fragment URLs are built from the
 * manifest URL plus the stream's URL template.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.smoothstream.Chunk;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SmoothStreamStreamIndex implements StreamIndex {
    
    private final SmoothStreamManifest mManifest;
    
    /**
     * Raw parsed stream that supplies the quality levels, chunks, time scale and fragment URL
     * template used below.
     */
    private final com.amazon.avod.playback.smoothstream.StreamIndex mStream;
    
    private final int mIndex;
    
    private final StreamType mType;
    
    /**
     * Same order as the raw quality levels, so an index found by searching
     * mStream.getQualityLevels() picks the matching wrapper here.
     */
    private final SmoothStreamQualityLevel[] mQualityLevels;
    
    /**
     * The same wrapper objects as mQualityLevels, sorted by ascending bitrate.
     */
    private final SmoothStreamQualityLevel[] mSortedQualityLevels;

    private final float mMaxFrameRate;

    private final String mStringRepresentation;
    
    SmoothStreamStreamIndex(final @Nonnull  SmoothStreamManifest manifest,
            final @Nonnull  com.amazon.avod.playback.smoothstream.StreamIndex stream,
            final int index) {
        mManifest = Preconditions.checkNotNull(manifest, "manifest");
        mStream = Preconditions.checkNotNull(stream, "stream");
        mIndex = index;
        // Must be set before the loop, because newTypedQualityLevel reads mType through isVideo()
        // and isAudio().
        mType = StreamType.fromString(mStream.getType());
        
        // Starting at 0 means a stream with no quality levels reports a max frame rate of 0.
        float maxFrameRate = 0.0f;
        
        mQualityLevels = new SmoothStreamQualityLevel[stream.getQualityLevels().length];
        mSortedQualityLevels = new SmoothStreamQualityLevel[stream.getQualityLevels().length];
        for (int i = 0; i < mQualityLevels.length; ++i) {
            mQualityLevels[i] = newTypedQualityLevel(i);
            mSortedQualityLevels[i] = mQualityLevels[i];
            maxFrameRate = Math.max(maxFrameRate, mQualityLevels[i].getFrameRate());
        }
        this.mMaxFrameRate = maxFrameRate;
        // Arrays.sort on objects is stable, so levels with equal bitrates keep their manifest
        // order.
        Arrays.sort(mSortedQualityLevels, ADROIT_QUALITY_LEVEL_COMPARATOR);



        // Built once because every field it reads is final; BaseQuality is the lowest-bitrate
        // level after sorting.
        mStringRepresentation =
            MoreObjects.toStringHelper(this)
                       .add("Type", getType())
                       .add("Language", getLanguage())
                       .add("BaseQuality", (mSortedQualityLevels.length > 0) ? mSortedQualityLevels[0] : "no quality levels found")
                       .toString();
    }
    
    @Override
    public String getLanguage() {
        return mStream.getLanguage();
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public boolean isAudio() {
        return mType == StreamType.AUDIO;
    }

    @Override
    public boolean isVideo() {
        return mType == StreamType.VIDEO;
    }

    @Override
    public SmoothStreamQualityLevel[] getSortedQualityLevels(final int timeInMs) {
        // Returns the internal array itself, so a caller that writes into it changes what later
        // calls see.
        return mSortedQualityLevels;
    }

    @Override
    public SmoothStreamQualityLevel getQualityLevel(final int timeInMs, final int qualityLevelIndex) {
        // The index is not range-checked here, so an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return mQualityLevels[qualityLevelIndex];
    }

    @Override
    public SmoothStreamQualityLevel getQualityLevelLessThanEqual(final int timeInMs, final int qualityLevel) {
        int index = ManifestUtil.getQualityLevelIndexLessThanEqual(mStream.getQualityLevels(), qualityLevel);
        return getQualityLevel(timeInMs, index);
    }

    @Override
    public SmoothStreamQualityLevel getQualityLevelGreaterThanEqual(final int timeInMs, final int qualityLevel) {
        int index = ManifestUtil.getQualityLevelIndexGreaterThanEqual(mStream.getQualityLevels(), qualityLevel);
        // Passing 0 as the time makes no difference, because getQualityLevel ignores its time
        // argument.
        return getQualityLevel(0, index);
    }

    @Override
    public SmoothStreamQualityLevel getClosestQualityLevel(final int timeInMs, final int targetBitrate) {
        int index = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), targetBitrate);
        return getQualityLevel(0, index);
    }

    @Override
    public VideoQualityLevel getClosestQualityLevelWithResolutionCap(final int timeInMs,
                                                                     final int targetBitrate,
                                                                     final @Nonnull  VideoResolution maxResolution) {
        Preconditions.checkNotNull(maxResolution, "maxResolution");
        // Only video wrappers can be cast to VideoQualityLevel below, so other stream types fail
        // here with IllegalStateException.
        Preconditions.checkState(mType.equals(StreamType.VIDEO), "getClosestQualityLevelWithResolutionCap called on non-video stream");

        final int maxWidth = maxResolution.getWidth();
        final int maxHeight = maxResolution.getHeight();
        // Starts from the closest bitrate match and then steps down one manifest index at a time
        // until both the width and the height fit, or index 0 is reached.
        int index = ManifestUtil.findClosestQualityIndex(mStream.getQualityLevels(), targetBitrate);
        VideoQualityLevel level = (VideoQualityLevel) getQualityLevel(0, index);
        int width = level.getMaxWidth();
        int height = level.getMaxHeight();

        // Example: if the closest match is index 3 at 1920x1080 and the cap is 1280x720, the loop
        // checks index 2, and stops there if it is 1280x720. Index 0 is returned even when it is
        // still too large.
        while ((width > maxWidth || height > maxHeight) && index > 0) {
            --index;
            level = (VideoQualityLevel) getQualityLevel(0, index);
            width = level.getMaxWidth();
            height = level.getMaxHeight();
        }

        return level;
    }
    
    @Override
    public long getChunkTimeInNanos(final int chunkIndex) {
        return ManifestUtil.getChunkTimeStampInNanos(mManifest.getRawManifest(), mStream, chunkIndex);
    }

    @Override
    public int getChunkIndexFromNanos(final long timeInNanos) {
        return ManifestUtil.getChunkIndex(mManifest.getRawManifest(), mStream, timeInNanos);
    }

    @Override
    public long getChunksDurationInNanos(final int startChunkIndex, final int endChunkIndex) {
        return ManifestUtil.getChunksDurationInNanos(mManifest.getRawManifest(), mStream, startChunkIndex, endChunkIndex);
    }
    
    @Override
    public long getChunkDurationInNanos(final int index) {
        // A single chunk is treated as the range that starts and ends at the same index.
        return getChunksDurationInNanos(index, index);
    }

    @Override
    public boolean isLastPlayableChunk(final int index) {
        return ManifestUtil.isLastChunk(mStream, index);
    }

    @Override
    public boolean isLastDownloadableChunk(final int index) {
        // Every playable chunk can also be downloaded here, so the last one is the same chunk for
        // both checks.
        return isLastPlayableChunk(index);
    }

    @Override
    public int getNumChunks() {
        return mStream.getChunks().length;
    }

    @Override
    public boolean requiresInitFragments() {
        return false;
    }

    @Override
    public long getChunkTimestamp(final int chunkIndex) {
        // Raw timestamp in the stream's own time-scale units, not converted to nanoseconds as in
        // getChunkTimeInNanos.
        return mStream.getChunks()[chunkIndex].getTimeStamp();
    }

    @Override
    public String getInitUrl(final String baseUrl, final QualityLevel qualityLevel, final int currentTimeInMs) {
        throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
    }

    @Override
    public String getUrl(@Nonnull String baseUrl, @Nonnull QualityLevel qualityLevel, final int chunkIndex) {
        // The query string is dropped before the suffix check, so parameters after "Manifest" do
        // not cause a rejection.
        int queryStringStart = baseUrl.indexOf('?');
        if (queryStringStart >= 0) {
            baseUrl = baseUrl.substring(0, queryStringStart);
        }
        
        String manifest = "Manifest";
        // Locale.US keeps the lower-casing the same on every device locale, so the
        // case-insensitive match does not change with the user's language.
        if (!baseUrl.toLowerCase(Locale.US).endsWith(manifest.toLowerCase(Locale.US))) {
            throw new IllegalArgumentException("Manifest URL does not end with '" + manifest);
        }

        // Removes the trailing "Manifest" and keeps the slash before it, so
        // ".../a.ism/Manifest?x=1" becomes ".../a.ism/".
        String manifestKiller = baseUrl.substring(0, baseUrl.length() - manifest.length());

        int bitrate = qualityLevel.getBitrate();
        long timeStamp = mStream.getChunks()[chunkIndex].getTimeStamp();

        String fragmentBitrate = "{bitrate}";
        String fragmentTime = "{start time}";
        
        String url = mStream.getUrl();
        
        // Example: the template "QualityLevels({bitrate})/Fragments(video={start time})" with
        // bitrate 500000 and timestamp 20000000 becomes
        // "QualityLevels(500000)/Fragments(video=20000000)".
        url = url.replace(fragmentBitrate, Integer.toString(bitrate));
        url = url.replace(fragmentTime, Long.toString(timeStamp));

        // The filled-in template is treated as relative to the manifest's directory.
        return manifestKiller + url;
    }

    @Override
    public Map<String, String> getInitHeaders(@Nonnull final QualityLevel qualityLevel) {
        throw new UnsupportedOperationException("SmoothStreaming does not use init fragments!");
    }

    @Override
    public Map<String, String> getHeaders(
        final @Nonnull QualityLevel qualityLevel, final int chunkTimeInMs) {
        return Collections.emptyMap();
    }

    @Override
    public StreamType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mStringRepresentation;
    }

    private SmoothStreamQualityLevel newTypedQualityLevel(final int index) {
        // The stream's time-scale value is handed to each wrapper unchanged.
        long timeScaleInMs = mStream.getTimeScale();
        if (isVideo()) {
            // The cast needs the raw level to be the video subclass, otherwise it throws
            // ClassCastException; the audio branch needs the same for the audio subclass.
            return new SmoothStreamVideoQualityLevel((com.amazon.avod.playback.smoothstream.VideoQualityLevel)mStream.getQualityLevels()[index], index, timeScaleInMs);
        } else if (isAudio()) {
            return new SmoothStreamAudioQualityLevel((com.amazon.avod.playback.smoothstream.AudioQualityLevel)mStream.getQualityLevels()[index], index, timeScaleInMs);
        } else {
            // Streams that are neither video nor audio use plain quality levels
            return new SmoothStreamQualityLevel(mStream.getQualityLevels()[index], index, timeScaleInMs);
        }
    }

    /** The stream duration is the end time of the last chunk. */
    @Override
    public long getStreamDurationInNanos() {
        // Throws ArrayIndexOutOfBoundsException when the stream has no chunks.
        Chunk lastChunk = mStream.getChunks()[mStream.getChunks().length - 1];
        // Example: last timestamp 580000000 plus duration 20000000 at time scale 10000000 gives an
        // end of 60 seconds, returned in nanoseconds.
        return TimeSpan.nanosecondsFromTimeScale(lastChunk.getTimeStamp() + lastChunk.getDuration(), mStream.getTimeScale());
    }

    @Override
    public double getDisplayAspectRatio() {
        return mStream.getDisplayAspectRatio();
    }

    @Override
    public boolean isHdr() {
        return mManifest.isHdr();
    }

    @Override
    @Nonnull
    public AudioFormat getAudioFormat() {
        if (!isAudio()) {
            // Streams that are not audio report STEREO instead of throwing.
            return AudioFormat.STEREO;
        }
        // The first manifest-order level decides the format for the whole stream. An audio stream
        // with no quality levels throws here.
        com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel audioQualityLevel =
            (com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel)mQualityLevels[0];
        return audioQualityLevel.getAudioFormat();
    }

    @Override
    @Nonnull
    public String getFourCC() {
        // Concatenating with "" turns the four-character code into a String; an empty string comes
        // back when there are no quality levels.
        return (mQualityLevels.length > 0) ? "" + mQualityLevels[0].getFourCC() : "";
    }

    @Override
    public String getAudioTrackId() {
        return "unsupported";
    }

    @Override
    public long getStreamHandle() {
        return 0;
    }

    @Override
    public long getStreamStartTimestampNanos() {
        // Timing starts at 0, so the end timestamp below is simply the stream duration.
        return 0;
    }

    @Override
    public long getStreamEndTimestampNanos() {
        return getStreamDurationInNanos();
    }

    @Override
    public void release() {
        // No resources to be released
    }

    @Override
    public long getEncodeTimeMillis(long presentationTimeMillis) {
        throw new UnsupportedOperationException("getEncodeTimeMillis is unsupported for smooth manifests");
    }

    @Override
    public long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis) {
        throw new UnsupportedOperationException("getMediaTimeFromEncodeTimeMillis is unsupported for smooth manifests");
    }

    @Override
    public long getChunkTimeOffsetInNanos(int chunkIndex) {
        return 0;
    }

    @Override
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    @Override
    @Nullable
    public byte[] getDefaultKeyId() {
        return null;
    }

    @Override
    public long getExpectedChunkSizeInBytes(QualityLevel qualityLevel, int chunkIndex) {
        // -1 tells callers that no size estimate is available.
        return -1;
    }

    @Override
    public boolean isOutOfWindow(int chunkIndex) {
        return false;
    }

    @Override
    public long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel) {
        return -1;
    }

    @Override
    public QualityLevel getQualityLevel(int timeInMs, QualityLevel qualityLevel) {
        // Quality levels do not change over time here, so the given level is returned unchanged.
        return qualityLevel;
    }

    private static final AdroitQualityLevelComparator ADROIT_QUALITY_LEVEL_COMPARATOR = new AdroitQualityLevelComparator();

    /**
     * Serializable so that a sorted collection built with this comparator can itself be
     * serialized.
     */
    private static class AdroitQualityLevelComparator implements Comparator<SmoothStreamQualityLevel>, Serializable {

        private static final long serialVersionUID = -4437524495377289245L;

        @Override
        public int compare(final SmoothStreamQualityLevel o1, final SmoothStreamQualityLevel o2) {
            // Integer.compare avoids the overflow that subtracting two large bitrates could cause.
            return Integer.compare(o1.getBitrate(), o2.getBitrate());
        }
    }
}
