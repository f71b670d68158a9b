/*
 * Reports whether one fixed experiment is in treatment T1, asking an ExperimentManager that
 * defaults to the shared instance. Each isEnabled call repeats the lookup.
 */
package com.amazon.avod.playback.weblabs;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Weblab for platform metrics.
 */
public class PlatformMetricsWeblab {
    private final ExperimentManager mExperimentManager;

    public PlatformMetricsWeblab() {
        this(ExperimentManager.getInstance());
    }

    PlatformMetricsWeblab(@Nonnull final ExperimentManager experimentManager) {
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");
    }

    /**
     * @return true if the experiment's treatment is T1
     */
    public boolean isEnabled() {
        final Experiment experiment = mExperimentManager.get("AIVPLAYERS_4727_50299");
        // A missing experiment fails here with a NullPointerException naming "experiment", not a
        // false result.
        Preconditions.checkNotNull(experiment, "experiment");
        // Only the exact string "T1" enables; any other treatment returns false.
        return experiment.getTreatment().equals("T1");
    }
}
