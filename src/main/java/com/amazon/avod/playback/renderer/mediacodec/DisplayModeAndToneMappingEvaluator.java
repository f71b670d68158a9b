package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Display;

import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Reads what the device's display and decoders can show: the HDR types the display takes and
 * whether the display and the HEVC decoder reach UHD (3840x2160).
 */
final class DisplayModeAndToneMappingEvaluator {
    private static final int UHD_WIDTH = 3840;
    private static final int UHD_HEIGHT = 2160;

    private DisplayModeAndToneMappingEvaluator() {
    }

    /**
     * @return the HDR types (Display.HdrCapabilities.HDR_TYPE_*) of the default display; empty without any
     */
    @Nonnull
    static ImmutableList<Integer> getSupportedHdrFormats(@Nonnull final Context context) {
        final Display display = getDefaultDisplay(context);
        if (display == null || display.getHdrCapabilities() == null) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<Integer> hdrTypes = ImmutableList.builder();
        for (final int hdrType : display.getHdrCapabilities().getSupportedHdrTypes()) {
            hdrTypes.add(hdrType);
        }
        return hdrTypes.build();
    }

    /**
     * @return whether a mode of the default display is at least UHD, in either orientation
     */
    static boolean isDisplayUhdCapable(@Nonnull final Context context) {
        final Display display = getDefaultDisplay(context);
        if (display == null) {
            return false;
        }
        for (final Display.Mode mode : display.getSupportedModes()) {
            final int width = Math.max(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            final int height = Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            if (width >= UHD_WIDTH && height >= UHD_HEIGHT) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the device's HEVC decoder decodes UHD pictures
     */
    static boolean isDecoderUhdCapable() {
        final MediaCodecInfo codecInfo = MediaCodecEnumerator.getInstance().getSupportedCodec(MediaFormat.MIMETYPE_VIDEO_HEVC);
        if (codecInfo == null) {
            return false;
        }
        final MediaCodecInfo.VideoCapabilities videoCapabilities =
                codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).getVideoCapabilities();
        return videoCapabilities != null && videoCapabilities.isSizeSupported(UHD_WIDTH, UHD_HEIGHT);
    }

    private static Display getDefaultDisplay(@Nonnull final Context context) {
        final DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }
}
