package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Chooses media files for an Ad clip based on network and device conditions.
 */
public class AdClipMediaFileChooser {

    private final AdQualityConfig mAdQualityConfig;
    private final DownloadService mDownloadService;

    public AdClipMediaFileChooser(final DownloadService downloadService, final AdQualityConfig adQualityConfig) {
        mDownloadService = downloadService;
        mAdQualityConfig = adQualityConfig;
    }

    /**
     * Finds the best media file that will minimize stalls for network conditions.
     * Requires an non-empty list of media files
     * @param mediaFiles the list of {@link MediaFile} instances.
     * @return {@code MediaFile} of the found asset.
     */
    public MediaFile findBestMediaFileForBandwidth(final List<MediaFile> mediaFiles) {
        // An empty list throws IllegalStateException. A non-empty list can still yield null when
        // nothing qualifies.
        Preconditions.checkState(!mediaFiles.isEmpty(), "List of media files to choose from is empty.");

        // Both candidates start as the first file, whether it is playable or not, and later files
        // are compared against it.
        MediaFile maxBitrateFile = mediaFiles.get(0);
        MediaFile minBitrateFile = mediaFiles.get(0);
        boolean foundSuitableMediaFile = false;
        boolean foundMinMediaFile = false;

        for (final MediaFile mediaFile : mediaFiles) {

            // Each file is tested for both the minimum and the maximum. An image without a bitrate
            // always counts as a minimum.
            if ((mediaFile.getBitrateKbps() == null && MimeTypes.isImageType(mediaFile.getMimeType()))
                || (isPlayable(mediaFile) && (minBitrateFile.getBitrateKbps() == null
                    ? !MimeTypes.isImageType(minBitrateFile.getMimeType())
                    : mediaFile.getBitrateKbps() <= minBitrateFile.getBitrateKbps()))) {
                minBitrateFile = mediaFile;
                foundMinMediaFile = true;
            }
            if (isPlayable(mediaFile) && mediaFile.getBitrateKbps() != null && mediaFileIsSuitable(mediaFile)
                && (!foundSuitableMediaFile || mediaFile.getBitrateKbps() >= maxBitrateFile.getBitrateKbps())) {
                maxBitrateFile = mediaFile;
                foundSuitableMediaFile = true;
            }
        }

        // Prefers the highest-bitrate file that fits the bandwidth, then the lowest-bitrate
        // playable file, then null.
        if (foundSuitableMediaFile) {
            return maxBitrateFile;
        } else if (foundMinMediaFile) {
            return minBitrateFile;
        }

        return null;
    }

    /**
     * Finds a media file that matches a particular quality.
     * Requires an non-empty list of media files
     * @param mediaFiles the list of {@link MediaFile} instances.
     * @return {@code MediaFile} of the found asset, or {@code null} if none is found.
     */
    public MediaFile findMediaFileOfQuality(final @Nonnull List<MediaFile> mediaFiles, final int minKbpsBitrate) {
        Preconditions.checkState(!mediaFiles.isEmpty(), "List of media files to choose from is empty.");

        // guaranteed to at least be the best quality we have below the desired minimum
        MediaFile bestBelow = null;
        // Sorts the caller's list in place, so the caller sees the reordered list afterwards.
        Collections.sort(mediaFiles, MediaFile.getBitrateComparator());
        for (int i = 0; i < mediaFiles.size(); i++) {
            final MediaFile mediaFile = mediaFiles.get(i);
            if (isPlayable(mediaFile)) {
                // Returns the first playable file in comparator order that meets the minimum.
                // Otherwise the last playable file seen is returned, or null if none was playable.
                if (mediaFile.getBitrateKbps() >= minKbpsBitrate) {
                    return mediaFile;
                }
                bestBelow = mediaFile;
            }
        }

        return bestBelow;
    }

    /**
     * Checks if an Ad Clip media file is playable.
     */
    public boolean isPlayable(final MediaFile mediaFile) {

        // Images count as playable without any bitrate, type or resolution check.
        if (MimeTypes.isImageType(mediaFile.getMimeType())) {
            return true;
        } else {
            if (mediaFile.getBitrateKbps() == null) {
                return false;
            }
            if (!MimeTypes.isVideoType(mediaFile.getMimeType())) {
                return false;
            }
        }

        final Range<Integer> horizontalRange = Range.closed(
            mAdQualityConfig.getMinimumPlayableHorizontalResolution(),
            mAdQualityConfig.getMaximumPlayableHorizontalResolution());

        final Range<Integer> verticalRange = Range.closed(
            mAdQualityConfig.getMinimumPlayableVerticalResolution(),
            mAdQualityConfig.getMaximumPlayableVerticalResolution());

        // Bitrate limits are compared in bits, not kbps, so the config values must use that unit.
        // All three ranges are inclusive.
        final Range<Integer> bitrateRange = Range.closed(
            mAdQualityConfig.getLowestPlayableBitrate(),
            mAdQualityConfig.getHighestPlayableBitrate());

        return horizontalRange.contains(mediaFile.getWidth())
            && verticalRange.contains(mediaFile.getHeight())
            && bitrateRange.contains((int) DataUnit.KILOBITS.toBits(mediaFile.getBitrateKbps()));
    }

    /**
     * Checks if an Ad Clip media file in a list of Media Files is playable.
     */
    public boolean hasPlayableFile(final List<MediaFile> mediaFiles) {
        for (final MediaFile file : mediaFiles) {
            if (isPlayable(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to see if the mediaFile bitrate is suitable for the current bandwidth.
     * @param mediaFile a {@link MediaFile}.
     * @return {@code true} if the {@code mediaFile}'s bitrate is suitable for the current bandwidth, {@code false} otherwise.
     */
    private boolean mediaFileIsSuitable(final MediaFile mediaFile) {
        // Allowed bitrate is the average bandwidth minus the padding fraction. Example: an average
        // of 5,000,000 with padding 0.2 gives a limit of 4,000,000.
        final long mediaFileBitrateScaledToBps = DataUnit.KILOBITS.toBits(mediaFile.getBitrateKbps());
        final float averageBandwidth = mDownloadService.getBandwidthStatistics().getAverage();
        return mediaFileBitrateScaledToBps
            <= averageBandwidth - mAdQualityConfig.getBitratePaddingPercentage() * averageBandwidth;
    }
}
