package com.amazon.avod.experiments;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Representation of an experiment, which is used to govern features under test (controlled by Weblab).
 */
@Deprecated
public interface Experiment {

    /**
     * Retrieves the treatment.
     * @return Weblab Treatment. Never null.
     */
    @Nonnull
    public abstract String getTreatment();

    /**
     * Retrieves the current state.
     * @return Current state of the experiment. Never null.
     */
    @Nonnull
    public abstract Experiment.State getState();

    /**
     * Retrieves the elapsed time since the last Weblab sync.
     * @param timeUnit - of elapsed time.
     * @return time since last Weblab sync.
     */
    public abstract long getTimeSinceSync(TimeUnit timeUnit);

    /**
     * Retrieves the name of this experiment.
     * @return Experiment's name. Never null.
     */
    @Nonnull
    public abstract String getName();

    /**
     * Describes the state of an Experiment.
     */
    public static enum State {
        /**
         * No sync has occurred.
         */
        UNSYNCED,

        /**
         * The experiment is in an active timebox.
         */
        RUNNING,

        /**
         * The experiment is outside of its timebox window.
         */
        EXPIRED,
    }

    /**
     * Mock Experiment.
     */
    public static Experiment TEST_EXPERIMENT = new Experiment() {
        @Override
        @Nonnull
        public String getTreatment() {
            return "C";
        }

        @Override
        @Nonnull
        public Experiment.State getState() {
            return Experiment.State.UNSYNCED;
        }

        @Override
        public long getTimeSinceSync(TimeUnit timeUnit) {
            return 0;
        }

        @Override
        public String toString() {
            return getName();
        }

        @Override
        @Nonnull
        public String getName() {
            return "Mock-Name";
        }
    };
}
