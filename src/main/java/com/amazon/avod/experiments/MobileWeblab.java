package com.amazon.avod.experiments;

import com.amazon.avod.experiments.override.PersistentOverride;
import com.amazon.avod.experiments.override.ServerConfigClampOverride;
import com.amazon.avod.util.Preconditions2;
import com.amazon.weblab.mobile.IMobileWeblab;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

/**
 * A mobile-specific weblab class.
 * <p>
 * This code is not guaranteed to give the correct treatment in the case that the debug override is in use. This override to
 * stop unit and product tests from changing the current app state by firing off a trigger only happens at fetch time.
 */
public class MobileWeblab {
    /**
     * We cache the treatment within an app's life cycle for performance reasons and to prevent any flip-flopping
     * that might occur if the SDK or server-side clamps change.
     * <p>
     * We may need to re-assess this decision in the case of the debug override.
     */
    private static final boolean SHOULD_PERSIST_FOR_APP_LIFE = true;

    private final AtomicReference<TreatmentFetchResult> mFetchResult = new AtomicReference<TreatmentFetchResult>(null);

    private final String mName;
    private final WeblabTreatment mDefaultTreatment;
    private final boolean mShouldPersistForAppLifeCycle;
    private final ServerConfigClampOverride mServerConfigClampOverride;
    private final PersistentOverride mDebugOverride;
    private final MobileWeblabManager mMobileWeblabManager;

    /**
     * Constructor.
     *
     * @param name
     *            The name of this {@link MobileWeblab}.
     * @param treatment
     *            The default {@link WeblabTreatment} for this {@link MobileWeblab} if
     *            the weblab could not be retrieved from the {@link MobileWeblabManager}.
     * @param shouldPersistForAppLifecycle
     *            If {@code true} then, after the first retrieval of the treatment and configuration disabled value, subsequent calls to
     *            {@link #getCurrentTreatment} and {@link #isOverrideEnabledAndInUse()} will return the cached value. If this method is passed {@code false}
     *            then the treatment and configuration-disabled value are retrieved on each call.
     * @param serverConfigClampOverride
     *            A {@link ServerConfigClampOverride} that will override the treatment retrieved from
     *            {@link MobileWeblabManager} with a {@link WeblabTreatment} read from the server config.
     * @param debugOverride
     *            A {@link PersistentOverride} that will override the treatment retrieved from
     *            {@link MobileWeblabManager}.
     * @param mobileWeblabManager
     *            The {@link MobileWeblabManager} that will vend the {@link IMobileWeblab} to retrieve
     *            the {@link WeblabTreatment} for this {@link MobileWeblab}.
     */
    MobileWeblab(@Nonnull final String name,
                        @Nonnull final WeblabTreatment treatment,
                        final boolean shouldPersistForAppLifecycle,
                        @Nonnull final ServerConfigClampOverride serverConfigClampOverride,
                        @Nonnull final PersistentOverride debugOverride,
                        @Nonnull final MobileWeblabManager mobileWeblabManager) {
        mName = Preconditions.checkNotNull(name, "name");
        mDefaultTreatment = Preconditions.checkNotNull(treatment, "defaultTreatment");
        mShouldPersistForAppLifeCycle = shouldPersistForAppLifecycle;
        mServerConfigClampOverride = Preconditions.checkNotNull(serverConfigClampOverride, "serverConfigClampOverride");
        mDebugOverride = Preconditions.checkNotNull(debugOverride, "debugOverride");
        mMobileWeblabManager = Preconditions.checkNotNull(mobileWeblabManager, "mobileWeblabManager");
    }

    /**
     * Construct a {@link MobileWeblab} object.
     *
     * @param name
     *            The name of this {@link MobileWeblab}.
     */
    public MobileWeblab(@Nonnull final String name) {
        this(name, WeblabTreatment.C, SHOULD_PERSIST_FOR_APP_LIFE);
    }

