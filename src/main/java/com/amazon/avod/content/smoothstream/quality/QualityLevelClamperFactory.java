package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * Provides ways to construct different implementations of QualityLevelClamper.
 */
public class QualityLevelClamperFactory {
    /**
     * Number of bits in a kilobit.
     */
    private static final int BITS_IN_A_KILO_BIT =
            (int) DataUnit.KILOBITS.toBits(1.0f);

    /**
     * Ceiling value to clamp other values to. This is the highest possible value can store given our range type in int, and the potential
     * scaling factor required to represent values in bps.
     */
    private static final int KILO_BIT_CEILING = Integer.MAX_VALUE / BITS_IN_A_KILO_BIT;

    private final ContentSessionConfiguration mHeuristicConfig;

    public QualityLevelClamperFactory(final ContentSessionConfiguration heuristicConfig) {
        mHeuristicConfig = heuristicConfig;
    }

    /**
     * @param manifest
     *            The Manifest associated with the stream being clamped.
     */
    public QualityLevelClamper newServerConfigurableQualityLevelClamper(final Manifest manifest) {
        return new QualityLevelClamper(manifest, mHeuristicConfig.getBitrateRange(), mHeuristicConfig.getHorizontalResolutionRange(),
                mHeuristicConfig.getVerticalResolutionRange());
    }

    /**
     * @param manifest
     *            The Manifest associated with the stream being clamped.
     */
    @Nonnull
    public QualityLevelClamper newServerConfigurableQualityLevelClamper(final Manifest manifest, final HeuristicsPlaybackConfig heuristicsPlaybackConfig)  {
        final Range<Integer> configurableBitrateRange = mHeuristicConfig.getBitrateRange();

        // A negative server minimum is raised to 0 before it is scaled from kbps to bits per
        // second, so the lower bound never goes below zero.
        final int minimumBitrateDefinedByServer = Math.max(heuristicsPlaybackConfig.getMinBitrateKbps(), 0) * BITS_IN_A_KILO_BIT;
        // The maximum is capped at KILO_BIT_CEILING before scaling, so the product cannot exceed
        // Integer.MAX_VALUE and wrap negative.
        final int maximumBitrateDefinedByServer = Math.min(heuristicsPlaybackConfig.getMaxBitrateKbps(), KILO_BIT_CEILING) * BITS_IN_A_KILO_BIT;

        Range<Integer> bitrateRange;

        try {
            // This is the intersection of the configured range and the server range. lowerEndpoint
            // and upperEndpoint throw IllegalStateException on an unbounded range, and that
            // exception is not caught here.
            bitrateRange = Range.closed(
                    Math.max(configurableBitrateRange.lowerEndpoint(), minimumBitrateDefinedByServer),
                    Math.min(configurableBitrateRange.upperEndpoint(), maximumBitrateDefinedByServer)
            );
        } catch (final IllegalArgumentException e) {
            // Range.closed throws IllegalArgumentException when lower exceeds upper, which happens
            // when the two ranges do not overlap. In that case the configured range is used
            // unchanged.
            DLog.errorf("%s. Using G2S2 bitrate range values.", e);
            bitrateRange = mHeuristicConfig.getBitrateRange();
        }


        return new QualityLevelClamper(manifest, bitrateRange,
                mHeuristicConfig.getHorizontalResolutionRange(),
                mHeuristicConfig.getVerticalResolutionRange());
    }

    /**
     * @param bitrateCap
     *            The maximum allowed bitrate in bits/sec.
     * @param manifest
     *            The Manifest associated with the stream being clamped.
     */
    public QualityLevelClamper newDeviceCapabilityBasedQualityLevelClamper(final Manifest manifest, final int bitrateCap) {
        // Range.closed throws IllegalArgumentException for a negative bitrateCap. The resolution
        // ranges are effectively unbounded, so only bitrate limits this clamper.
        final Range<Integer> bitrateRange = Range.closed(0, bitrateCap);
        final Range<Integer> horizontalResolutionRange = Range.closed(0, Integer.MAX_VALUE);
        final Range<Integer> verticalResolutionRange = Range.closed(0, Integer.MAX_VALUE);

        return new QualityLevelClamper(manifest, bitrateRange, horizontalResolutionRange, verticalResolutionRange);
    }
}
