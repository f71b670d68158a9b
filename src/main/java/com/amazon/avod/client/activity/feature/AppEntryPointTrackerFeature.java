package com.amazon.avod.client.activity.feature;

import android.content.Intent;

import com.amazon.avod.util.IntentUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Determines whether an activity is an app entry point, app entry delegated,
 * or a component of an existing in-app flow
 */
public class AppEntryPointTrackerFeature {

    /** action is app entry point */
    private static final ImmutableSet<String> APP_ENTRY_POINT_ACTIONS = ImmutableSet.<String>builder()
            .add("android.intent.action.MAIN")
            .add("com.amazon.avod.intent.action.SETTINGS")
            .add("com.amazon.avod.intent.action.VIEW_YVL_DEVICE")
            .build();

    /**
     * Key written by markIntentForEntryPoint and read by isAppEntryPoint; both must use the same
     * string.
     */
    private static final String INTENT_BOOLEAN_SETTER_STRING = "isAppEntryPoint";

    private AppEntryPointState mAppEntryPointState;

    /**
     * Determines the entry point state from the given intent.
     *
     * @param intent intent received by the activity
     */
    public void determineAppEntryPointStateFromIntent(@Nonnull final Intent intent) {
        // Order matters: an intent that matches both tests becomes APP_ENTRY_POINT, which is the
        // only state isAppEntryPoint() reports.
        if (isAppEntryPoint(intent)) {
            mAppEntryPointState = AppEntryPointState.APP_ENTRY_POINT;
        } else if (isAppEntryDelegate(intent)) {
            mAppEntryPointState = AppEntryPointState.APP_ENTRY_POINT_DELEGATE;
        } else {
            mAppEntryPointState = AppEntryPointState.IN_APP;
        }
    }

    /**
     * Marks the intent so the launched activity is treated as an app entry point.
     */
    @Nonnull
    public static Intent markIntentForEntryPoint(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent);
        return intent.putExtra(INTENT_BOOLEAN_SETTER_STRING, true);
    }

    /**
     * Whether the task should be moved to the back, i.e. the activity was launched externally.
     */
    public boolean shouldMoveTaskToBack() {
        // Before determineAppEntryPointStateFromIntent runs, the state is null. That counts as
        // launched internally here and in wasLaunchedInternally, so the two methods always return
        // opposite values.
        return mAppEntryPointState != null && mAppEntryPointState.getWasLaunchedExternally();
    }

    /**
     * Can use to determine what flow to trigger when user presses back
     */
    public boolean wasLaunchedInternally() {
        return mAppEntryPointState == null || !mAppEntryPointState.getWasLaunchedExternally();
    }

    /**
     * Whether the activity was determined to be an app entry point.
     */
    public boolean isAppEntryPoint() {
        return mAppEntryPointState == AppEntryPointState.APP_ENTRY_POINT;
    }

    private boolean isAppEntryPoint(final Intent intent) {
        // A missing data string becomes empty, so the startsWith test below simply fails.
        final String URI = intent.getDataString() == null ? "" : intent.getDataString();
        final String action = intent.getAction();
        final Set<String> categories = intent.getCategories();

        final boolean extraStringIsSet = intent.getBooleanExtra(INTENT_BOOLEAN_SETTER_STRING, false);

        // Any single match is enough. getCategories can return null when the intent has no
        // categories.
        return APP_ENTRY_POINT_ACTIONS.contains(action)
                || (categories != null && categories.contains("amazon.intent.category.SETTINGS"))
                || extraStringIsSet
                || IntentUtils.isDeepLinkIntent(intent)
                || URI.startsWith("content://com.amazon.avod");
    }

    // External hooks can initialize the Intent with the boolean extra set to true
    private boolean isAppEntryDelegate(final Intent intent) {
        // Only an explicit true counts; a missing extra reads as false.
        return intent.getBooleanExtra("com.amazon.avod.EXTRA_BOOLEAN_ACTIVITY_IS_APP_ENTRY_DELEGATE", false);
    }

    private enum AppEntryPointState {
        /** Intent is app entry point */
        APP_ENTRY_POINT(true /* wasLaunchedExternally */),
        /**
         * Intent is a delegate for app entry point
         */
        APP_ENTRY_POINT_DELEGATE(true /* wasLaunchedExternally */),
        /** Intent is an internal component of the flow */
        IN_APP(false /* wasLaunchedExternally */)

        ;

        private final boolean mWasLaunchedExternally;

        private AppEntryPointState(final boolean wasLaunchedExternally) {
            mWasLaunchedExternally = wasLaunchedExternally;
        }

        public boolean getWasLaunchedExternally() {
            return mWasLaunchedExternally;
        }
    }
}
