/*
 * Builds the app's shared objects once in onCreate and keeps them for the life of the process;
 * screens and React modules reach them through the getters after casting the application context.
 * Construction order matters: the MetricsRecorder is made around an EventRecorderProvider that is
 * still empty, and the channel recorders are registered afterwards, because the business recorder
 * itself needs the MetricsRecorder. Several objects are built once and handed to more than one
 * consumer, among them the account facades, the region provider, the OAuth helper and the log file
 * provider. Activity lifecycle callbacks are registered last, and they count started activities to
 * report foreground and background to the metrics recorder.
 */
package com.amazon.tahoe.react.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.amazon.tahoe.react.ActiveFeatureHeartBeatHandler;
import com.amazon.tahoe.react.BuildConfig;
import com.amazon.tahoe.react.ActiveFeaturePingHandler;
import com.amazon.tahoe.react.NavigationController;
import com.amazon.tahoe.react.ProtectedFeatureManager;
import com.amazon.tahoe.react.RateAppManager;
import com.amazon.tahoe.react.ScreenPinningManager;
import com.amazon.tahoe.react.AmazonAd.AdRegistrationManager;
import com.amazon.tahoe.react.AmazonAd.AmazonAdRegistrationManager;
import com.amazon.tahoe.react.AmazonAd.FreeTimeAdPersistence;
import com.amazon.tahoe.react.AmazonAd.FreeTimeAdRegistrationManager;
import com.amazon.tahoe.react.AmazonAd.FreeTimeInstallReferrerManager;
import com.amazon.tahoe.react.auth.AmazonAccountManager;
import com.amazon.tahoe.react.auth.AmazonAccountQuery;
import com.amazon.tahoe.react.auth.MAPOAuthHelper;
import com.amazon.tahoe.react.auth.MultipleAccountManagerFacade;
import com.amazon.tahoe.react.auth.TokenManagementFacade;
import com.amazon.tahoe.react.aiv.AivWebView;
import com.amazon.tahoe.react.debugpanel.DebugPanelManager;
import com.amazon.tahoe.react.feedback.CantileverCookiesProvider;
import com.amazon.tahoe.react.feedback.DetUploader;
import com.amazon.tahoe.react.feedback.FeedbackLogRecorder;
import com.amazon.tahoe.react.feedback.FeedbackLogUploader;
import com.amazon.tahoe.react.kinesis.AWSRegionProvider;
import com.amazon.tahoe.react.kinesis.KinesisRecorderManager;
import com.amazon.tahoe.react.kinesis.KinesisRecorderProvider;
import com.amazon.tahoe.react.kinesis.cognito.CognitoCredentialsManager;
import com.amazon.tahoe.react.kinesis.cognito.FreeTimeAtzTokenManager;
import com.amazon.tahoe.react.log.LogComposer;
import com.amazon.tahoe.react.log.LogEventRecorder;
import com.amazon.tahoe.react.log.Logger;
import com.amazon.tahoe.react.metrics.BusinessEventRecorder;
import com.amazon.tahoe.react.metrics.DCMMetricsRecorder;
import com.amazon.tahoe.react.metrics.EventChannel;
import com.amazon.tahoe.react.metrics.EventRecorderProvider;
import com.amazon.tahoe.react.metrics.EventSourceProvider;
import com.amazon.tahoe.react.metrics.FastImagePerformanceTracker;
import com.amazon.tahoe.react.metrics.GlobalAttributesProvider;
import com.amazon.tahoe.react.metrics.GlobalAttributesStore;
import com.amazon.tahoe.react.metrics.KeyPerformanceEventTracker;
import com.amazon.tahoe.react.metrics.MetricsRecorder;
import com.amazon.tahoe.react.metrics.OperationalEventRecorder;
import com.amazon.tahoe.react.metrics.PagePerformanceTracker;
import com.amazon.tahoe.react.metrics.PerformanceEventRecorder;
import com.amazon.tahoe.react.network.NetworkMonitor;
import com.amazon.tahoe.react.network.NoNetworkHandler;
import com.amazon.tahoe.react.parentdashboard.ParentDashboardUrlProvider;
import com.amazon.tahoe.react.rothko.PlaybackTokenManager;
import com.amazon.tahoe.react.rothko.PlayerSdkManager;
import com.amazon.tahoe.react.rothko.deviceproxy.DeviceProxy;
import com.amazon.tahoe.react.rothko.deviceproxy.PlaybackResourceService;
import com.amazon.tahoe.react.rothko.deviceproxy.UpdateStreamService;
import com.amazon.tahoe.react.testabilityhandler.TestPerformanceLogger;
import com.amazon.tahoe.react.testabilityhandler.TestabilityHandler;
import com.amazon.tahoe.react.utils.DateTimeUtils;
import com.amazon.tahoe.react.utils.Device;
import com.amazon.tahoe.react.utils.FileReader;
import com.amazon.tahoe.react.utils.GooglePlayUtils;
import com.amazon.tahoe.react.utils.LogFileProvider;
import com.amazon.tahoe.react.utils.Pfm;
import com.amazon.tahoe.react.utils.ReactEventEmitter;
import com.amazon.tahoe.react.utils.ReduxFileProvider;
import com.amazon.tahoe.react.webview.AuthenticatedWebViewFactory;
import com.facebook.react.ReactApplication;

