package com.amazon.avod.experiments;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.experiments.Experiment.State;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;

/**
 * An abstraction of the Weblab system which allows lookups of cached weblabs.
 */
@Deprecated
public class ExperimentManager extends ReentrantInitializer {
    private static final boolean ENABLE_PROFILING = true;
    private static final boolean EXPERIMENT_CHANGED = true;
    static final String EXPERIMENT_PREF_NAMESPACE = "Experiments";
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private final ExperimentConfig mConfig;

    private Context mContext;
    private Supplier<ImmutableMap<String, String>> mExperimentsForInit;
    private ImmutableMap<String, String> mExperimentsToTrack;
    private SharedPreferences mPersistence;
    private ConcurrentMap<String, Experiment> mExperiments;
    private Weblabs mWeblabs;
    @Nonnull
    private final List<Experiment> mChangedUnreportedExperiments;
    private ExperimentConfig.HealthCheckConfig mHealthCheck;
    private boolean mEnableProfiling;

    /**
     * Gets the singleton instance.
     * @return the singleton instance
     */
    public static ExperimentManager getInstance() {
        return Holder.sInstance;
    }

    /**
     * Destroys all state and resets this ExperimentManager to its default state.
     *
     * Only to be used when you absolutely know what you are doing.
     */
    public static void resetInstance() {
        Holder.sInstance = new ExperimentManager();
    }

