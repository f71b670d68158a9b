package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.core.Framework;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Config values related to the Remote Transforms.
 */
public class RemoteTransformsConfig extends ConfigBase {

    private static final String NAMESPACE = "RemoteTransformsConfig";

    /**
     * The stage of the transformations that the service should use.
     * Uses {@code gamma} if not set.
     */
    public enum TransformStage {
        TEST(Optional.of("test")),
        GAMMA(Optional.of("gamma")),
        /**
         * DEFAULT carries no stage name, so a caller can omit the stage entirely. It is what
         * getTransformStageOverride returns outside debug configuration.
         */
        DEFAULT(Optional.<String>absent());

        private final Optional<String> mStageName;

        private TransformStage(@Nonnull final Optional<String> stageName) {
            mStageName = stageName;
        }

        @Nonnull
        public Optional<String> getStageName() {
            return mStageName;
        }
    }

    /**
     * This class is responsible for returning the instance of RemoteTransformsConfig
     */
    private static final class SingletonHolder {

        public static final RemoteTransformsConfig INSTANCE = new RemoteTransformsConfig();
    }

    /**
     * @return Singleton instance of {@link RemoteTransformsConfig}
     */
    public static RemoteTransformsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final ConfigurationValue<TransformStage> mTransformStageOverride;
    private final ConfigurationValue<String> mTransformBucket;
    private final ConfigurationValue<Integer> mTransformTimeout;
    private final ConfigurationValue<Boolean> mTransformTimeoutEnabled;
    private final ConfigurationValue<Boolean> mIsBorgGammaStageEnabled;

    private RemoteTransformsConfig() {
        super(NAMESPACE);
        // The stored default is GAMMA. Outside debug configuration, getTransformStageOverride
        // still returns DEFAULT, not GAMMA.
        mTransformStageOverride
                = newEnumConfigValue("transformStageOverride", TransformStage.GAMMA, TransformStage.class, ConfigType.INTERNAL);
        mTransformBucket
                = newStringConfigValue("transformBucket", "dv-android", ConfigType.INTERNAL);
        mTransformTimeout
                = newIntConfigValue("transformTimeout", 15, ConfigType.INTERNAL);
        mTransformTimeoutEnabled
                = newBooleanConfigValue("transformTimeoutEnabled", true, ConfigType.INTERNAL);
        mIsBorgGammaStageEnabled
                = newBooleanConfigValue("transformGammaStageEnabled", false, ConfigType.INTERNAL);
    }

    /**
     * @return whether the timeout is enabled for transforms response
     */
    public boolean getTransformTimeoutEnabled() {
        // Outside debug configuration this is always false, whatever the stored value or its
        // default of true.
        if (Framework.isDebugConfigurationEnabled()) {
            return mTransformTimeoutEnabled.getValue();
        }
        return false;
    }

    /**
     * @param transformTimeoutEnabled sets whether the timeout is enabled for the transforms response
     */
    public void setTransformTimeoutEnabled(final boolean transformTimeoutEnabled) {
        mTransformTimeoutEnabled.updateValue(transformTimeoutEnabled);
    }

    /**
     * @param isBorgGammaStageEnabled sets whether to use Borg transform in gamma stage
     */
    public void setBorgGammaStageEnabled(final boolean isBorgGammaStageEnabled) {
        mIsBorgGammaStageEnabled.updateValue(isBorgGammaStageEnabled);
    }

    /**
     * @return whether Borg Transform is enabled for gamma stage
     */
    public boolean isBorgGammaStageEnabled() {
        return mIsBorgGammaStageEnabled.getValue();
    }

    /**
     * @param transformTimeoutSeconds sets the transform timeout value (in seconds)
     */
    public void setTransformTimeoutSeconds(final int transformTimeoutSeconds) {
        mTransformTimeout.updateValue(transformTimeoutSeconds);
    }

    /**
     * @return the transform response timeout value in seconds
     */
    public int getTransformTimeoutSeconds() {
        // This is not gated on debug configuration; the stored value is returned in every
        // configuration.
        return mTransformTimeout.getValue();
    }

    /**
     * @return the default value for the transform response timeout value in seconds
     */
    public int getTransformTimeoutSecondsDefault() {
        return mTransformTimeout.getDefaultValue();
    }

    /**
     * @return the current transform stage to use, this will be {@link TransformStage#DEFAULT}
     * unless debug mode is enabled.
     */
    @Nonnull
    public TransformStage getTransformStageOverride() {

        if (Framework.isDebugConfigurationEnabled()) {
            return mTransformStageOverride.getValue();
        }
        return TransformStage.DEFAULT;
    }

    /**
     * @return the current experimental level to use
     */
    @Nonnull
    public String getTransformBucket() {
        if (Framework.isDebugConfigurationEnabled()) {
            return mTransformBucket.getValue();
        }
        // Outside debug configuration the stored bucket is ignored and the default "dv-android" is
        // returned.
        return mTransformBucket.getDefaultValue();
    }

    /**
     * @return the current configuration to use for the transformTimeout.
     */
    @Nonnull
    public Integer getTransformTimeout() {
        // Returns the same value as getTransformTimeoutSeconds, boxed as an Integer.
        return mTransformTimeout.getValue();
    }

    /**
     * @return the default value configuration for the transformBucket.
     */
    @Nonnull
    public String getTransformBucketDefaultValue() {
        return mTransformBucket.getDefaultValue();
    }

    /**
     * @return the default value configuration for the transformStageOverride.
     */
    @Nonnull
    public RemoteTransformsConfig.TransformStage getTransformStageDefaultValue() {
        return mTransformStageOverride.getDefaultValue();
    }

    /**
     * @param stageOverride Sets the transform stage to use.
     */
    public void setTransformStageOverride(@Nonnull final TransformStage stageOverride) {
        // A null stage is rejected with a NullPointerException before anything is stored.
        Preconditions.checkNotNull(stageOverride, "stageOverride");
        mTransformStageOverride.updateValue(stageOverride);
    }

    /**
     * @param bucket Sets the transform experiment level to use.
     */
    public void setTransformBucket(@Nonnull final String bucket) {
        // A null bucket is rejected with a NullPointerException before anything is stored.
        Preconditions.checkNotNull(bucket, "bucket");
        mTransformBucket.updateValue(bucket);
    }
}