import java.util.Calendar;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * The app: makes the shared objects every screen and React module uses, joins them, and is the
 * React host's application.
 */
public class FreeTimeApplication extends Application implements ReactApplication {
    /**
     * Log tag for the one error onCreate can log, when the bundle store fails to start.
     */
    private static final String TAG = "FreeTimeApplication";
    /** The feature id this app's JS bundles are stored under in the bundle store. */
    private static final String BUNDLE_STORE_FEATURE_ID = "FreeTime";
    /** Where Fire OS keeps the advertising id. */
    private static final String ADVERTISING_ID_SETTING = "advertising_id";

    /**
     * Each field below except mAivWebView is set once in onCreate and only read after that,
     * through its getter.
     */
    private FreeTimeReactNativeHost mReactNativeHost;
    private ReactEventEmitter mReactEventEmitter;
    private AmazonAccountManager mAccountManager;
    private TokenManagementFacade mTokenManagementFacade;
    private TestabilityHandler mTestabilityHandler;
    private DebugPanelManager mDebugPanelManager;
    private NavigationController mNavigationController;
    private NetworkMonitor mNetworkMonitor;
    private GlobalAttributesStore mGlobalAttributesStore;
    private ScreenPinningManager mScreenPinningManager;
    private Device mDeviceInfo;
    private CognitoCredentialsManager mCognitoCredentialsManager;
    private KinesisRecorderManager mKinesisRecorderManager;
    private MetricsRecorder mMetricsRecorder;
    private FeedbackLogRecorder mFeedbackLogRecorder;
    private RateAppManager mRateAppManager;
    private ActiveFeatureHeartBeatHandler mActiveFeatureHeartBeatHandler;
    private FreeTimeAdRegistrationManager mFreetimeAdRegistration;
    private AdRegistrationManager mAmazonAdManager;
    private AuthenticatedWebViewFactory mAuthenticatedWebViewFactory;
    private ParentDashboardUrlProvider mParentDashboardUrlProvider;
    private CantileverCookiesProvider mCantileverCookiesProvider;
    private FeedbackLogUploader mFeedbackLogUploader;
    /**
     * Stays null until getAivWebView is first called.
     */
    private AivWebView mAivWebView;
    private DeviceProxy mDeviceProxy;
    private PlayerSdkManager mPlayerSdkManager;
    private PlaybackTokenManager mPlaybackTokenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Pfm.init(this);
        // The new default handler wraps the memory dump handler together with whatever default
        // handler was installed before, so that earlier handler is passed on rather than dropped.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerComposite(
                new MemoryDumpExceptionHandler(), Thread.getDefaultUncaughtExceptionHandler()));

        // Made first: TopActivityManager is given this host further down, and getReactNativeHost
        // returns it to React.
        mReactNativeHost = new FreeTimeReactNativeHost(this);
        mReactEventEmitter = new ReactEventEmitter(this);

        // A single MAPAccountManager and a single MultipleAccountManagerFacade back both the
        // account manager and the account query, so both read the same account state.
        final MAPAccountManager mapAccountManager = new MAPAccountManager(this);
        final MultipleAccountManagerFacade multipleAccountManagerFacade = new MultipleAccountManagerFacade(this);
        mAccountManager = new AmazonAccountManager(multipleAccountManagerFacade, mapAccountManager);
        final AmazonAccountQuery accountQuery = new AmazonAccountQuery(multipleAccountManagerFacade, mapAccountManager);
        // A second TokenManagement is made further down for FreeTimeAtzTokenManager; this one
        // serves the web view factory through the facade.
        mTokenManagementFacade = new TokenManagementFacade(new TokenManagement(this));

        // Testability is enabled before any of its flags are read: the rate app delay flag, the
        // testing mode that picks the bundle store segment, and the event source.
        mTestabilityHandler = new TestabilityHandler(this, mAccountManager);
        mTestabilityHandler.enableTestability();
        mDebugPanelManager = new DebugPanelManager(this);

        // The same protected feature manager is shared by the NavigationController and the
        // TopActivityManager.
        final ProtectedFeatureManager protectedFeatureManager = new ProtectedFeatureManager(mAccountManager, mReactEventEmitter);
        mNavigationController = new NavigationController(protectedFeatureManager);
        // This connectivity manager is used twice: by the NetworkMonitor and by the global
        // attributes that go with each metric.
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkMonitor = new NetworkMonitor(connectivityManager, new NoNetworkHandler(mAccountManager, mNavigationController));

        // Given a factory instead of one Calendar. Calendar.getInstance returns a new calendar set
        // to the moment of the call, so each calendar obtained through it shows the current time,
        // not the startup time.
        final DateTimeUtils dateTimeUtils = new DateTimeUtils(Calendar::getInstance);
        mGlobalAttributesStore = new GlobalAttributesStore();
        mScreenPinningManager = new ScreenPinningManager(this, mReactEventEmitter);
        mDeviceInfo = new Device(this);
        // Uses the process-wide CookieManager, so any cookies it sets are seen by every WebView in
        // the app.
        mAuthenticatedWebViewFactory = new AuthenticatedWebViewFactory(mAccountManager, mTokenManagementFacade,
                CookieManager.getInstance(), mNetworkMonitor);
        mParentDashboardUrlProvider = new ParentDashboardUrlProvider(mDeviceInfo);
        mCantileverCookiesProvider = new CantileverCookiesProvider(this, mAccountManager);

        // One region provider is shared by the Kinesis recorder manager, the Kinesis recorder
        // provider and the PlaybackTokenManager.
        final AWSRegionProvider regionProvider = new AWSRegionProvider();
        // Credentials are built on top of the token manager made inline; the same credentials
        // manager then feeds Kinesis recording and playback tokens.
        mCognitoCredentialsManager = new CognitoCredentialsManager(this, accountQuery, mDebugPanelManager,
                new FreeTimeAtzTokenManager(this, accountQuery, mDebugPanelManager, new TokenManagement(this)));
        // The KinesisRecorderProvider is given the same region provider and credentials manager as
        // the manager that wraps it.
        mKinesisRecorderManager = new KinesisRecorderManager(this, regionProvider, accountQuery, mDebugPanelManager,
                mCognitoCredentialsManager, new KinesisRecorderProvider(this, regionProvider, mCognitoCredentialsManager));

        // Business events go to Kinesis; operational, performance and video events to device
        // metrics; log events to the feedback log.
        final EventRecorderProvider eventRecorderProvider = new EventRecorderProvider();
        // The provider has no recorders registered yet; they are added once the business recorder,
        // which needs this MetricsRecorder, can be built. The last argument supplies a fresh
        // random UUID string on every call.
        mMetricsRecorder = new MetricsRecorder(eventRecorderProvider, new GlobalAttributesProvider(accountQuery,
                connectivityManager, dateTimeUtils, mDeviceInfo, mScreenPinningManager, mGlobalAttributesStore,
                () -> UUID.randomUUID().toString()));
        // One OAuth helper serves the metrics factory, the DeviceProxy and the PlayerSdkManager.
        final MAPOAuthHelper mapOAuthHelper = new MAPOAuthHelper(mapAccountManager, this);
        // Set before AndroidMetricsFactoryImpl.getInstance is called for the DCM recorder, so the
        // factory instance is fetched only after it has the helper.
        AndroidMetricsFactoryImpl.setOAuthHelper(this, mapOAuthHelper);
        mDeviceProxy = new DeviceProxy(mapOAuthHelper);
        mPlayerSdkManager = new PlayerSdkManager(this, mapOAuthHelper, mDeviceInfo);
        // These services are singletons and so cannot take constructor arguments; they get the
        // device and the metrics recorder through setters instead.
        PlaybackResourceService.INSTANCE.setDevice(mDeviceInfo);
        PlaybackResourceService.INSTANCE.setMetricsRecorder(mMetricsRecorder);
        UpdateStreamService.INSTANCE.setDevice(mDeviceInfo);
        UpdateStreamService.INSTANCE.setMetricsRecorder(mMetricsRecorder);
        mPlaybackTokenManager = new PlaybackTokenManager(regionProvider, mCognitoCredentialsManager,
                multipleAccountManagerFacade, mMetricsRecorder);
        final DCMMetricsRecorder dcmMetricsRecorder = new DCMMetricsRecorder(AndroidMetricsFactoryImpl.getInstance(this),
                new EventSourceProvider(mTestabilityHandler));
        // One log file provider is shared by the test performance logger, the feedback log
        // recorder and the feedback log uploader, so all three see the same files.
        final LogFileProvider logFileProvider = new LogFileProvider(this);
        // One instance handles both the PERFORMANCE and the KEY_PERFORMANCE_EVENT channels, and it
        // also backs the KeyPerformanceEventTracker.
        final PerformanceEventRecorder performanceEventRecorder =
                new PerformanceEventRecorder(dcmMetricsRecorder, new TestPerformanceLogger(logFileProvider));
        // One instance handles both the OPERATIONAL and the VIDEO_EVENT channels.
        final OperationalEventRecorder operationalEventRecorder = new OperationalEventRecorder(dcmMetricsRecorder);
        mFeedbackLogRecorder = new FeedbackLogRecorder(logFileProvider);
        // Uploads use their own OkHttpClient together with the Redux state file and the log files.
        mFeedbackLogUploader = new FeedbackLogUploader(new ReduxFileProvider(this), logFileProvider,
                new DetUploader(new OkHttpClient(), new FileReader(), mDeviceInfo));
        // registerRecorder returns the provider, which allows the chain. Registering here closes
        // the loop in which the MetricsRecorder routes through this provider while the
        // BusinessEventRecorder holds the MetricsRecorder.
        eventRecorderProvider
                .registerRecorder(EventChannel.BUSINESS, new BusinessEventRecorder(mKinesisRecorderManager, mMetricsRecorder))
                .registerRecorder(EventChannel.OPERATIONAL, operationalEventRecorder)
                .registerRecorder(EventChannel.VIDEO_EVENT, operationalEventRecorder)
                .registerRecorder(EventChannel.PERFORMANCE, performanceEventRecorder)
                .registerRecorder(EventChannel.KEY_PERFORMANCE_EVENT, performanceEventRecorder)
                .registerRecorder(EventChannel.LOG, new LogEventRecorder(mFeedbackLogRecorder, new LogComposer()));
        // Key performance events go straight to the performance recorder, while page and image
        // timings pass through the MetricsRecorder and its channel routing.
        KeyPerformanceEventTracker.INSTANCE.setEventRecorder(performanceEventRecorder);
        PagePerformanceTracker.INSTANCE.setEventRecorder(mMetricsRecorder);
        FastImagePerformanceTracker.INSTANCE.setEventRecorder(mMetricsRecorder);

        // The QA delay flag is read once at construction, so changes made to it later are not seen
        // by this manager.
        mRateAppManager = new RateAppManager(new GooglePlayUtils(this), this,
                mTestabilityHandler.isQARateAppDelayWindowEnabled());
        mActiveFeatureHeartBeatHandler = new ActiveFeatureHeartBeatHandler(mReactEventEmitter);
        final TopActivityManager topActivityManager = new TopActivityManager(protectedFeatureManager, mReactNativeHost,
                new ActiveFeaturePingHandler(mReactEventEmitter, dateTimeUtils));
        final AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
        // The listener reads the mMetricsRecorder field when each event arrives, and that field is
        // already set by this point.
        appLifecycleObserver.setListener(new AppLifecycleObserverListener() {
            @Override
            public void onAppEntersForeground() {
                mMetricsRecorder.appWillMoveToForeground();
            }

            @Override
            public void onAppEntersBackground() {
                mMetricsRecorder.appWillMoveToBackground();
            }
        });
        // Registered only after every object the callbacks use has been built.
        registerActivityLifecycleCallbacks(new ActivityCallbacks(topActivityManager, appLifecycleObserver, mRateAppManager));
        ApplicationVisibilityTracker.getInstance().initializeOnAppCreate(this);
        PlaybackActivityTracker.getInstance().attachActivityLifecycleTracker(this);

        // The lambda reads the advertising id from secure settings each time it is called.
        // Settings.Secure.getString returns null if the setting is absent.
        mFreetimeAdRegistration = new FreeTimeAdRegistrationManager(dateTimeUtils, new FreeTimeAdPersistence(this),
                mMetricsRecorder, () -> Settings.Secure.getString(getContentResolver(), ADVERTISING_ID_SETTING));
        mAmazonAdManager = new AdRegistrationManager(new AmazonAdRegistrationManager(this), mFreetimeAdRegistration);
        // Ad registration starts during app creation, not when a screen first asks for it.
        mAmazonAdManager.register();
        // The install referrer manager is started here and not kept in a field.
        new FreeTimeInstallReferrerManager(this).init();

        // A bundle store failure is caught and logged so that onCreate still finishes and the rest
        // of the graph stays usable. The segment passed in depends on whether the app is in
        // testing mode.
        try {
            AmazonBundleStore.init(this, mDebugPanelManager.getSegmentID(mTestabilityHandler.isAppInTestingMode()),
                    BUNDLE_STORE_FEATURE_ID, BuildConfig.VERSION_NAME);
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, "Could not start the bundle store", e);
        }
    }

    /**
     * Narrows the return type to FreeTimeReactNativeHost for callers that need the concrete host.
     */
    @Override
    public FreeTimeReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public ReactEventEmitter getReactEventEmitter() {
        return mReactEventEmitter;
    }

    public AmazonAccountManager getAccountManager() {
        return mAccountManager;
    }

    public TokenManagementFacade getTokenManagementFacade() {
        return mTokenManagementFacade;
    }

    public TestabilityHandler getTestabilityHandler() {
        return mTestabilityHandler;
    }

    public DebugPanelManager getDebugPanelManager() {
        return mDebugPanelManager;
    }

    public NavigationController getNavigationController() {
        return mNavigationController;
    }

    public NetworkMonitor getNetworkMonitor() {
        return mNetworkMonitor;
    }

    public GlobalAttributesStore getGlobalAttributesStore() {
        return mGlobalAttributesStore;
    }

    public ScreenPinningManager getScreenPinningManager() {
        return mScreenPinningManager;
    }

    public Device getDeviceInfo() {
        return mDeviceInfo;
    }

    public CognitoCredentialsManager getCognitoCredentialsManager() {
        return mCognitoCredentialsManager;
    }

    public KinesisRecorderManager getKinesisRecorderManager() {
        return mKinesisRecorderManager;
    }

    /**
     * Also handed to the FreeTimeMetricsRecorder native module, so JavaScript and native code
     * record through the same recorder.
     */
    public MetricsRecorder getMetricsRecorder() {
        return mMetricsRecorder;
    }

    public FeedbackLogRecorder getFeedbackLogRecorder() {
        return mFeedbackLogRecorder;
    }

    public RateAppManager getRateAppManager() {
        return mRateAppManager;
    }

    public ActiveFeatureHeartBeatHandler getActiveFeatureHeartBeatHandler() {
        return mActiveFeatureHeartBeatHandler;
    }

    public FreeTimeAdRegistrationManager getFreetimeAdRegistration() {
        return mFreetimeAdRegistration;
    }

    public AdRegistrationManager getAmazonAdManager() {
        return mAmazonAdManager;
    }

    public AuthenticatedWebViewFactory getAuthenticatedWebViewFactory() {
        return mAuthenticatedWebViewFactory;
    }

    public ParentDashboardUrlProvider getParentDashboardUrlProvider() {
        return mParentDashboardUrlProvider;
    }

    public CantileverCookiesProvider getCantileverCookiesProvider() {
        return mCantileverCookiesProvider;
    }

    public FeedbackLogUploader getFeedbackLogUploader() {
        return mFeedbackLogUploader;
    }

    public DeviceProxy getDeviceProxy() {
        return mDeviceProxy;
    }

    public PlayerSdkManager getPlayerSdkManager() {
        return mPlayerSdkManager;
    }

    public PlaybackTokenManager getPlaybackTokenManager() {
        return mPlaybackTokenManager;
    }

    /** The web video player, made on first use and then shared by every video player screen. */
    public AivWebView getAivWebView() {
        // The first call builds the player from a web view made by the authenticated factory with
        // this application as its context; later calls return that same player.
        if (mAivWebView == null) {
            mAivWebView = new AivWebView(mAuthenticatedWebViewFactory.getInstance(this));
        }
        return mAivWebView;
    }

    /**
     * Passes resumed activities to the top activity manager and to the rate app manager, which
     * counts child use, and tells the app lifecycle observer when the first activity starts and
     * when the last one stops.
     */
    private static final class ActivityCallbacks implements ActivityLifecycleCallbacks {
        private final TopActivityManager mTopActivityManager;
        private final AppLifecycleObserver mAppLifecycleObserver;
        private final RateAppManager mRateAppManager;
        /**
         * The number of activities that are started and not yet stopped.
         */
        private int mStartedActivities;

        ActivityCallbacks(TopActivityManager topActivityManager, AppLifecycleObserver appLifecycleObserver,
                RateAppManager rateAppManager) {
            mTopActivityManager = topActivityManager;
            mAppLifecycleObserver = appLifecycleObserver;
            mRateAppManager = rateAppManager;
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The comparison uses the value before the increment. For example, the first activity
            // to start moves the count from 0 to 1 and reports foreground; a second one moves it
            // from 1 to 2 and reports nothing.
            if (mStartedActivities++ == 0) {
                mAppLifecycleObserver.onEnterForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Every resume reaches both managers, the top activity manager first and then the rate
            // app manager.
            mTopActivityManager.onResume(activity);
            mRateAppManager.incrementIfChildUse(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The decrement happens before the comparison. With two activities started, the first
            // stop leaves 1 and the second leaves 0, which reports background.
            if (--mStartedActivities == 0) {
                mAppLifecycleObserver.onEnterBackground();
            }
        }

        /**
         * The remaining callbacks are required by ActivityLifecycleCallbacks and do nothing here.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
