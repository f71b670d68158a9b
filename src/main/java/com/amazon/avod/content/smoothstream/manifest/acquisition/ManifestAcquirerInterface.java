/*
 * Contract for getting a content session's manifest through the session's URL selector, with
 * shutdown to end the acquirer; ManifestAcquirerFactory picks which implementation a session gets.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.drm.DrmScheme;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gets the manifest of a content session.
 */
public interface ManifestAcquirerInterface {
    /**
     * Returns the manifest for the given content and session type or throws ContentException when
     * it cannot get one. consumptionId may be null, and every other reference argument must be
     * set.
     */
    Manifest getManifestFromUrl(@Nonnull ContentUrlSelector contentUrlSelector,
                                @Nonnull String encodeId,
                                @Nonnull File storagePath,
                                @Nonnull PlayableContent playableContent,
                                @Nonnull ContentSessionType sessionType,
                                boolean allowRetry,
                                @Nonnull DrmScheme drmScheme,
                                @Nonnull LifecycleProfiler lifecycleProfiler,
                                @Nullable String consumptionId,
                                @Nonnull ContentType contentType) throws ContentException;

    void shutdown();
}
