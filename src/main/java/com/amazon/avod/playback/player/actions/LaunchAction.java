/*
 * Carries what launching playback needs: display settings, DRM scheme, renderer scheme type, an
 * optional offline key id, and whether the stream is DASH. The constructor checks the three
 * non-null references and throws NullPointerException naming the parameter, so a built action
 * never holds null for them. Every field is final, so an action cannot change after it is queued.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LaunchAction extends Action {
    @Nonnull private final VideoRenderingSettings mDisplaySettings;
    @Nullable private final String mOfflineKeyId;
    @Nonnull private final DrmScheme mDrmScheme;
    @Nonnull private final RendererSchemeType mRendererSchemeType;
    private final boolean mIsDash;

    public LaunchAction(@Nonnull final VideoRenderingSettings displaySettings, @Nullable final String offlineKeyId, @Nonnull final DrmScheme drmScheme, @Nonnull final RendererSchemeType rendererSchemeType, final boolean isDash) {
        mDisplaySettings = Preconditions.checkNotNull(displaySettings, "displaySettings");
        // Not checked, because null is a legal value here. getOfflineKeyId passes it through
        // unchanged.
        mOfflineKeyId = offlineKeyId;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mIsDash = isDash;
    }

    @Nonnull
    public VideoRenderingSettings getDisplaySettings() {
        return mDisplaySettings;
    }

    @Nullable
    public String getOfflineKeyId() {
        return mOfflineKeyId;
    }

    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Nonnull
    public RendererSchemeType getRendererSchemeType() {
        return mRendererSchemeType;
    }

    public boolean isDash() {
        return mIsDash;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.LaunchPlayback;
    }
}
