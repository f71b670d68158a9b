package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Uploads captured manifests with the device's crash reports. Device stand-in: the device crash-report service is
 * not present here, so each payload goes into the error log, which crash reports collect, as its JSON.
 */
public class CrashboardManifestUploader implements ManifestUploader {
    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            DLog.errorf("Captured manifest for consumption %s (%s): %s", payload.getConsumptionId(),
                    payload.getException(), payload.toJSON());
        }
    }
}
