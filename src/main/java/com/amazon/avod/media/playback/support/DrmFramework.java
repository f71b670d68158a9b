package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A device's DRM client as a renderer scheme uses it: licence challenges and responses, the rights
 * licences hold, and their removal.
 */
public interface DrmFramework {
    void initialize();

    @Nonnull
    List<DrmScheme> getSupportedDrmSchemes();

    /**
     * @return whether a challenge generated once may be sent again for other titles
     */
    boolean supportsChallengeReplay();

    @Nonnull
    byte[] generateLicenseChallenge(@Nonnull String initData, @Nonnull DrmScheme drmScheme, boolean immediatePlayback)
            throws DrmLicensingException;

    /**
     * @return the key set id of a stored (offline) licence
     */
    @Nonnull
    String processLicenseResponse(@Nonnull String licenseResponse, @Nonnull DrmScheme drmScheme, boolean immediatePlayback)
            throws DrmLicensingException;

    /**
     * @return the licence's rights, or null when no licence is stored
     */
    @Nullable
    Map<String, Object> getRights(@Nonnull String protectionHeader, @Nullable String keySetIdAsBase64,
            @Nonnull DrmScheme drmScheme, boolean immediatePlayback) throws DrmLicensingException;

    void removeRights(@Nonnull String protectionHeader, @Nullable String keySetIdAsBase64, @Nonnull DrmScheme drmScheme)
            throws DrmLicensingException;

    void removeAllRights(@Nonnull Set<String> offlineKeyIdSet) throws DrmLicensingException;

    /**
     * Closes the framework's session of the playback that is running, if any.
     *
     * @return false if DRM client calls are disabled and nothing was shut down
     */
    boolean shutdownSession();

    /**
     * Stops calls into the DRM client (while another player holds it) until enabled again.
     */
    void disableDrmClientCalls();

    void enableDrmClientCalls();

    boolean areDrmClientCallsEnabled();

    @Nonnull
    DrmScheme getCurrentDrmScheme();

    @Nonnull
    DrmSecurityLevel getDrmSecurityLevel();
}