    /**
     * Construct a {@link MobileWeblab} object.
     *
     * @param name
     *            The name of this {@link MobileWeblab}.
     * @param treatment
     *            The default {@link WeblabTreatment} for this {@link MobileWeblab} if
     *            the weblab could not be retrieved from the {@link MobileWeblabManager}.
     */
    public MobileWeblab(@Nonnull final String name, @Nonnull final WeblabTreatment treatment) {
        this(name, treatment, SHOULD_PERSIST_FOR_APP_LIFE);
    }

    /**
     * Construct a {@link MobileWeblab} object.
     *
     * @param name
     *            The name of this {@link MobileWeblab}.
     * @param treatment
     *            The default {@link WeblabTreatment} for this {@link MobileWeblab} if
     *            the weblab could not be retrieved from the {@link MobileWeblabManager}.
     * @param shouldPersistForAppLifecycle
     *            If {@code true} then, after the first retrieval of the treatment and configuration disabled value, subsequent calls to
     *            {@link #getCurrentTreatment} and {@link #isOverrideEnabledAndInUse()} will return the cached value. If this method is passed {@code false}
     *            then the treatment and configuration-disabled value are retrieved on each call.
     */
    public MobileWeblab(@Nonnull final String name, @Nonnull final WeblabTreatment treatment, final boolean shouldPersistForAppLifecycle) {
        this(name, treatment, shouldPersistForAppLifecycle, new ServerConfigClampOverride(), new PersistentOverride(name, "debugOrQaHooks"),
                MobileWeblabManager.getInstance());
    }

    /**
     * Get the name of this {@link MobileWeblab}.
     *
     * @return The name of this {@link MobileWeblab}.
     */
    @Nonnull
    public String getName() {
        return mName;
    }

    /**
     * Get the default {@link WeblabTreatment}.
     *
     * @return The default {@link WeblabTreatment}.
     */
    @Nonnull
    WeblabTreatment getDefaultTreatment() {
        return mDefaultTreatment;
    }

    /**
     * Retrieve the current {@link WeblabTreatment} for this {@link MobileWeblab}.
     * <p>
     * Do not cache the value returned by this method.
     *
     * @return A {@link WeblabTreatment}.
     */
    @Nonnull
    public WeblabTreatment getCurrentTreatment() {
        return getResult().treatment;
    }

    /**
     * Force a retrieval of the current {@link WeblabTreatment}.
     * <p>
     * This ignores the value of {@link #mShouldPersistForAppLifeCycle}.
     *
     * @return A {@link WeblabTreatment}.
     */
    @Nonnull
    public WeblabTreatment forceGetCurrentTreatment() {
        return fetchResult().treatment;
    }

    /**
     * Returns true if the current treatment did not come from the weblab assignment.
     *
     * @return A {@code boolean}
     */
    public boolean isOverrideEnabledAndInUse() {
        return getResult().isConfigOverridden;
    }

    /**
     * Returns true if the debug hooks are enabled.
     *
     * @return A {@code boolean}
     */
    public boolean isDebugOverrideEnabled() {
        return mDebugOverride.isOverrideEnabled();
    }

    /**
     * For debugging and testing only. Returns the current {@link #mDebugOverride} treatment.
     *
     * @return The current treatment override.
     */
    public WeblabTreatment getDebugOverrideTreatment() {
        return mDebugOverride.getTreatmentOverride(mName);
    }

    /**
     * For debugging and testing only.
     */
    public void resetDebugOverride() {
        mDebugOverride.resetOverride();
    }

    /**
     * For debugging and testing only.
     */
    public void setDebugOverride(@Nonnull final WeblabTreatment treatment) {
        Preconditions.checkNotNull(treatment, "treatmentOverride");
        mDebugOverride.setTreatmentOverride(treatment);
    }

