package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.smoothstream.dash.DashManifestJni;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** This class contains utility methods for {@link DashManifestJni}. */
public class DashManifestUtil {

    /**
     * Return whether the given chunk is the last chunk in the stream
     * @param chunkCount total number of chunks in the stream
     * @param chunkIndex index of a chunk in the stream
     * @return true if the given chunk index is the last chunk index in the stream, false, otherwise.
     */
    public static boolean isLastChunk(final int chunkCount, final int chunkIndex) {
        // Example: with chunkCount 5, only index 4 is last. An index outside 0 to chunkCount - 1
        // throws IllegalArgumentException instead of returning false.
        Preconditions.checkArgument(chunkCount > 0, "chunkCount");
        Preconditions.checkArgument(chunkIndex >= 0, "chunkIndex");
        Preconditions.checkArgument(chunkIndex < chunkCount, "Chunk index should be less than the number of chunks.");

        return (chunkCount - 1) == chunkIndex;
    }

    /**
     * Finds the chunk in relative terms first, then shifts it into the chunk-number space when
     * useChunkNumber is true.
     */
    public static int getAbsoluteChunkIndexFromNanos(long timeScale, @Nonnull final DashManifestJni manifestDashJni, long streamId,
            long qualityLevelId, final int oldChunkCount, long positionInNanos, final boolean useChunkNumber) {
        final int relativeChunkIndex = getChunkIndexFromNanos(timeScale, manifestDashJni, streamId, qualityLevelId,
                oldChunkCount, positionInNanos, useChunkNumber);

        return convertRelativeToAbsoluteIndex(manifestDashJni, streamId, relativeChunkIndex, useChunkNumber);
    }


    /**
     * This function will return relative chunk index when {@param useChunkNumber} is false.
     * However, for delta updates, positions are represented using absolute indexes and in this case
     * {@param useChunkNumber} = true.
     *
     * @param manifestDashJni dash manifest JNI
     * @param streamId stream id
     * @param seekIndex represent relative indexes for full manifests and absolute indexes for delta updates
     * @param useChunkNumber if yes then index is absolute, if no then index is relative
     * @return chunk number when {@param useChunkNumber} true. Chunk index otherwise
     */
    public static int convertRelativeToAbsoluteIndex(@Nonnull final DashManifestJni manifestDashJni, long streamId,
                                              int seekIndex, final boolean useChunkNumber) {
        // The start number is always read from quality level 0 of the stream.
        // Example: with start number 100, relative index 3 becomes 103. When useChunkNumber is
        // false the index passes through unchanged.
        return (useChunkNumber)
                ? seekIndex + manifestDashJni.getQualityLevelChunkStartNumber(
                manifestDashJni.getStreamQualityLevel(streamId, 0))
                : seekIndex;
    }

    /**
     * This function will convert an absolute chunk index to a relative one when {@param useChunkNumber} is true.
     */
    public static int convertAbsoluteToRelativeIndex(@Nonnull final DashManifestJni manifestDashJni, long streamId,
                                              int seekIndex, final boolean useChunkNumber) {
        // This is the inverse of convertRelativeToAbsoluteIndex. Example: with start number 100,
        // absolute index 103 becomes 3.
        return (useChunkNumber)
                ? seekIndex - manifestDashJni.getQualityLevelChunkStartNumber(
                manifestDashJni.getStreamQualityLevel(streamId, 0))
                : seekIndex;
    }

