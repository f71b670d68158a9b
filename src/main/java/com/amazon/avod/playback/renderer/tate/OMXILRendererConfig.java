package com.amazon.avod.playback.renderer.tate;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import javax.annotation.Nonnull;

/**
 * Settings of the OMX IL renderer.
 */
public class OMXILRendererConfig extends MediaConfigBase {
    @Nonnull
    public static final OMXILRendererConfig INSTANCE = new OMXILRendererConfig();

    private final ConfigurationValue<Boolean> mSendClearContentToSecurePath =
            newBooleanConfigValue("omxil_sendClearContentToSecurePath", false);
    private final ConfigurationValue<Boolean> mSendClearInterstitialsToSecurePath =
            newBooleanConfigValue("omxil_sendClearInterstitialsToSecurePath", false);
    private final ConfigurationValue<Boolean> mIsLongLivedAIVPlayEnabled =
            newBooleanConfigValue("omxil_isLongLivedAIVPlayEnabled", false);

    OMXILRendererConfig() {
    }

    /**
     * @return whether unencrypted content also goes through the secure decoding path.
     */
    public boolean getSendClearContentToSecurePath() {
        return mSendClearContentToSecurePath.getValue();
    }

    /**
     * @return whether unencrypted interstitials (ads) also go through the secure decoding path.
     */
    public boolean shouldSendClearIntersititalsToSecurePath() {
        return mSendClearInterstitialsToSecurePath.getValue();
    }

    /**
     * @return whether the native player is kept alive between playbacks.
     */
    public boolean isLongLivedAIVPlayEnabled() {
        return mIsLongLivedAIVPlayEnabled.getValue();
    }
}