    /**
     * Get the {@link TreatmentFetchResult} for the treatment.
     * <p>
     * NOTE: if mShouldPersistForAppLifeCycle is false, this method behaves the same as {@link #fetchResult()}
     *
     * @return The {@link TreatmentFetchResult} for treatment.
     */
    @Nonnull
    private TreatmentFetchResult getResult() {
        if (!mShouldPersistForAppLifeCycle) {
            return fetchResult();
        }
        mFetchResult.compareAndSet(null, fetchResult());
        return mFetchResult.get();
    }

    /**
     * Fetch a new {@link TreatmentFetchResult}.
     *
     * @return A {@link TreatmentFetchResult} with the latest value for treatment.
     */
    @Nonnull
    private TreatmentFetchResult fetchResult() {
        if (!mMobileWeblabManager.isInitialized()) {
            // Warn on not initialized - weblabs will get deceptively locked onto the default treatment if persistence is enabled.
            Preconditions2.failWeakly("Early weblab access for [%s] - this weblab may be stuck returning the default treatment.", mName);
            return new TreatmentFetchResult(mDefaultTreatment, true, "AccessedTooEarly");
        }

        if (mDebugOverride.isOverrideEnabled()) {
            return new TreatmentFetchResult(mDebugOverride.getTreatmentOverride(mName), true, "DebugOverride");
        }

        final Optional<WeblabTreatment> clampFetchResult = mServerConfigClampOverride.getClamp(mName);
        if (clampFetchResult.isPresent()) {
            return new TreatmentFetchResult(clampFetchResult.get(), true, "Clamp");
        }

        final Optional<IMobileWeblab> weblab = mMobileWeblabManager.getWeblab(mName);
        if (!weblab.isPresent()) {
            return new TreatmentFetchResult(mDefaultTreatment, true, "DefaultDueToAbsentWeblab");
        }

        final Optional<WeblabTreatment> weblabTreatment = WeblabTreatment.fromString(weblab.get().getTreatmentAssignment());
        if (!weblabTreatment.isPresent()) {
            return new TreatmentFetchResult(mDefaultTreatment, true, "DefaultDueToAbsentTreatment");
        }

        return new TreatmentFetchResult(weblabTreatment.get(), false, "MobileWeblab");
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("name", mName)
                .add("defaultTreatment", mDefaultTreatment)
                .add("shouldPersistForAppLifeCycle", mShouldPersistForAppLifeCycle)
                .add("fetchResult", mFetchResult.get())
                .toString();
    }

    /**
     * Trigger this weblab.
     */
    public void trigger() {
        // If an override is currently in use, then don't
        // trigger the C side of the underlying weblab.
        if (isOverrideEnabledAndInUse()) {
            return;
        }

        final Optional<IMobileWeblab> weblab = mMobileWeblabManager.getWeblab(mName);

        // The reference to getCurrentTreatment should be the effective treatment
        // and not the actual assignment result because the getCurrentTreatment
        // consolidates the server clamps, etc.  So we need to manually verify the
        // two before doing the actual trigger.
        if (weblab.isPresent() && weblab.get().getTreatmentAssignment().equals(getCurrentTreatment().getValue())) {
            weblab.get().recordTrigger();
        }
    }

    /**
     * Class which holds entire result from fetching new treatment data
     * that includes the specific values.
     */
    private static class TreatmentFetchResult {
        final WeblabTreatment treatment;
        final boolean isConfigOverridden;
        final String source;

        TreatmentFetchResult(@Nonnull final WeblabTreatment treatment, final boolean isConfigOverridden, @Nonnull final String source) {
            this.treatment = Preconditions.checkNotNull(treatment, "treatment");
            this.isConfigOverridden = isConfigOverridden;
            this.source = Preconditions.checkNotNull(source, "source");
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper("")
                    .add("treatment", treatment)
                    .add("isOverride", isConfigOverridden)
                    .add("source", source)
                    .toString();
        }
    }
}
