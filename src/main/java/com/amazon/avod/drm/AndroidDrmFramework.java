/*
 * Implements the DRM framework with no licence engine behind it: it reports PlayReady as its
 * scheme, holds no rights, and fails every request to make a licence challenge or take in a
 * licence response. A volatile enable flag, switched by disableDrmClientCalls and
 * enableDrmClientCalls, gates the licence operations through checkUsable. Subclasses can override
 * checkUsable to add their own conditions before deferring to it. Once the gate passes, rights
 * queries return null and removals do nothing.
 */
package com.amazon.avod.drm;

import android.content.Context;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.drm.DrmSecurityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the device's own PlayReady agent, which the OMXIL renderer decrypts through. This
 * host has no such agent: it holds no licences, and making a licence challenge or taking in a
 * licence response fails, so only clear content plays.
 */
public class AndroidDrmFramework implements DrmFramework {
    /**
     * Starts enabled; volatile so a change made on one thread is seen by licence calls on another
     * without locking.
     */
    private volatile boolean mDrmClientCallsEnabled = true;

    /**
     * The arguments are only null-checked, not kept, so a null still fails at construction while
     * nothing later depends on them.
     */
    public AndroidDrmFramework(@Nonnull final Context context, @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final ExecutorService executorService) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        Preconditions.checkNotNull(executorService, "executorService");
    }

    /** For stand-ins of other DRM engines that hold no licences either. */
    protected AndroidDrmFramework() {
    }

    @Override
    public void initialize() {
        DLog.logf("DRM agent stand-in: no PlayReady agent on this device, protected content will not play");
    }

    @Nonnull
    @Override
    public List<DrmScheme> getSupportedDrmSchemes() {
        return ImmutableList.of(DrmScheme.PLAYREADY);
    }

    @Override
    public boolean supportsChallengeReplay() {
        // False because no challenge is ever produced here, so there is none to replay.
        return false;
    }

    @Nonnull
    @Override
    public byte[] generateLicenseChallenge(@Nonnull final String initData, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        // The gate comes first, so with client calls disabled a caller gets the busy error rather
        // than the challenge failure; the response path below keeps the same order.
        checkUsable();
        throw new DrmLicensingException(LicenseError.GENERATE_CHALLENGE_FAILURE, "No DRM engine on this host");
    }

    @Nonnull
    @Override
    public String processLicenseResponse(@Nonnull final String licenseResponse, @Nonnull final DrmScheme drmScheme,
            final boolean immediatePlayback) throws DrmLicensingException {
        checkUsable();
        throw new DrmLicensingException(LicenseError.PROCESS_RESPONSE_FAILURE, "No DRM engine on this host");
    }

    /**
     * @return null: the device holds no licences
     */
    @Nullable
    @Override
    public Map<String, Object> getRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme, final boolean immediatePlayback) throws DrmLicensingException {
        checkUsable();
        return null;
    }

    @Override
    public void removeRights(@Nonnull final String protectionHeader, @Nullable final String keySetIdAsBase64,
            @Nonnull final DrmScheme drmScheme) throws DrmLicensingException {
        // Removal only checks the gate; with no stored rights there is nothing to delete, so an
        // enabled framework returns quietly, and removeAllRights behaves the same way for any key
        // set.
        checkUsable();
    }

    @Override
    public void removeAllRights(@Nonnull final Set<String> offlineKeyIdSet) throws DrmLicensingException {
        checkUsable();
    }

    /**
     * There is no session to close.
     */
    @Override
    public boolean shutdownSession() {
        return mDrmClientCallsEnabled;
    }

    @Override
    public void disableDrmClientCalls() {
        mDrmClientCallsEnabled = false;
    }

    @Override
    public void enableDrmClientCalls() {
        mDrmClientCallsEnabled = true;
    }

    @Override
    public boolean areDrmClientCallsEnabled() {
        return mDrmClientCallsEnabled;
    }

    @Nonnull
    @Override
    public DrmScheme getCurrentDrmScheme() {
        return DrmScheme.PLAYREADY;
    }

    @Nonnull
    @Override
    public DrmSecurityLevel getDrmSecurityLevel() {
        return DrmSecurityLevel.UNKNOWN;
    }

    /**
     * Protected so subclasses can add preconditions in front of this one. Here, after
     * disableDrmClientCalls, every challenge, response, rights query and removal in this class
     * throws AIV_DRM_FRAMEWORK_BUSY until enableDrmClientCalls is called.
     */
    protected void checkUsable() throws DrmLicensingException {
        if (!mDrmClientCallsEnabled) {
            throw new DrmLicensingException(LicenseError.AIV_DRM_FRAMEWORK_BUSY, "DRM client calls are disabled");
        }
    }
}
