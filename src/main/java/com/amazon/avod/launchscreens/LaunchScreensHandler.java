package com.amazon.avod.launchscreens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.config.ArcusConfigCache;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.launchscreens.LaunchScreensModel.LaunchScreenType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.util.json.JsonContractException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles fetching and rendering launch screens that were sent back to the client optionally from
 * the parent Arcus response.
 */
public class LaunchScreensHandler {

    /** Lazy singleton holder. */
    private static final class SingletonHolder {
        /**
         * Volatile so that resetInstance and setInstance replacements are seen by threads calling
         * getInstance.
         */
        private static volatile LaunchScreensHandler sInstance = new LaunchScreensHandler();
    }

    /**
     * Get the singleton instance of the LaunchScreensHandler.
     * @return  Singleton instance.
     */
    public static LaunchScreensHandler getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Reset the LaunchScreensHandler's singleton instance by creating a new one.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new LaunchScreensHandler();
    }

    /**
     * Allows for setting another LaunchScreensHandler instance in the singleton holder.
     * @param launchScreensHandler  LaunchScreensHandler instance to insert.
     */
    public static void setInstance(@Nonnull final LaunchScreensHandler launchScreensHandler) {
        Preconditions.checkNotNull(launchScreensHandler, "launchScreensHandler");

        // Every later getInstance call returns this instance.
        SingletonHolder.sInstance = launchScreensHandler;
    }

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final LaunchScreensConfig mLaunchScreensConfig;
    private final LaunchScreensParser mLaunchScreensParser;
    private LaunchScreensInitiator mLaunchScreensInitiator;
    private LaunchScreensModel mLaunchScreensModel;
    private ArcusConfigCache mArcusConfigCache;

    /**
     * The dependencies are passed in here. The private constructor below wires in the config
     * singleton and a new parser.
     */
    LaunchScreensHandler(@Nonnull final LaunchScreensConfig launchScreensConfig,
                         @Nonnull final LaunchScreensParser launchScreensParser) {
        mLaunchScreensConfig = Preconditions.checkNotNull(launchScreensConfig, "launchScreensConfig");
        mLaunchScreensParser = Preconditions.checkNotNull(launchScreensParser, "launchScreensParser");
    }

    private LaunchScreensHandler() {
        this(LaunchScreensConfig.getInstance(), new LaunchScreensParser());
    }

    /**
     * Initializes this LaunchScreensHandler with the LaunchScreensInitiator
     * that will be used to show the launch screens.
     *
     * @param context  Android Context to initialize the Arcus cache.
     * @param launchScreensInitiator  LaunchScreensInitiator that is used to display a launch screen.
     */
    public void initialize(@Nonnull final Context context,
                              @Nonnull final LaunchScreensInitiator launchScreensInitiator) {
        // Threads waiting in waitOnInitializationUninterruptibly are released only by complete()
        // below.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        Preconditions.checkNotNull(context, "context");
        mLaunchScreensInitiator = Preconditions.checkNotNull(launchScreensInitiator);
        mArcusConfigCache = new ArcusConfigCache(context);
        // Completed only after the cache exists, because fetchData and warmData use
        // mArcusConfigCache without a null check.
        mInitializationLatch.complete();
    }

    /**
     * Set launch screens data.
     * @param jsonObject JSONObject containing launch screens data.
     * @throws JSONException Where parsing from the JSONObject fails due to malformed config.
     * @throws JsonContractException Where parsing a contract from the JSONObject fails due to malformed config.
     */
    public void setLaunchScreensModel(@Nonnull final JSONObject jsonObject) throws JSONException,
                                                                                   JsonContractException {
        Preconditions.checkNotNull(jsonObject, "jsonObject");

        // Replaces any earlier model, and fetchData then uses it without reading the cache. If
        // parsing throws, the assignment is skipped and the previous model stays.
        mLaunchScreensModel = mLaunchScreensParser.parseLaunchScreensData(jsonObject);
    }

    /**
     * Checks config and fetches launch screens (once per app session), then checks if any screens to show, and if so,
     * shows those.
     *
     * @param activity activity used to show launch screens.
     * @param household household used to obtain user info.
     * @param appIsVisible true if app is visible to the customer, false otherwise.
     * @return True if the welcome screens or push screen has been shown to the customer, otherwise false.
     */
    public boolean showLaunchScreensIfNeeded(@Nonnull final Activity activity,
                                             @Nonnull final HouseholdInfo household,
                                             final boolean appIsVisible) {

        // Requires initialize to have completed first.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(activity, "activity");
        Preconditions.checkNotNull(household, "household");

        // The flag is only set by warmData's callback or by earlier calls to this method. Data is
        // fetched before the visibility check, so a hidden app still loads the model.
        if (!mLaunchScreensConfig.shouldCheckLaunchScreens() || !fetchData()) {
            return false;
        }

        if (!appIsVisible) {
            return false;
        }

        // Only a deep-link launch intent is forwarded; any other intent becomes absent.
        Optional<Intent> launchScreenIntentOptional = Optional.absent();

        final Intent intent = activity.getIntent();
        if (IntentUtils.isDeepLinkIntent(intent)) {
            launchScreenIntentOptional = Optional.of(intent);
        }

        // Welcome takes priority over push. Afterwards checking stays on only if a push screen is
        // also pending, so a later call can show it.
        if (hasWelcomeScreen(household, mLaunchScreensModel)) {
            mLaunchScreensInitiator.showLaunchScreens(activity, mLaunchScreensModel, LaunchScreenType.WELCOME, launchScreenIntentOptional);
            mLaunchScreensConfig.setHasDisplayedWelcomeScreens();
            mLaunchScreensConfig.setShouldCheckLaunchScreens(hasPushScreen(household, mLaunchScreensModel));
            return true;
        }  else if (!mLaunchScreensConfig.hasShownPushScreen() && hasPushScreen(household, mLaunchScreensModel)) {
            mLaunchScreensInitiator.showLaunchScreens(activity, mLaunchScreensModel, LaunchScreenType.PUSH, launchScreenIntentOptional);
            // Turning the flag off makes later calls return false before fetching.
            mLaunchScreensConfig.setShouldCheckLaunchScreens(false);
            return true;
        }


        return false;
    }

    /**
     * Warms the launch screens data cache so that the data is loaded before the launch screens
     * need to be displayed.
     */
    public void warmData() {
        final TraceKey launchScreensHandlerWarmDataTraceKey = Profiler.beginTrace(
                Profiler.TraceLevel.INFO, "LaunchScreensHandler:WarmData");
        final Identity identity = Identity.getInstance();
        // Blocks until Identity is ready so that household info is available for the cache key.
        identity.waitOnInitializationUninterruptibly();

        class OnCacheLoaded implements ServiceResponseCache.WarmupTask<LaunchScreensModel> {
            @Override
            public void onWarmup(@Nonnull final LaunchScreensModel launchScreensModel) {
                final HouseholdInfo household = Identity.getInstance().getHouseholdInfo();
                // The callback only sets the check flag from the warmed model. The handler's own
                // model is still loaded later in fetchData.
                mLaunchScreensConfig.setShouldCheckLaunchScreens(hasWelcomeScreen(household, launchScreensModel) ||
                                                                     hasPushScreen(household, launchScreensModel));
            }
        }

        mArcusConfigCache.warm(identity.getHouseholdInfo(), new OnCacheLoaded());
        Profiler.endTrace(launchScreensHandlerWarmDataTraceKey);
    }

    /**
     * Checks config for user eligibility to be shown a Welcome Screen.
     * 1. A signed in user must not have seen the welcome screens during this or previous app sessions
     * 2. They must have welcome screens configured
     *
     * @param household household to check for currentUser
     *
     * @return true if we should show the welcome screens, otherwise false.
     */
    private boolean hasWelcomeScreen(@Nonnull final HouseholdInfo household, @Nonnull final LaunchScreensModel launchScreensModel) {
        final boolean hasWelcomeScreenConfiguredByArcus = launchScreensModel.hasScreens(LaunchScreenType.WELCOME);
        // Welcome screens are withheld only when a user is signed in and the flag is set. With no
        // current user this is true whenever welcome screens exist.
        final boolean hasNotShownWelcomeScreen = !(household.getCurrentUser().isPresent() && mLaunchScreensConfig.hasDisplayedWelcomeScreens());

        return hasWelcomeScreenConfiguredByArcus && hasNotShownWelcomeScreen;
    }

    private boolean hasPushScreen(@Nonnull final HouseholdInfo household, @Nonnull final LaunchScreensModel launchScreensModel) {
        final boolean hasPushScreenConfiguredByArcus = launchScreensModel.hasScreens(LaunchScreenType.PUSH);
        // Push screens are never shown without a current user.
        final boolean hasValidCurrentUser = household.getCurrentUser().isPresent();

        return hasPushScreenConfiguredByArcus && hasValidCurrentUser;
    }

    /**
     * Get handles on map of all of the launch screens from the launch screen data cache if we're
     * supposed to be displaying them.
     *
     * @return True if the launch screen data was loaded into memory, otherwise false.
     */
    private boolean fetchData() {
        if (!mLaunchScreensConfig.isLaunchScreensFeatureEnabled()) {
            return false;
        } else if (mLaunchScreensModel == null) {
            TraceKey arcusConfigFetchTraceKey = null;
            final Identity identity = Identity.getInstance();
            try {
                arcusConfigFetchTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                                                               "LaunchScreensHandler:fetchData");
                identity.waitOnInitializationUninterruptibly();
                mLaunchScreensModel = mArcusConfigCache.get(identity.getHouseholdInfo());
            } catch (final DataLoadException exception) {
                DLog.warnf("DataLoadException when attempting to get Arcus response from cache: %s",
                          exception.getMessage());
                return false;
            } finally {
                // Runs on every path, including the early return after a DataLoadException.
                Profiler.endTrace(arcusConfigFetchTraceKey);
            }
        }

        return true;
    }

    /**
     * Waits for this initialization latch to be completed in a blocking and uninterruptible fashion.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

}
