package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for maintaining the current preference for Renderer scheme that should
 * be used and managing the blacklisted schemes. Also updates the profile configuration
 * based on the desired renderer scheme.
 */
@Singleton
public class RendererSchemeController {

    /**
     * Stays null until initialize(), and the public methods use that to detect an uninitialized
     * controller. List order is preference order: earlier schemes win every lookup.
     */
    private ImmutableList<RendererScheme> mOrderedRendererSchemes;
    /**
     * Mirrors the "FAIL" entries persisted in MediaSystemSharedPrefs under each scheme type's
     * name(). Keep this set and the prefs writes in step.
     */
    private Set<RendererSchemeType> mBlackListedRendererSchemes = new HashSet<RendererSchemeType>();
    private MediaSystemSharedPrefs mMediaSystemSharedPrefs;
    private final RendererSchemeResolverConfig mConfig = RendererSchemeResolverConfig.getInstance();

    @Inject
    public RendererSchemeController() {

    }

    /**
     * Initializes the controller
     */
    public void initialize(@Nonnull final ImmutableList<RendererScheme> rendererSchemeList, @Nonnull final MediaSystemSharedPrefs mediaSystemSharedPrefs) {
        // A second call fails with IllegalStateException.
        Preconditions.checkState(mOrderedRendererSchemes == null, "Initialize() should only be called once.");
        mOrderedRendererSchemes = Preconditions.checkNotNull(rendererSchemeList, "rendererSchemeList");
        Preconditions.checkState(rendererSchemeList.size() >= 1, "rendererSchemeList must contain one or more schemes");

        mMediaSystemSharedPrefs = Preconditions.checkNotNull(mediaSystemSharedPrefs, "mediaSystemSharedPrefs");

        //Initialize the black list
        for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
            // Only the exact stored value "FAIL" blacklists a scheme. "PASS", a missing entry or
            // any other value leaves it allowed.
            if ("FAIL".equals(mMediaSystemSharedPrefs.readFromPrefs(rendererScheme.getSchemeType().name()))) {
                DLog.warnf("%s renderer scheme is blacklisted", rendererScheme.getSchemeType());
                mBlackListedRendererSchemes.add(rendererScheme.getSchemeType());
            }
        }
        // Must run after the blacklist is loaded, because the override skips blacklisted schemes.
        checkAndApplyProfileOverride();
    }

    /**
     * Gets a Renderer Scheme that works best for either the suggested {@link RendererSchemeType} OR the suggested {@link DrmScheme} (in that order).
     * If there is no best match, then the first renderer scheme is returned.
     *
     * @param schemeType Suggested {@link RendererSchemeType}
     * @param drmScheme Suggested {@link DrmScheme}
     * @return Recommended {@link RendererScheme} based on either the suggested {@link RendererSchemeType} OR the suggested {@link DrmScheme} (in that order)
     */
    @Nonnull
    public RendererScheme getRendererScheme(@Nullable final RendererSchemeType schemeType, @Nullable final DrmScheme drmScheme) {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot get getRendererScheme() until initialize() completes.");
        // special handling for only one renderer scheme
        if (mOrderedRendererSchemes.size() == 1) {
            return mOrderedRendererSchemes.get(0);
        }

        // If schemeType is null, return the default renderer scheme which is the first allowed scheme
        if (schemeType == null) {
            // If every scheme is blacklisted, this loop finds nothing and control falls through to
            // the matching loops below.
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                if (!mBlackListedRendererSchemes.contains(rendererScheme.getSchemeType())) {
                    return rendererScheme;
                }
            }
        }

        // Match using both renderer scheme and DRM scheme
        for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
            // The blacklist is not consulted here or in the DRM-only loop, so an explicit type or
            // DRM match can return a blacklisted scheme.
            if (rendererScheme.getSchemeType() == schemeType
                    && (drmScheme == null || rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme))) {
                return rendererScheme;
            }
        }
        // Match using just DRM scheme
        if (drmScheme != null) {
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                if (rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme)) {
                    return rendererScheme;
                }
            }
        }

        // Return first scheme in list if no match is found
        DLog.warnf("No renderer scheme match found for rendererScheme: %s drmScheme: %s, using %s",
                schemeType, drmScheme, mOrderedRendererSchemes.get(0).getSchemeType());
        // This fallback can also be a blacklisted scheme.
        return mOrderedRendererSchemes.get(0);
    }

    /**
     * Returns an order list of available renderer schemes
     */
    @Nonnull
    public ImmutableList<RendererScheme> getOrderedRendererSchemes() {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot call getOrderedRendererSchemes() until initialize() completes.");
        return mOrderedRendererSchemes;
    }

    /**
     * Changes the given renderer scheme status (FAIL or PASS)
     *
     * @param mediaException The media exception which triggered this. A null value represents
     *                       a "USER_TOGGLE" action.
     * @param rendererSchemeType The renderer type status which should be toggled (FAIL or PASS)
     * @param toBeFailed Indicate if the RenderScheme needs to be failed or passed
     *                   true - if the given renderer scheme status needs to be set FAIL
     *                   false - if the given renderer scheme status needs to be set PASS
     *
     * @return true If the status of a MEDIACODEC_MEDIADRM or OMXIL scheme is changed (FAIL or PASS).
     *         false otherwise.
     */
    public boolean changeRendererSchemeStatus(@Nullable final MediaException mediaException, @Nonnull final RendererSchemeType rendererSchemeType, final boolean toBeFailed) {
        Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot call changeRendererSchemeStatus() until initialize() completes.");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        // Ignore changing the renderer status for software renderer.
        if (rendererSchemeType == RendererSchemeType.VISUAL_ON) {
            return false;
        }

        // True only when the requested state differs from the current one. Repeating the same
        // request changes nothing and returns false.
        boolean updateSuccessful = toBeFailed != mBlackListedRendererSchemes.contains(rendererSchemeType);
        // If toBeFailed is the same as the current status, don't do anything. Otherwise handle both cases.
        if (updateSuccessful) {
            final String nextStatus = toBeFailed ? "FAIL" : "PASS";
            DLog.warnf("Renderer scheme status changed %s -> %s, trigger: %s",
                    rendererSchemeType,
                    nextStatus,
                    mediaException == null ? "USER_TOGGLE" : mediaException);

            // Persist the new status for this renderer scheme.
            mMediaSystemSharedPrefs.writeToPrefs(rendererSchemeType.name(), nextStatus);

            if (toBeFailed) {
                mBlackListedRendererSchemes.add(rendererSchemeType);
            } else {
                mBlackListedRendererSchemes.remove(rendererSchemeType);
            }

            // Check profile override based on the new updated status.
            checkAndApplyProfileOverride();
        }
        // Other scheme types still get their state updated and persisted, but the method reports
        // false for them.
        return updateSuccessful &&
                (rendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM || rendererSchemeType == RendererSchemeType.OMXIL);
    }

    /**
     * Requires initialize() first. Before that the list is null and iterating it throws
     * NullPointerException.
     */
    public boolean isHardwareAcceleratedSchemeAvailable(final boolean ignoreBlackList) {
        for (RendererScheme rendererScheme : mOrderedRendererSchemes) {
            if (rendererScheme.getSchemeType() == RendererSchemeType.MEDIACODEC_MEDIADRM) {
                if (ignoreBlackList || !mBlackListedRendererSchemes.contains(rendererScheme.getSchemeType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the automatically resolved profile on the basis of most preferred renderer scheme
     * with {@link com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile}
     */
    private void checkAndApplyProfileOverride() {
        // The first non-blacklisted scheme, in list order, with a non-null profile decides the
        // override. If none qualifies, nothing is overridden and a previously applied override
        // stays in place.
        if(mConfig.isAutoSchemeResolutionEnabled()) {
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                final ThirdPartyProfileName autoResolvedProfile = rendererScheme.getAvailabilityStatus().getSupportedProfile();
                // Apply the override if current renderer scheme is not blacklisted and autoResolvedProfile is not null.
                if (!mBlackListedRendererSchemes.contains(rendererScheme.getSchemeType()) && autoResolvedProfile != null) {
                    DLog.logf("Applying automatically resolved profile %s from %s renderer scheme,", autoResolvedProfile, rendererScheme.getSchemeType());
                    ThirdPartyConfigurationProfile.getInstance().overrideDeviceProfile(autoResolvedProfile);
                    return;
                }
            }
        }
    }
}
