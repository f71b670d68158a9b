package com.amazon.avod.metrics.pmet;

import android.app.Activity;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Metric parameter for metrics that rely on the simple name of an Activity.
 */
public class ActivitySimpleNameMetric implements MetricParameter {
    private final String mActivityName;

    /**
     * Creates a new metric with the given {@link Activity} {@link Class} name.
     * @param activityClassName The {@link Activity} class name.
     */
    public ActivitySimpleNameMetric(final @Nonnull String activityClassName) {
        // Stored as given, so a fully qualified name is reported unchanged. The Class and Activity
        // constructors keep only the simple name.
        mActivityName = Preconditions.checkNotNull(activityClassName, "activityClassName");
    }

    /**
     * Creates a new metric with the given {@link Activity} {@link Class}.
     * @param activity The {@link Activity} {@link Class}.
     */
    public ActivitySimpleNameMetric(final @Nonnull Class<? extends Activity> activity) {
        Preconditions.checkNotNull(activity, "activity");

        mActivityName = activity.getSimpleName();
    }

    /**
     * Creates a new metric with the given {@link Activity}.
     * @param activity The {@link Activity}.
     */
    public ActivitySimpleNameMetric(final @Nonnull Activity activity) {
        Preconditions.checkNotNull(activity, "activity");

        // Uses the runtime class, so an instance of com.example.HomeActivity reports HomeActivity,
        // even when held as a supertype.
        mActivityName = activity.getClass().getSimpleName();
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mActivityName;
    }
}
