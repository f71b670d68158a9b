package com.amazon.avod.drm.autorecovery;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.util.DLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Watches the DRM failures of a DRM framework. A failure telling that the DRM system needs a
 * reset resets it: every registered {@link ResetObserver} is told to drop its DRM state. The
 * failure itself is handed back to the caller to throw.
 */
public class DrmAutoRecoveryManager {
    private final DrmFramework mDrmFramework;
    private final EventReporterFactory mEventReporterFactory;
    private final List<ResetObserver> mResetObservers = new CopyOnWriteArrayList<>();

    public DrmAutoRecoveryManager(@Nonnull final DrmFramework drmFramework,
            @Nonnull final EventReporterFactory eventReporterFactory) {
        mDrmFramework = checkNotNull(drmFramework, "drmFramework");
        mEventReporterFactory = checkNotNull(eventReporterFactory, "eventReporterFactory");
    }

    public void addResetObserver(@Nonnull final ResetObserver observer) {
        mResetObservers.add(checkNotNull(observer, "observer"));
    }

    /**
     * @return the exception to throw: the one given
     */
    @Nonnull
    public DrmLicensingException handleLicensingException(@Nonnull final DrmLicensingException exception) {
        resetIfNeeded(exception);
        return exception;
    }

    /**
     * @return the exception to report: the one given
     */
    @Nonnull
    public MediaException handleMediaException(@Nonnull final MediaException exception) {
        resetIfNeeded(exception);
        return exception;
    }

    private void resetIfNeeded(@Nonnull final MediaException exception) {
        if (exception.getErrorCode() == null
                || exception.getErrorCode().getExternalCode() != DrmErrorCode.DRM_SYSTEM_NEEDS_RESET) {
            return;
        }
        DLog.warnf("%s DRM system needs a reset after %s; resetting", mDrmFramework.getCurrentDrmScheme(), exception);
        for (final ResetObserver observer : mResetObservers) {
            observer.notifyReset();
        }
    }
}
