/*
 * Decides whether Android MediaDrm can be used for a given DRM scheme and reports the outcome as
 * an AvailabilityStatus code. evaluateDrmSanity returns AVAILABLE straight away on Amazon devices
 * and emulators. Otherwise it runs DrmSanityEvaluationTask on a one-thread executor created for
 * this call and waits up to the configured timeout. The task checks the API level, picks the first
 * supported crypto scheme UUID, opens a MediaDrm session to read the max HDCP level and, for
 * Widevine, the security level, then optionally checks the display flags. Each failed check
 * returns its own code; a full pass returns AVAILABLE with the HDCP level.
 */
package com.amazon.avod.media.drm;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;
import android.view.Display;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

/**
 * Checks whether MediaDrm is sane and usable on this device.
 */
public class MediaDrmSanityEvaluator {
    /**
     * Every bit of this mask must be set in the display flags for the display to pass. For
     * example, flags 1 give 1 & 3 = 1 and fail, while flags 3 or 7 give 3 and pass.
     */
    private static final int SECURE_DISPLAY_FLAGS_BITMASK = 3;

    /**
     * Checks whether MediaDrm is sane and usable on this device.
     * <p>
     *     Returns a non-null AvailabilityStatus with AvailabilityCode.AVAILABLE and the hdcpLevel
     *     if the sanity evaluation succeeds
     * </p>
     * @param drmScheme the DrmScheme instance of the scheme whose sanity is being evaluated
     * @param appContext the context used to look up the display
     * @return a non-null AvailabilityStatus
     */
    @Nonnull
    public static AvailabilityStatus evaluateDrmSanity(@Nonnull final DrmScheme drmScheme, @Nonnull final Context appContext) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(appContext, "context");

