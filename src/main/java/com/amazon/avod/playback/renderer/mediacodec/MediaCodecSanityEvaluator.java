/*
 * Decides whether this device can decode a given MIME type by running a series of checks, cheapest
 * first, and returning false at the first one that fails. It looks up a codec through
 * MediaCodecEnumerator. It can then check AAC profile levels and video size and frame-rate
 * capabilities, instantiate the codec by name, and finally run an encode/decode round trip on a
 * one-thread executor with a timeout. Each optional check is gated by flags from
 * RendererSchemeResolverConfig or MediaDefaultConfiguration. A passing round trip is recorded per
 * MIME type in MediaSystemSharedPrefs, so later calls skip that step.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Pair;
import android.util.Range;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tests media functionality by running within MediaCodec
 */
public class MediaCodecSanityEvaluator {

    /**
     * Frame-rate floor used twice below: as the rate passed to areSizeAndRateSupported, and as the
     * bound that the lower end of the achievable frame-rate range must reach.
     */
    private static final Double MIN_FPS = 23.97;
    
    /**
     * For a given decoder attempt a simple media operation on the decoder.
     * Returns true if operation was a success.
     */
    public static boolean evaluateDecoderSanity(@Nonnull final String mimeType,
                                                final boolean requiresSecureDecoder,
                                                final boolean requiresHdSupport) {
        Preconditions.checkNotNull(mimeType, "mimeType");
        // Started first so every log line, on pass or fail, reports the time spent so far.
        final Stopwatch stopwatch = Stopwatch.createStarted();

        final MediaCodecEnumerator mediaCodecEnumerator = MediaCodecEnumerator.getInstance();
        // The lookup gets a one-element list; the pair's first value is the type key used later
        // with getCapabilitiesForType, and a null pair means no codec at all.
        final Pair<String, MediaCodecInfo> codecInfoPair = mediaCodecEnumerator.getSupportedCodec(ImmutableList.of(mimeType));
        if (codecInfoPair == null) {
            DLog.warnf("MediaCodecSanityEvaluator FAIL %s decoder not supported by MediaCodec, evaluation took: %s ms",
                    mimeType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            return false;
        }

        final String codecSubType = codecInfoPair.first;
        final MediaCodecInfo codecInfo = codecInfoPair.second;
        // Read once and required by every optional check below; when it is false, a successful
        // lookup alone leads to the PASS log and a true result.
        final boolean schemeResolutionEnabled = RendererSchemeResolverConfig.getInstance().isAutoSchemeResolutionEnabled();

        // Special case handling for HE-AAC v2. Make sure that it's supported on this device.
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && schemeResolutionEnabled &&
                MediaDefaultConfiguration.getInstance().isHEAACV2EvaluationEnabled()) {
            boolean heAACv2SupportStatus = false;
            for (final CodecProfileLevel codecProfileLevel : codecInfo
                    .getCapabilitiesForType(codecSubType).profileLevels) {
                // Compares profile constants numerically, so any profile whose value is at or
                // above AACObjectHE_PS counts, not only an exact match.
                if (codecProfileLevel.profile >= CodecProfileLevel.AACObjectHE_PS) {
                    DLog.logf("MediaCodecSanityEvaluator HE-AAC v2 profile is supported: AACObjectHE_PS or higher found");
                    heAACv2SupportStatus = true;
                    break;
                }
            }

            // An empty profileLevels array leaves the flag false and fails here.
            if (!heAACv2SupportStatus) {
                DLog.warnf("MediaCodecSanityEvaluator FAIL %s HE-AAC v2 profile not supported by MediaCodec, evaluation took: %s ms",
                    mimeType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return false;
            }
        }

        // Determine if video capabilities are supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                schemeResolutionEnabled &&
                RendererSchemeResolverConfig.getInstance().isMediaCodecVideoCapabilitiesEvaluationEnabled()) {
            final VideoCapabilities videoCapabilities =
                    codecInfo.getCapabilitiesForType(codecSubType).getVideoCapabilities();

            if (videoCapabilities != null) {
                final int minWidth;
                final int minHeight;
                // The size threshold is the minimum width and height of the 1080p band when HD is
                // required, otherwise the minimum of the SD band.
                if (requiresHdSupport) {
                    minWidth = VideoResolution.ResolutionBand.HD_1080P.getMinWidth();
                    minHeight = VideoResolution.ResolutionBand.HD_1080P.getMinHeight();
                } else {
                    minWidth = VideoResolution.ResolutionBand.SD.getMinWidth();
                    minHeight = VideoResolution.ResolutionBand.SD.getMinHeight();
                }

                if (!videoCapabilities.areSizeAndRateSupported(minWidth, minHeight, MIN_FPS)) {
                    DLog.warnf("MediaCodecSanityEvaluator FAIL size and rate not supported: " +
                                    "mimeType=%s, minWidth=%s, minHeight=%s, minFps=%s, evaluation took %s ms",
                            mimeType, minWidth, minHeight, MIN_FPS, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    return false;
                }

                // getAchievableFrameRatesFor needs API 23; the whole range must reach the floor,
                // so a range of 15 to 60 fails because 15 < 23.97, even though 60 is higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final Range<Double> achievableFrameRates = videoCapabilities.getAchievableFrameRatesFor(minWidth, minHeight);
                    // null means 'not supported', which is already caught above
                    if (achievableFrameRates != null && achievableFrameRates.getLower() < MIN_FPS) {
                        DLog.warnf("MediaCodecSanityEvaluator FAIL insufficient achievable frame rate %s: " +
                                        "mimeType=%s, minWidth=%s, minHeight=%s, minFps=%s, evaluation took %s ms",
                                achievableFrameRates, mimeType, minWidth, minHeight, MIN_FPS,
                                stopwatch.elapsed(TimeUnit.MILLISECONDS));
                        return false;
                    }
                }
            }
        }

        // Same codec as the capability checks; a name such as c.x becomes c.x.secure when a secure
        // decoder is required, and the encode/decode step below does not use this name.
        String codecName = codecInfoPair.second.getName();
        if (requiresSecureDecoder) {
            codecName += ".secure";
        }

        // Declared outside the try so the finally block can shut it down on every path.
        ScheduledExecutorService executor = null;
        try {
            if (schemeResolutionEnabled &&
                    RendererSchemeResolverConfig.getInstance().isMediaCodecBasicSanityEvaluationEnabled()) {
                // Creating and at once releasing the codec proves it can be instantiated;
                // createByCodecName throws when it cannot, which the catch turns into a false
                // result.
                final MediaCodec codec = MediaCodec.createByCodecName(codecName);
                codec.release();

                DLog.logf("Instantiated codec %s for mimeType=%s, requiresSecureDecoder=%s, evaluation took %s ms",
                          codecName, mimeType, requiresSecureDecoder, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            }

            // Use encode + decode sanity evaluation to verify actual performance of decoder
            final MediaSystemSharedPrefs mediaSystemSharedPrefs = MediaSystemSharedPrefs.getInstance();
            // One key per MIME type, for example "EncodeDecodeEvaluation:video/avc".
            final String sharedPrefsKey =
                    String.format("%s:%s", "EncodeDecodeEvaluation", mimeType);

            // Skipped once "PASS" is stored; a failure is never stored, so a failing type is
            // retested on each call until it passes.
            if (EncodeDecodeSanityEvaluator.isMimeTypeSupported(mimeType) &&
                    schemeResolutionEnabled &&
                    RendererSchemeResolverConfig.getInstance().isEncodeDecodeSanityEvaluationEnabled() &&
                    !"PASS".equals(mediaSystemSharedPrefs.readFromPrefs(sharedPrefsKey))) {
                // A fresh single-thread pool for each evaluation, so only this task runs on it.
                executor = ScheduledExecutorBuilder.newBuilderFor(MediaCodecSanityEvaluator.class)
                        .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                        .withFixedThreadPoolSize(1).build();

                final EncodeDecodeSanityTask encodeDecodeSanityTask =
                        new EncodeDecodeSanityTask(mimeType, requiresHdSupport);
                final Future future = executor.submit(encodeDecodeSanityTask);
                // Blocks for at most the configured timeout; a timeout, or a PlaybackException
                // wrapped in ExecutionException, jumps to the catch and leaves the PASS marker
                // unwritten.
                future.get(MediaDefaultConfiguration.getInstance().getSanityEvaluationTimeoutMillis(),
                        TimeUnit.MILLISECONDS);

                mediaSystemSharedPrefs.writeToPrefs(sharedPrefsKey, "PASS");
            }

            DLog.logf("MediaCodecSanityEvaluator PASS codec=%s, mimeType=%s, evaluation took %s ms",
                    codecName, mimeType, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            return true;
        } catch (final Exception ex) {
            DLog.warnf("MediaCodecSanityEvaluator FAIL codec=%s, mimeType=%s, error=%s, evaluation took %s ms",
                    codecName, mimeType, ex, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        } finally {
            // Runs on both the pass and fail paths; the executor is null when the encode/decode
            // step was skipped.
            if (executor != null) {
                executor.shutdown();
            }
        }
        return false;
    }

    /**
     * Wraps the void round-trip test as a Callable so it can be submitted and bounded by
     * future.get.
     */
    private static class EncodeDecodeSanityTask implements Callable<Void> {

        private final String mMimeType;
        private final boolean mRequiresHdSupport;

        private EncodeDecodeSanityTask(@Nonnull final String mimeType, final boolean requiresHdSupport) {
            mMimeType = mimeType;
            mRequiresHdSupport = requiresHdSupport;
        }

        @Override
        @Nullable
        public Void call() throws PlaybackException {
            // A PlaybackException thrown here reaches the caller through future.get as an
            // ExecutionException.
            new EncodeDecodeSanityEvaluator().testEncodeDecodeVideoFromBufferToBuffer(mMimeType, mRequiresHdSupport);
            // this task only runs methods which return void
            return null;
        }
    }
}
