package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the manifests a session downloads and uploads them for diagnosis when something goes
 * wrong with them.
 */
public interface ManifestCapturerInterface {
    void capture(long msSinceEpoch, @Nonnull ByteBuffer manifest, @Nullable String consumptionId, String deviceId,
            @Nonnull String url, boolean isDAI);

    void captureParsedData(boolean isMultiPeriod);

    void uploadFromException(@Nonnull Exception exceptionTriggeringUpload);

    void uploadFromContinuousTimeout();

    void shutdown();
}