    ExperimentManager(
            @Nonnull final ExperimentConfig config,
            @Nullable final Weblabs weblabs,
            @Nonnull final List<Experiment> changedUnreportedExperiments,
            boolean enableProfiling) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mWeblabs = weblabs;
        mEnableProfiling = enableProfiling;
        mChangedUnreportedExperiments = Preconditions.checkNotNull(changedUnreportedExperiments, "changedUnreportedExperiments");
    }

    private ExperimentManager() {
        this(new ExperimentConfig(),
             null,
             Lists.<Experiment>newArrayList(),
             ENABLE_PROFILING);
    }

    /**
     * Sets the dependencies for this {@link ExperimentManager}. Dependencies must be set before
     * {@link ExperimentManager#initialize} is called, or else the initialization will time out.
     *
     * @param context The {@link Context} to read and write {@link SharedPreferences}.
     * @param experiments Experiments to manage.
     *
     * @throws IllegalStateException
     *             If dependencies have already been set.
     * @throws IllegalArgumentException
     *             If any of the dependencies are {@code null}
     */
    public void setInitializationDependencies(
            @Nonnull final Context context,
            @Nonnull final Supplier<ImmutableMap<String, String>> experiments) {
        mDependenciesLatch.start(30, TimeUnit.SECONDS);

        mContext = Preconditions.checkNotNull(context, "context");
        mExperimentsForInit = Preconditions.checkNotNull(experiments, "experiments");

        mDependenciesLatch.complete();
    }

    @Override
    protected void initialize() {
        mInitLatch.start(120, TimeUnit.SECONDS);

        mPersistence = mContext.getSharedPreferences(EXPERIMENT_PREF_NAMESPACE, Context.MODE_PRIVATE);

        // Update the experiments we want to sync.
        mHealthCheck = mConfig.getHealthCheckConfig();
        if (mHealthCheck != null) {
            DLog.logf("ExperimentManager: health check enabled with %s", mHealthCheck);

            mExperimentsToTrack = ImmutableMap.<String, String>builder()
                                              .putAll(mExperimentsForInit.get())
                                              .put(mHealthCheck.getExperimentName(), "C")
                                              .build();
        } else {
            DLog.logf("ExperimentManager: health check disabled");
            mExperimentsToTrack = mExperimentsForInit.get();
        }

        // Create the weblab container.
        mExperiments = new MapMaker().initialCapacity(mExperimentsToTrack.size()).makeMap();
        if (mWeblabs == null) {
            mWeblabs = new Weblabs();
        }

        // Populate the experiment container from persistence.
        loadAll(mExperimentsToTrack);

        // Clean up unused weblabs.
        ProfiledThread.startFor(this::cleanup, "ExperimentManager:Initialize:cleanup");

        mInitLatch.complete();
    }

    public boolean isInitialized() {
        return mInitLatch.isInitialized();
    }

    /**
     * Retrieves the current experimental state for the given name.
     * @param name - Name of the experiment we are looking up.
     * @throws IllegalStateException - if this method is called before {@link ExperimentManager#initialize} completes
     * @return experiment or null.
     */
    @Nullable
    public Experiment get(final String name) {
        mInitLatch.checkInitialized();

        Preconditions.checkNotNull(name, "experiment name");
        return mExperiments.get(name);
    }

    /**
     * Allows internal health checks to ride along on a running weblab.
     */
    @Nullable
    public Experiment getHealthCheck(@Nullable final String hitType, @Nullable final String pageType) {
        if (!mInitLatch.isInitialized()) {
            // Calling this method too early makes accurate weblab management folly. Perhaps raise an error.
            Preconditions2.failWeakly("health check retrieval called too early");
            return null;
        } else if (mHealthCheck == null) {
            return null;
        } else if (mHealthCheck.getHitTypes().contains(hitType) && mHealthCheck.getPageTypes().contains(pageType)) {
            return get(mHealthCheck.getExperimentName());
        }

        return null;
    }

    /**
     * Blocks the current thread until the initialization is complete.
     */
    public void waitOnInitializationUninterruptibly()  {
        mInitLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Syncs up to date experiment data from the server.
     * @return the experiments whose treatment changed.
     * @throws DataLoadException - if the network or weblab service are offline.
     */
    public synchronized ImmutableSet<Experiment> sync() throws DataLoadException {
        mInitLatch.checkInitialized();

        if (mExperiments.isEmpty()) {
            // no weblabs in memory.
            return ImmutableSet.<Experiment>of();
        }

        final ImmutableMap<String, Experiment> oldExperiments = ImmutableMap.copyOf(mExperiments);

        // Sync all UNSYNCED and RUNNING weblabs.
        saveAll(mWeblabs.syncWeblabs(getExperimentsInState(State.UNSYNCED, State.RUNNING)));
        // Sync all UNSYNCED and EXPIRED weblabs with bulk clamp call.
        saveAll(mWeblabs.syncClamps(getExperimentsInState(State.UNSYNCED, State.EXPIRED)));

        // Persist the weblabs that are still unsynced.
        ImmutableSet.Builder<Experiment> builder = ImmutableSet.builder();
        for (String experiment : getExperimentsInState(State.UNSYNCED)) {
            builder.add(mExperiments.get(experiment));
        }

        saveAll(builder.build());

        ImmutableSet.Builder<Experiment> changedLabs = ImmutableSet.builder();
        for (Map.Entry<String, Experiment> entry : oldExperiments.entrySet()) {
            final String name = entry.getKey();
            final Experiment old = entry.getValue();
            final Experiment latest = get(name);
            if (!Objects.equal(old.getTreatment(), latest.getTreatment())) {
                changedLabs.add(latest);
                mChangedUnreportedExperiments.add(latest);
                if (mEnableProfiling) {
                    Profiler.reportCounterMetric(new ExperimentChangeCounter(name, EXPERIMENT_CHANGED));
                    Profiler.reportCounterMetric(new ExperimentTreatmentChangeCounter(name, old.getTreatment(), latest.getTreatment()));
                }
            } else {
                if (mEnableProfiling) {
                    Profiler.reportCounterMetric(new ExperimentChangeCounter(name, false));
                }
            }
        }

        return changedLabs.build();
    }

    /**
     * Lists of experiments that have changed since the last time we drained this list.
     *
     * @return list of experiments with changed state or treatment.
     */
    public synchronized List<Experiment> drainListOfChangedUnreportedExperiments() {
        List<Experiment> result = Lists.newArrayList();
        result.addAll(mChangedUnreportedExperiments);
        mChangedUnreportedExperiments.clear();
        return result;
    }

    /**
     * Retrieves the current experimental state for the given name fetching from server if necessary.
     * @param name - Name of the experiment we are looking up.
     * @throws IllegalStateException - if this method is called before {@link ExperimentManager#initialize} completes
     * @return experiment.
     * @throws DataLoadException - If the network or weblab service are offline.
     */
    public synchronized Experiment ensureSynced(@Nonnull final String name) throws DataLoadException {
        mInitLatch.checkInitialized();

        if (!mPersistence.contains(name)) {
            // do it for them.
            DLog.logf("ExperimentManager: Force syncing new experiment %s", name);
            saveAll(mWeblabs.syncWeblabs(ImmutableSet.of(name)));
        } else {
            DLog.logf("ExperimentManager: Skipping force sync of existing experiment %s", name);
        }

        return get(name);
    }

    /**
     * Pretend all weblabs are newly instantiated.
     */
    public synchronized void clearAll() {
        mInitLatch.checkInitialized();
        DLog.logf("ExperimentManager: resetting all data");

        // Trigger components (e.g. preferences) to refresh their weblab data (e.g. availability).
        for (Experiment experiment : mExperiments.values()) {
            Weblab weblab = (Weblab) experiment;
            weblab.setStale();
        }

        mPersistence.edit().clear().commit();
        loadAll(mExperimentsToTrack);
    }

    /**
     * Get experiments in state RUNNING.
     *
     * @return set of RUNNING experiments
     */
    @Nullable
    public ImmutableSet<Experiment> getRunningExperiments() {
        if (mExperiments == null) {
            return ImmutableSet.of();
        }

        ImmutableSet.Builder<Experiment> builder = ImmutableSet.builder();
        for (String experiment : getExperimentsInState(State.RUNNING)) {
            Experiment weblab = mExperiments.get(experiment);
            if (weblab != null) {
                builder.add(weblab);
            }
        }

        return builder.build();
    }

    /**
     * Get running weblabs for a device.
     *
     * @param deviceTypeId device type ID
     * @return list of RUNNING experiments relevant to the device, sorted by name
     */
    @Nonnull
    public List<Experiment> getDeviceRelevantRunningExperiments(@Nonnull final String deviceTypeId) {
        Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");

        if (mExperiments == null) {
            return Collections.emptyList();
        }

        ImmutableSet<String> runningExperimentsSet = getExperimentsInState(State.RUNNING);
        int numRunningExperiments = runningExperimentsSet.size();
        String[] runningExperiments = new String[numRunningExperiments];
        runningExperimentsSet.toArray(runningExperiments);
        Arrays.sort(runningExperiments);

        LinkedList<Experiment> relevantExperiments = Lists.newLinkedList();
        for (int i = 0; i < numRunningExperiments; i++) {
            String experiment = runningExperiments[i];
            boolean shouldDoQosTagging = PlaybackWeblabs.shouldDoQosTagging(experiment, deviceTypeId);
            if (!shouldDoQosTagging) {
                continue;
            }

            Experiment weblab = mExperiments.get(experiment);
            if (weblab != null) {
                relevantExperiments.addLast(weblab);
            }
        }

        return relevantExperiments;
    }

    /**
     * Retrieves all the experiment names in any of the given states.
     * @param states - One or more states the experiments must be in.
     * @return set of experiment in any of the given states.
     */
    private ImmutableSet<String> getExperimentsInState(State... states) {
        if (states.length == 0) {
            return ImmutableSet.<String>of();
        }

        EnumSet<State> container = EnumSet.of(states[0], states);
        ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
        for (Experiment experiment : mExperiments.values()) {
            if (container.contains(experiment.getState())) {
                builder.add(experiment.getName());
            }
        }

        return builder.build();
    }

    /**
     * Populate the ConcurrentMap with the currently persistent experiments added to the given managed set.
     */
    private void loadAll(@Nonnull final ImmutableMap<String, String> experimentsToTrack) {
        // Load experiments whose names exist in the Set.
        for (Map.Entry<String, String> experiment : experimentsToTrack.entrySet()) {
            final String name = experiment.getKey();
            final String controlTreatment = experiment.getValue();
            Experiment instance = load(mPersistence, name);
            if (instance == null) {
                final ImmutableSet<Weblab> weblab = mWeblabs.syncClamps(ImmutableSet.of(name));
                if (weblab.isEmpty()) {
                    instance = new Weblab(name, State.UNSYNCED, controlTreatment, Optional.absent());
                } else {
                    saveAll(weblab);
                    instance = Iterables.getOnlyElement(weblab);
                }
            }
            mExperiments.put(name, instance);
        }
        DLog.logf("ExperimentManager: Loaded %d experiments: %s", mExperiments.size(), mExperiments);
    }

    private void saveAll(final ImmutableSet<? extends Experiment> experiments) {
        for(Experiment experiment : experiments) {
            if (mPersistence.edit().putString(experiment.getName(), Weblabs.toJson((Weblab)experiment)).commit()) {
                Weblab old = (Weblab)mExperiments.get(experiment.getName());
                if (old == null || !Objects.equal(old.getState(), experiment.getState()) || !Objects.equal(old.getTreatment(), experiment.getTreatment())) {
                    // Update the running experiments collection.
                    mExperiments.put(experiment.getName(), experiment);

                    if (old != null) {
                        // Trigger components (e.g. preferences) to refresh their weblab data (e.g. availability).
                        old.setStale();
                    }
                }
            } else {
                DLog.warnf("ExperimentManager: Failed to save experiment: %s", experiment);
            }
        }
    }

    /**
     * Retrieves a persistent experiment from the SharedPreferences.
     * If the stored value cannot be parsed, it is removed and null is returned.
     * @param preferences - container.
     * @param name - experiment name.
     * @return The experiment or null.
     */
    @Nullable
    static Experiment load(SharedPreferences preferences, String name) {
        final String json = preferences.getString(name, null);
        if (json == null) {
            return null;
        }

        try {
            return Weblabs.fromJson(name, json);
        } catch (JSONException e) {
            // This should not occur, but if it does, start from scratch.
            DLog.exceptionf(e, "ExperimentManager: Failed to load experiment %s. Reverting to UNSYNCED until next sync.", json);
            preferences.edit().remove(name).apply();
            return null;
        }
    }

    /**
     * Persists an experiment to the SharedPreferences.
     * @param preferences - container.
     * @param experiment - experiment.
     * @return True if successful.
     */
    static boolean save(SharedPreferences preferences, Weblab experiment) {
        final String key = experiment.getName();
        final String value = Weblabs.toJson(experiment);
        return preferences.edit().putString(key, value).commit();
    }

    /**
     * Gets the persistence keySet and deletes all of the keys which are not tracked experiments.
     */
    private void cleanup() {
        Set<String> uncleanedData = Sets.difference(mPersistence.getAll().keySet(), mExperiments.keySet());
        SharedPreferences.Editor editor = mPersistence.edit();
        for (String key : uncleanedData) {
            editor.remove(key);
        }
        editor.apply();
        DLog.devf("ExperimentManager: Cleaned up unused experiments %s", uncleanedData);
    }

    /**
     * Eliminate static initialization of the singleton by using an inner class holder which is only initialized when {@link Holder#sInstance} is first used.
     */
    private static final class Holder {
        // Volatile to ensure the instance is properly created before being returned.  This prevents the possibility of partially created instances
        // from being returned.
        static volatile ExperimentManager sInstance = new ExperimentManager();
    }

    private static final class ExperimentTreatmentChangeCounter extends SimpleCounterMetric {
        public ExperimentTreatmentChangeCounter(@Nonnull final String name, @Nonnull final String oldTreatment,
                @Nonnull final String newTreatment) {
            super("WeblabChange-" + name + "-" + oldTreatment + "-to-" + newTreatment, DEFAULT_TYPE_LIST);
        }
    }

    private static final class ExperimentChangeCounter extends SimpleCounterMetric {
        public ExperimentChangeCounter(@Nonnull final String name, boolean changed) {
            super("WeblabChange-" + name, DEFAULT_TYPE_LIST, changed ? 1L : 0L);
        }
    }
}