    /**
     * Find the chunk whose start time is less than or equal to {@code positionInNanos} and whose end time is greater
     * than {@code positionInNanos}. The code assume the chunks are simple [start chunk, end chunk] and there are no
     * dis-contiguous chunks.
     *
     * @param manifestDashJni  A wrapper with which to query chunk information.
     * @param streamId The stream id of the stream of interest.
     * @param oldChunkCount Old Fully parsed chunk count
     * @param positionInNanos Find chunk which includes this time.
     * @param useChunkNumber if absolute or relative indices used
     * @return The index of the found chunk. When the position is after the end of the last chunk, {@code
     *         oldChunkCount} - 1, extrapolated by the last chunk's duration if {@code useChunkNumber} is true.
     */
    static int getChunkIndexFromNanos(long timeScale, @Nonnull final DashManifestJni manifestDashJni, long streamId,
            long qualityLevelId, final int oldChunkCount, long positionInNanos, final boolean useChunkNumber) {
        Preconditions.checkArgument(timeScale > 0, "timeScale");
        Preconditions.checkArgument(oldChunkCount > 0, "chunkCount");
        Preconditions.checkArgument(positionInNanos >= 0, "targetTimeNanos");
        Preconditions.checkNotNull(manifestDashJni, "manifestDashJni");

        int low = 0;
        int high = oldChunkCount - 1;
        final boolean isSegmentTemplateBased = manifestDashJni.isSegmentTemplateBased(streamId);

        // The last chunk could be shorter than other chunks.
        // Get the end time of the last chunk and base our estimate of the chunks in the update on that last chunk.
        final long lastChunkStartTime;

        // Segment-template streams are queried by stream id, and other streams by quality level
        // id. The same split is repeated in every lookup below.
        if (isSegmentTemplateBased) {
            lastChunkStartTime = manifestDashJni.getStreamChunkTimeStampFromSegmentTemplate(streamId, high);
        } else {
            lastChunkStartTime = manifestDashJni.getStreamChunkTimestamp(qualityLevelId, high);
        }

        final long lastChunkDurationTime;
        if (isSegmentTemplateBased) {
            lastChunkDurationTime = manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, high);
        } else {
            lastChunkDurationTime = manifestDashJni.getStreamChunkDurationFromSegmentDurations(qualityLevelId, high);
        }
        final long lastChunkEndTimeNanos =
                TimeSpan.nanosecondsFromTimeScale(lastChunkStartTime, timeScale) +
                TimeSpan.nanosecondsFromTimeScale(lastChunkDurationTime, timeScale);
        if (positionInNanos >= lastChunkEndTimeNanos) {
            // Target position is after the end time of the last chunk.
            // Estimate the chunk index of target position using the duration of the last chunk.
            int chunkIndex = oldChunkCount - 1;
            // Example: with the last chunk ending at 60 s and lasting 2 s, oldChunkCount 30 and a
            // position of 65 s, the gap is 5 s. The division floors this to 2, so the result is 29
            // + 1 + 2 = 32. Without useChunkNumber the result is clamped to 29.
            if (useChunkNumber) {
                final long gapTimeInNanos = positionInNanos - lastChunkEndTimeNanos;
                final long lastChunkDurationTimeInNanos =
                        TimeSpan.nanosecondsFromTimeScale(lastChunkDurationTime, timeScale);
                chunkIndex += 1 + (int) (gapTimeInNanos / lastChunkDurationTimeInNanos);
            }

            return chunkIndex;
        }

        // loop to find the chunk.
        while (low < high) {
            // Written this way to avoid the int overflow that low + high could cause.
            int mid = (high - low) / 2 + low;

            long chunkStart;
            if (isSegmentTemplateBased) {
                chunkStart = TimeSpan.nanosecondsFromTimeScale(
                        manifestDashJni.getStreamChunkTimeStampFromSegmentTemplate(streamId, mid), timeScale);
            } else {
                // Chunk times are converted from timescale ticks to nanoseconds before they are
                // compared with positionInNanos.
                chunkStart = TimeSpan.nanosecondsFromTimeScale(
                        manifestDashJni.getStreamChunkTimestamp(qualityLevelId, mid), timeScale);
            }

            final long chunkEnd;

            long chunkDuration;
            if (isSegmentTemplateBased) {
                chunkDuration = manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, mid);
            } else {
                chunkDuration = manifestDashJni.getStreamChunkDurationFromSegmentDurations(qualityLevelId, mid);
            }
            chunkEnd = chunkStart + TimeSpan.nanosecondsFromTimeScale(chunkDuration, timeScale);