        final PlaybackConfig playbackConfig = PlaybackConfig.getInstance();
        if (playbackConfig.isAmazonDevice()) {
            DLog.logf("Optimistically skipping Drm sanity evaluation on 1P Amazon platform.");
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        } else if (RendererSchemeResolverConfig.getInstance().isEmulator()) {
            // Skip the sanity evaluation on emulators.
            DLog.logf("Skipping Drm sanity evaluation as the underlying platform is an emulator.");
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        } else {
            // Created per call and shut down in the finally block. shutdown accepts no new work
            // but does not interrupt a running task, so after a timeout the task may keep running
            // and release its MediaDrm on its own.
            final ScheduledExecutorService scheduledExecutorService =
                ScheduledExecutorBuilder.newBuilderFor(MediaDrmSanityEvaluator.class)
                    .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                    .withFixedThreadPoolSize(1)
                    .build();
            final Future<AvailabilityStatus> future =
                    scheduledExecutorService.submit(new DrmSanityEvaluationTask(drmScheme, appContext));
            try {
                // A timeout, an interruption of the waiting thread or an exception escaping the
                // task all map to DRM_SANITY_TIMEOUT, so the code alone does not tell them apart.
                return future.get(MediaDefaultConfiguration.getInstance().getSanityEvaluationTimeoutMillis(),
                        TimeUnit.MILLISECONDS);
            } catch (final TimeoutException | InterruptedException | ExecutionException ex) {
                final AvailabilityStatus availabilityStatus = new AvailabilityStatus(
                        AvailabilityCode.DRM_SANITY_TIMEOUT);
                DLog.warnf("MediaDrm %s sanity check timed out due to: %s", drmScheme, ex);
                return availabilityStatus;
            } finally {
                scheduledExecutorService.shutdown();
            }
        }
    }

    /**
     * Callable Task which runs the sanity check evaluation and returns AvailabilityStatus result.
     */
    private static class DrmSanityEvaluationTask implements Callable<AvailabilityStatus> {
        private final DrmScheme mDrmScheme;
        private final Context mContext;

        private DrmSanityEvaluationTask(@Nonnull final DrmScheme drmScheme,
                                        @Nonnull final Context context) {
            mDrmScheme = drmScheme;
            mContext = context;
        }

        @Override
        @Nonnull
        public AvailabilityStatus call() {
            // Below JELLY_BEAN_MR2 the task stops before touching MediaDrm at all.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return new AvailabilityStatus(AvailabilityCode.UNSUPPORTED_PLATFORM_API_LEVEL);
            }

            // test for crypto scheme availability
            UUID cryptoScheme = null;
            // Candidate UUIDs come from configuration in order. The first one the platform reports
            // as supported is used, and later candidates are never tried, even if that one fails
            // further down.
            for (UUID scheme : MediaDefaultConfiguration.getInstance().getCryptoSchemes(mDrmScheme)) {
                if (MediaDrm.isCryptoSchemeSupported(scheme)) {
                    cryptoScheme = scheme;
                    break;
                }
            }

            if (cryptoScheme == null) {
                DLog.warnf("%s not supported by MediaDrm on this platform!", mDrmScheme);
                // Any scheme other than WIDEVINE is reported with the PlayReady code.
                return (mDrmScheme == DrmScheme.WIDEVINE) ?
                        new AvailabilityStatus(AvailabilityCode.WIDEVINE_DRM_SCHEME_UNSUPPORTED) :
                        new AvailabilityStatus(AvailabilityCode.PLAYREADY_DRM_SCHEME_UNSUPPORTED);
            }

            // Stays Integer.MAX_VALUE when the level is not queried: below API 28, when HDCP
            // evaluation is disabled, or when the session open fails for lack of provisioning. A
            // passing result then carries MAX_VALUE.
            int hdcpLevel = Integer.MAX_VALUE;

            MediaDrm mediaDrm = null;
            byte[] sessionId = null;
            // A DrmLicensingException raised in this block maps to DRM_UNPROVISIONED. Any other
            // exception, including failure to construct MediaDrm for the chosen UUID, maps to
            // DRM_SANITY_FAILURE.
            try {
                mediaDrm = new MediaDrm(cryptoScheme);
                try {
                    sessionId = mediaDrm.openSession();
                    // MediaDrm.getMaxHdcpLevel is only available from API level 28
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && MediaDefaultConfiguration.getInstance().isMediaDrmHdcpLevelEvaluationEnabled()) {
                        hdcpLevel = mediaDrm.getMaxHdcpLevel();
                    }
                } catch (NotProvisionedException e) {
                    // After provisioning is handled, sessionId stays null, so no session is closed
                    // later and no HDCP level is read. Evaluation still continues to the
                    // security-level check.
                    WidevineFieldProvisioner.handleNotProvisionedException(mediaDrm);
                }

                if (mDrmScheme == DrmScheme.WIDEVINE) {
                    // Widevine passes only at LEVEL_1; any other parsed level returns
                    // DRM_INSUFFICIENT_SECURITY_LEVEL.
                    String securityLevel = mediaDrm.getPropertyString("securityLevel");
                    DrmSecurityLevel drmSecurityLevel = DrmSecurityLevel.fromSecurityLevelString(securityLevel);
                    if (drmSecurityLevel != DrmSecurityLevel.LEVEL_1) {
                        DLog.warnf("MediaDrm with %s not supported because security level: %s, is not L1",
                                drmSecurityLevel, mDrmScheme);
                        return new AvailabilityStatus(AvailabilityCode.DRM_INSUFFICIENT_SECURITY_LEVEL);
                    }
                }
            } catch (final DrmLicensingException e) {
                DLog.warnf("MediaDrm with %s not supported because MediaDrm threw exception: %s during provisioning",
                        mDrmScheme, e);
                return new AvailabilityStatus(AvailabilityCode.DRM_UNPROVISIONED);
            } catch (final Exception e) {
                DLog.warnf("MediaDrm with %s not supported because MediaDrm threw exception: %s",
                        mDrmScheme, e);
                return new AvailabilityStatus(AvailabilityCode.DRM_SANITY_FAILURE);
            } finally {
                // Runs on every exit from the block, including the early return above. The session
                // is closed only if it was opened, and MediaDrm is released whenever construction
                // succeeded.
                if (mediaDrm != null) {
                    if (sessionId != null) {
                        mediaDrm.closeSession(sessionId);
                    }
                    mediaDrm.release();
                }
            }

            // Runs only after the MediaDrm checks passed and only when enabled. If no
            // DisplayManager or display is found, this check is skipped and the result stays
            // AVAILABLE.
            if (MediaDefaultConfiguration.getInstance().isDisplaySecurityFlagEvaluationEnabled()) {
                final DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
                final Display display = displayManager != null ? displayManager.getDisplay(0) : null;
                if (display != null) {
                    final int displayFlags = display.getFlags();
                    final String displayName = display.getName();
                    if ((displayFlags & SECURE_DISPLAY_FLAGS_BITMASK) != SECURE_DISPLAY_FLAGS_BITMASK) {
                        DLog.warnf("MediaCodecMediaDrm renderer scheme with %s not supported because of insufficient display security for HD content rendering, displayFlags: %s displayName: %s", mDrmScheme, displayFlags, displayName);
                        return new AvailabilityStatus(AvailabilityCode.DISPLAY_INSUFFICIENT_SECURITY_FLAGS);
                    } else {
                        DLog.logf("Display secure for HD content rendering, displayFlags: %s displayName: %s", displayFlags, displayName);
                    }
                }
            }

            // Reached only when every enabled check passed.
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE, hdcpLevel);
        }
    }
}
