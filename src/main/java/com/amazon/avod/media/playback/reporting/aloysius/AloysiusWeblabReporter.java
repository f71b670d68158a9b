/*
 * Turns experiment assignments into media events on a shared queue, so they are reported alongside
 * other playback events. Each produce call drains the experiments that changed and were not yet
 * reported, adds the currently running ones, and enqueues one WeblabMediaEvent per experiment with
 * its name and treatment. A flag set after the first pass lets the reporter stop after one batch
 * when it is configured to send once per session. initialize and terminate do nothing, so produce
 * is the only method with effects.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MediaEventProducer to report Weblab activations for Experiments to Aloysius
 */
public class AloysiusWeblabReporter implements MediaEventProducer {

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    @Nonnull
    private final ExperimentManager mExperimentManager;

    /**
     * When true, produce emits only on its first call; the public constructor reads this from
     * AloysiusConfig.
     */
    private final boolean mSendEventOncePerSession;

    /**
     * Set after the first produce pass and never cleared, so in once-per-session mode the reporter
     * stays silent for the rest of its lifetime.
     */
    private boolean mWeblabEventSent;

    public AloysiusWeblabReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final ExperimentManager experimentManager) {
        this(mediaEventQueue, experimentManager, AloysiusConfig.getInstance().sendWeblabEventOncePerSession());
    }

    /**
     * Lets tests choose the once-per-session mode directly instead of reading the config
     * singleton.
     */
    @VisibleForTesting
    AloysiusWeblabReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final ExperimentManager experimentManager,
                           final boolean sendEventOncePerSession) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");
        mSendEventOncePerSession = sendEventOncePerSession;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    @Override
    public void produce() {
        // Skips only when the event was already sent and once-per-session mode is on. Example:
        // with the mode on, the first call sends and sets the flag; the second call sees both
        // conditions true and does nothing.
        if (!mWeblabEventSent || !mSendEventOncePerSession) {
            // Draining hands out changed experiments once; the running set is then appended to the
            // same list, so an experiment that both changed and is running can produce two events.
            List<Experiment> experiments = mExperimentManager.drainListOfChangedUnreportedExperiments();
            final ImmutableSet<Experiment> runningExperiments = mExperimentManager.getRunningExperiments();
            // The running set may be absent, and only a non-null set is merged.
            if (runningExperiments != null) {
                experiments.addAll(runningExperiments);
            }
            for (Experiment exp : experiments) {
                MediaEvent event = createMediaEvent(exp.getName(), exp.getTreatment());
                mMediaEventQueue.add(event);
            }
            // Set even when no experiments were found, so in once-per-session mode an empty first
            // pass still ends reporting.
            mWeblabEventSent = true;
        }
    }

    @VisibleForTesting
    MediaEvent createMediaEvent(@Nonnull final String name, @Nonnull final String treatment) {
        // Rejects a null name or treatment before building, although the event itself would map
        // nulls to empty strings.
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(treatment, "treatment");

        return new WeblabMediaEvent.Builder().name(name).treatment(treatment).build();
    }

    /**
     * Used to communicate local state changes, at the time of occurrence, to Aloysius.
     */
    static class WeblabMediaEvent implements MediaEvent {

        @Nullable
        private final String mName;

        @Nullable
        private final String mTreatment;

        /**
         * Copies the builder's values at build time, so later builder changes do not affect this
         * event.
         */
        private WeblabMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mName = builder.mName;
            mTreatment = builder.mTreatment;
        }

        @Nonnull
        public String getName() {
            // A null name becomes an empty string, so callers always get a non-null value.
            return mName == null ? "" : mName;
        }

        @Nonnull
        public String getTreatment() {
            return mTreatment == null ? "" : mTreatment;
        }

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            return MediaEventType.Weblab;
        }

        /**
         * Mutable builder whose public fields are not validated, so build accepts nulls.
         */
        static class Builder {
            public String mName;
            public String mTreatment;

            public Builder name(String name) {
                this.mName = name;
                return this;
            }

            public Builder treatment(String treatment) {
                this.mTreatment = treatment;
                return this;
            }

            MediaEvent build() {
                return new WeblabMediaEvent(this);
            }
        }
    }
}
