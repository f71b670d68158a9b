/*
 * Null-object capturer: each ManifestCapturerInterface method has an empty body, so callers can
 * capture and upload without checking whether capture is on, and nothing is kept or sent.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The capturer used where manifests are not captured: every call does nothing.
 */
public class NoOpManifestCapturer implements ManifestCapturerInterface {
    @Override
    public void capture(final long msSinceEpoch, @Nonnull final ByteBuffer manifest, @Nullable final String consumptionId,
            final String deviceId, @Nonnull final String url, final boolean isDAI) {
    }

    @Override
    public void captureParsedData(final boolean isMultiPeriod) {
    }

    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
    }

    @Override
    public void uploadFromContinuousTimeout() {
    }

    @Override
    public void shutdown() {
    }
}
