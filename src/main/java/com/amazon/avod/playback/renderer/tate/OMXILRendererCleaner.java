/*
 * Turns three events into a request to invalidate shared OMX IL renderer state: the primary
 * account signing out, a marketplace change, and a DRM reset reported through ResetObserver. Each
 * one only sets the static flag in OMXILRenderer, which the next renderer initialize consumes. The
 * identity listener is added in initialize, so account and marketplace changes before that call
 * are not seen.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Invalidates the OMXILRenderer singleton state on account, marketplace and DRM reset changes.
 */
@Singleton
public class OMXILRendererCleaner implements MediaComponent, ResetObserver {
    private final AndroidIdentity mIdentity;

    /**
     * We need to reset our state on an account change.
     */
    final IdentityChangeListener mAccountChangeListener = new IdentityChangeListener() {
        // Several events before the next renderer initialize collapse into one invalidation, since
        // they all set the same flag.
        @Override
        public void onUserInvalidated(@Nonnull final String userDirectedId)
        {
            DLog.logf("Primary account signed out; invalidating OMXILRenderer singleton state.");
            OMXILRenderer.invalidateOMXILState();
        }

        @Override
        public void onAvMarketplaceUpdated(
                @Nonnull final Optional<String> previousMarketplace,
                @Nonnull final HouseholdInfo householdInfo)
        {
            DLog.logf("Marketplace change; invalidating OMXILRenderer singleton state.");
            OMXILRenderer.invalidateOMXILState();
        }
    };

    /**
     * Dagger will use this version on device
     */
    @Inject
    public OMXILRendererCleaner() {
        // Takes the identity from the shared dependencies singleton; the package-private
        // constructor lets a caller supply a different identity.
        this(MediaSystemSharedDependencies.getInstance().getIdentity());
    }

    /**
     * Constructor taking an explicit identity
     */
    OMXILRendererCleaner(final AndroidIdentity identity) {
        mIdentity = identity;
    }

    @Override
    public void initialize() {
        mIdentity.getIdentityChangeBroadcaster().addListener(mAccountChangeListener);
    }

    @Override
    public void notifyReset() {
        DLog.logf("Drm reset detected; invalidating OMXILRenderer singleton state.");
        OMXILRenderer.invalidateOMXILState();
    }
}
