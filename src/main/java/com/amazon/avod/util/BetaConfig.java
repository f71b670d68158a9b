package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether this install takes part in a beta: the server marks beta and internal beta installs,
 * and playing one of the configured internal beta titles makes the install an internal beta one
 * while that title plays.
 */
public final class BetaConfig extends ConfigBase {
    private final ConfigurationValue<Boolean> mIsBeta;
    private final ConfigurationValue<Boolean> mIsInternalBeta;
    private final ConfigurationValue<Set<String>> mInternalBetaTitleIds;
    private volatile boolean mIsPlayingInternalBetaTitle;

    private static final class SingletonHolder {
        private static final BetaConfig INSTANCE = new BetaConfig();
    }

    @Nonnull
    public static BetaConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private BetaConfig() {
        super("BetaConfig");
        mIsBeta = newBooleanConfigValue("isBeta", false, ConfigType.SERVER);
        mIsInternalBeta = newBooleanConfigValue("isInternalBeta", false, ConfigType.SERVER);
        mInternalBetaTitleIds = newStringSetConfigValue("internalBetaTitleIds", "", ",", ConfigType.SERVER);
    }

    /**
     * Any beta, internal ones included.
     */
    public boolean isBeta() {
        return mIsBeta.getValue() || isInternalBeta();
    }

    public boolean isInternalBeta() {
        return mIsInternalBeta.getValue() || mIsPlayingInternalBetaTitle;
    }

    /**
     * Called when a title starts to play.
     */
    public void updateBetaStatusBasedOnCurrentlyPlayingVCID(@Nullable final String titleId) {
        mIsPlayingInternalBetaTitle = titleId != null && mInternalBetaTitleIds.getValue().contains(titleId);
    }
}
