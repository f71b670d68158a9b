/*
 * Decides whether the dependency-graph player lifecycle is on and how many tasks it may run at
 * once. In isDAGBasedPlaybackEnabled, a hard-off config value overrides everything, a direct
 * enable value comes next, and the staged rollout weblab is consulted last. The singleton is built
 * only after the experiment manager finishes initializing, and a package-private constructor takes
 * the manager and weblab name directly.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;
import com.amazon.avod.weblabs.PlaybackFeatureWeblab;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Enables or disables the Dependency Acyclic Graph implementation of the Player Lifecycle Manager.
 * </p>
 * The hard-off switch disables the feature entirely. Otherwise it is enabled by its config value, or when the staged rollout weblab is not in control.
 */
public class PlayerLifecycleConfig extends amazon.android.config.ServerConfigBase {

    @Nonnull
    private final ExperimentManager mExperimentManager;
    /**
     * May be null, in which case only the two config values decide.
     */
    private final String mWeblabNameForDAGStagedRollout;

    // primary feature config
    private final amazon.android.config.ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabled;
    private final amazon.android.config.ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabledHardOff;
    private final amazon.android.config.ConfigurationValue<Integer> mDAGMaximumConcurrentTasks;

    /**
     * @return the instance of this config class.
     */
    public static PlayerLifecycleConfig getInstance() {
        // Blocking here before touching the holder means the first call constructs the instance,
        // which reads ExperimentManager, only after initialization completes.
        ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
        return SingletonHolder.INSTANCE;
    }

    private PlayerLifecycleConfig() {
        this(
            ExperimentManager.getInstance(),
            PlaybackWeblabs.getWeblabNameForPlaybackFeature(
                MediaSystem.getInstance().getDeviceIdentity().getDeviceTypeId(), PlaybackFeatureWeblab.DAG_BASED_PLAYBACK)
        );
    }

    PlayerLifecycleConfig(
        @Nonnull final ExperimentManager experimentManager,
        @Nullable final String weblabNameForDAGStagedRollout
    ) {
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");

        mIsDAGBasedPlaybackEnabled = newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled", false);
        mIsDAGBasedPlaybackEnabledHardOff = newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled_hardoff", true);
        mDAGMaximumConcurrentTasks = newIntConfigValue("playback_DAGMaximumConcurrentTasks", 10);
        mWeblabNameForDAGStagedRollout = weblabNameForDAGStagedRollout;
    }

    public int getDAGMaximumConcurrentTasks() {
        return mDAGMaximumConcurrentTasks.getValue();
    }

    public boolean isDAGBasedPlaybackEnabled() {
        // Checked first so it wins: if it reads true, the result is false even when the enable
        // value is true or the weblab is in treatment.
        if (mIsDAGBasedPlaybackEnabledHardOff.getValue()) {
            return false;
        }

        if (mIsDAGBasedPlaybackEnabled.getValue()) {
            return true;
        }

        if (mWeblabNameForDAGStagedRollout == null) {
            return false;
        }

        // Example: hard-off false, enable false and a named weblab that exists and is not control
        // gives true, while a missing experiment or a control weblab gives false.
        final Experiment weblab = mExperimentManager.get(mWeblabNameForDAGStagedRollout);
        return weblab != null && !PlaybackWeblabs.isControl(weblab);
    }

    private static final class SingletonHolder {
        private static final PlayerLifecycleConfig INSTANCE = new PlayerLifecycleConfig();
    }
}