            // Check to see if the time is in the range of this chunk
            if (chunkEnd <= positionInNanos) {
                // Continue search to the right of mid.
                low = mid + 1;
            } else if (positionInNanos >= chunkStart) {
                // Found the chunk in which the time is in chunk range [chunkStart, chunkEnd)
                low = mid;
                break;
            } else {
                // continue search to the left of mid
                high = mid - 1;
            }

        }

        // For a position before the first chunk's start, high keeps moving left while low stays 0,
        // so 0 is returned.
        return low;
    }

    /**
     * Returns the duration of chunks from {@code fromChunkIndex} to {@code toChunkIndex}.
     * toChunkIndex represents the absolute chunk indexes for delta updates. This function handles the conversion.
     * @param manifestDashJni A wrapper with which to query chunk information.
     * @param streamId The stream id of the stream of interest.
     * @param oldChunkCount Old Fully parsed chunk count
     * @param fromChunkIndex Start of chunk index for which the duration is needed (inclusive)
     * @param toChunkIndex End of chunk index (inclusive)
     * @param useChunkNumber if absolute or relative indices used
     * @return The total duration of chunks {@code fromChunkIndex} to {@code toChunkIndex} inclusive.
     */
    public static long getChunksDurationInNanosFromAbsoluteIndices(long timeScale, @Nonnull final DashManifestJni manifestDashJni, long streamId,
            long qualityLevelId, final int oldChunkCount, int fromChunkIndex, int toChunkIndex, boolean useChunkNumber) {

        // Converting the input parameters absolute indices to relative indices
        fromChunkIndex = convertAbsoluteToRelativeIndex(manifestDashJni, streamId, fromChunkIndex, useChunkNumber);
        // Both bounds are converted before the range checks in getChunksDurationInNanos, so those
        // checks apply to relative indexes.
        toChunkIndex = convertAbsoluteToRelativeIndex(manifestDashJni, streamId, toChunkIndex, useChunkNumber);

        return getChunksDurationInNanos(timeScale, manifestDashJni, streamId, qualityLevelId, oldChunkCount, fromChunkIndex, toChunkIndex,
                useChunkNumber);
    }

    /**
     * Returns the duration of chunks from {@code fromChunkIndex} to {@code toChunkIndex}.
     * @param manifestDashJni A wrapper with which to query chunk information.
     * @param streamId The stream id of the stream of interest.
     * @param fromChunkIndex Start of chunk index for which the duration is needed (inclusive)
     * @param toChunkIndex End of chunk index (inclusive)
     * @return The total duration of chunks {@code fromChunkIndex} to {@code toChunkIndex} inclusive.
     */
    static long getChunksDurationInNanos(long timeScale, @Nonnull final DashManifestJni manifestDashJni, long streamId,
            long qualityLevelId, final int oldChunkCount, int fromChunkIndex, int toChunkIndex, boolean useChunkNumber) {
        Preconditions.checkNotNull(manifestDashJni, "manifestDashJni");

        long endTimeTicks = 0;
        // Both indexes are inclusive, so fromChunkIndex == toChunkIndex gives the duration of one
        // chunk.
        Preconditions.checkArgument(timeScale > 0 , "timeScale");
        Preconditions.checkArgument(oldChunkCount > 0, "chunkCount");
        Preconditions.checkArgument(fromChunkIndex >= 0, "fromChunkIndex");
        Preconditions.checkArgument(toChunkIndex >= 0, "toChunkIndex");
        Preconditions.checkArgument(toChunkIndex >= fromChunkIndex);

        // The upper-bound check against oldChunkCount applies only to segment-list streams.
        if (manifestDashJni.isSegmentListBased(streamId)) {
            Preconditions.checkArgument(oldChunkCount > toChunkIndex, "toChunkIndex is OOB");
        }
        final boolean isSegmentTemplateBased = manifestDashJni.isSegmentTemplateBased(streamId);

        for (int i = fromChunkIndex; i <= toChunkIndex; i++) {
            final long chunkDuration;
            if (isSegmentTemplateBased) {
                chunkDuration = manifestDashJni.getStreamChunkDurationFromSegmentTemplate(streamId, i);
            } else {
                chunkDuration = manifestDashJni.getStreamChunkDurationFromSegmentDurations(qualityLevelId, i);
            }
            // Durations are summed in timescale ticks and converted once at the end, so rounding
            // happens only once.
            endTimeTicks += chunkDuration;
        }
        return TimeSpan.nanosecondsFromTimeScale(endTimeTicks, timeScale);
    }

    /**
     * Find the index of the quality level with the closest bitrate to the specified bitrate.
     * @param qualityLevels                      A list of quality levels bitrate.
     *                                           Expected to contain at least 1 element.
     * @param bitrateBitsPerSecondToFind         Bitrate in bits / second for which a corresponding index is needed.
     * @return                                   Index in qualityLevelId list, which has a bitrate closest to the
     *                                           {@code bitrateBitsPerSecondToFind}. If all the qualityLevels have the
     *                                           same bitrate, then the first qualityLevelId is returned and in the case
     *                                           where the bitrate to find lies exactly in between two quality levels,
     *                                           then the lower of the 2 indices is returned.
     */
    public static int findClosestQualityIndex(
            final QualityLevel[] qualityLevels,
            final int bitrateBitsPerSecondToFind) {

        Preconditions.checkNotNull(qualityLevels, "qualityLevels");
        Preconditions.checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        Preconditions.checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");
        final int smallestPossibleDelta = Integer.MAX_VALUE;
        int minDelta = smallestPossibleDelta;
        // The strict < keeps the first index on ties. Example: for bitrates [1000, 3000] and a
        // target of 2000, both deltas are 1000 and index 0 is returned.
        int closestQualityIndex = qualityLevels.length;
        for (int i = 0; i < qualityLevels.length; ++i) {
            final int currentDelta = Math.abs(qualityLevels[i].getBitrate() - bitrateBitsPerSecondToFind);
            if (currentDelta < minDelta) {
                minDelta = currentDelta;
                closestQualityIndex = i;
            }
        }
        return closestQualityIndex;
    }

    /**
     * Find the index of the quality level whose bitrate greater than or equal to the specified bitrate.
     * @param qualityLevels                      A list of quality levels.
     *                                           Expected to contain at least 1 element.
     * @param bitrateBitsPerSecondToFind         Bitrate in bits / second.
     * @return                                   Index in qualityLevelId list which has bitrate just greater than or
     *                                           equal to {@param bitratesBitsPerSecondToFind}. If all the bitrates are
     *                                           less than {@param bitrateBitsPerSecondToFind}, then the index of the
     *                                           quality level with the highest bitrate is returned. If there are more
     *                                           than 1 quality levels with the same bitrate {@param
     *                                           bitrateBitsPerSecondToFind}, then the lowest index is chosen.
     */
    public static int getQualityLevelIndexGreaterThanEqual(
            final QualityLevel[] qualityLevels,
            final int bitrateBitsPerSecondToFind) {

        Preconditions.checkNotNull(qualityLevels, "qualityLevels");
        Preconditions.checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        Preconditions.checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");
        int maxBitrate = Integer.MIN_VALUE;
        int minGteBitrate = Integer.MAX_VALUE;
        int indexOfGteBitrate = -1, indexOfMaxBitrate = -1;
        for (int i = 0; i < qualityLevels.length; ++i) {
            final int bitrate = qualityLevels[i].getBitrate();
            // The strict comparisons keep the lowest index among equal bitrates. Example: for
            // [500, 1500, 3000], a target of 1000 gives 1, and a target of 4000 finds nothing at
            // or above it, so the maximum at index 2 is returned.
            if (bitrate > maxBitrate) {
                indexOfMaxBitrate = i;
                maxBitrate = bitrate;
            }
            if (bitrate >= bitrateBitsPerSecondToFind &&
                bitrate < minGteBitrate) {
                indexOfGteBitrate = i;
                minGteBitrate = bitrate;
            }
        }

        return (indexOfGteBitrate < 0 ? indexOfMaxBitrate : indexOfGteBitrate);
    }


    /**
     * Find the index of the quality level whose bitrate less than or equal to the specified bitrate.
     * @param qualityLevels                      A list of quality levels.
     *                                           Expected to contain at least 1 element.
     * @param bitrateBitsPerSecondToFind         Bitrate in bits / second.
     * @return                                   Index in qualityLevelId list which has bitrate just lesser than or
     *                                           equal to {@param bitratesBitsPerSecondToFind}. If all the bitrates are
     *                                           greater than {@param bitrateBitsPerSecondToFind}, then the index of
     *                                           the quality level with the lowest bitrate is returned. If there are
     *                                           more than 1 quality levels with the same bitrate
     *                                           {@param bitrateBitsPerSecondToFind}, then the lowest index is chosen.
     */
    public static int getQualityLevelIndexLessThanEqual(
            final QualityLevel[] qualityLevels,
            final int bitrateBitsPerSecondToFind) {

        Preconditions.checkNotNull(qualityLevels, "qualityLevels");
        Preconditions.checkArgument(qualityLevels.length > 0, "qualityLevels should have at least 1 element");
        Preconditions.checkArgument(bitrateBitsPerSecondToFind >= 0, "bitrateBitsPerSecondToFind");
        int minBitrate = Integer.MAX_VALUE;
        int maxLteBitrate = Integer.MIN_VALUE;
        int indexOfLteBitrate = -1, indexOfMinBitrate = -1;
        for (int i = 0; i < qualityLevels.length; ++i) {
            final int bitrate = qualityLevels[i].getBitrate();
            // The strict comparisons keep the lowest index among equal bitrates. Example: for
            // [500, 1500, 3000], a target of 2000 gives 1, and a target of 100 finds nothing at or
            // below it, so the minimum at index 0 is returned.
            if (bitrate < minBitrate) {
                indexOfMinBitrate = i;
                minBitrate = bitrate;
            }
            if (bitrate <= bitrateBitsPerSecondToFind &&
                bitrate > maxLteBitrate) {
                indexOfLteBitrate = i;
                maxLteBitrate = bitrate;
            }
        }

        return (indexOfLteBitrate < 0 ? indexOfMinBitrate : indexOfLteBitrate);
    }

    /**
     * Example: "16:9" gives about 1.778. The result is -1.0 for a null or empty string, anything
     * other than two colon-separated parts, non-numeric parts, or a zero or negative part.
     */
    public static double convertAspectRatioStringToDouble(@Nullable final String aspectRatio) {
        if(Strings.isNullOrEmpty(aspectRatio)) {
           return -1.0;
        }
        String values[] = aspectRatio.split(":");
        if(values.length != 2) {
            return -1.0;
        }
        try {
            double x = Double.valueOf(values[0]);
            double y = Double.valueOf(values[1]);

            if(x <= 0 || y <= 0) {
                return -1.0;
            }

            return x/y;
        } catch (NumberFormatException e) {
            return -1.0;
        }
    }

    /**
     * Checks if a given resolution is HD Quality or considered SD.
     * If width or height is -1, then ignore that param.
     */
    public static boolean isHDQuality(final int height, final int width) {
        // Meeting either threshold is enough; for example, 1280 x 536 counts as HD by its width. A
        // value of -1 can never reach its threshold, so it is ignored. Note that height is the
        // first argument.
        return (height >= 720 || width >= 1280);
    }
}
