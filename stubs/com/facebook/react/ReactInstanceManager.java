// Stand-in for React Native's com.facebook.react.ReactInstanceManager. No JavaScript runs: making
// the React context creates every package's native modules, which callers then reach through
// ReactContext.getNativeModule and call as JS would. Host lifecycle calls pass the activity on.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.interfaces.DevSupportManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    // Read and replaced by reflection by the JS-bundle updater.
    private JSBundleLoader mBundleLoader;
    private volatile ReactContext mCurrentReactContext;
    private Activity mCurrentActivity;
    private boolean mHasStartedCreatingInitialContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages,
                                JSBundleLoader bundleLoader, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = new ArrayList<>(packages);
        mBundleLoader = bundleLoader;
        mDevSupportManager = new DevSupportManager(useDeveloperSupport);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public JSBundleLoader getBundleLoader() {
        return mBundleLoader;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    /**
     * The flag is set but never checked, whereas React Native rejects a second call once the
     * initial context has started being created.
     */
    public void createReactContextInBackground() {
        mHasStartedCreatingInitialContext = true;
        recreateReactContextInBackground();
    }

    /**
     * The context is built synchronously on the calling thread and no JS bundle is loaded, whereas
     * React Native builds it on a background thread and runs the bundle.
     */
    public void recreateReactContextInBackground() {
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.registerNativeModules(modules);
        ReactContext old = mCurrentReactContext;
        if (old != null) {
            old.onHostDestroy();
        }
        mCurrentReactContext = context;
        if (mCurrentActivity != null) {
            context.onHostResume(mCurrentActivity);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        ReactContext context = mCurrentReactContext;
        if (context != null) {
            context.onHostResume(activity);
        }
    }

    public void onHostPause(Activity activity) {
        ReactContext context = mCurrentReactContext;
        if (context != null && activity == mCurrentActivity) {
            context.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (activity == mCurrentActivity) {
            mCurrentActivity = null;
            ReactContext context = mCurrentReactContext;
            if (context != null) {
                context.onHostDestroy();
            }
        }
    }
}
