// Stand-in for React Native's com.facebook.react.ReactNativeHost: holds the app's one
// ReactInstanceManager, made on first use from the host's packages and bundle file.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = createReactInstanceManager();
        }
        return mReactInstanceManager;
    }

    public boolean hasInstance() {
        return mReactInstanceManager != null;
    }

    protected ReactInstanceManager createReactInstanceManager() {
        String bundleFile = getJSBundleFile();
        JSBundleLoader loader = bundleFile != null
                ? (bundleFile.startsWith("assets://")
                        ? JSBundleLoader.createAssetLoader(mApplication, bundleFile, false)
                        : JSBundleLoader.createFileLoader(bundleFile))
                : JSBundleLoader.createAssetLoader(mApplication, "assets://" + getBundleAssetName(), false);
        // Unlike React Native, which also passes getJSMainModuleName() to the instance manager so
        // developer support can find the bundle on the dev server, this stub never reads that
        // name.
        return new ReactInstanceManager(mApplication, getPackages(), loader, getUseDeveloperSupport());
    }

    protected final Application getApplication() {
        return mApplication;
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getBundleAssetName() {
        return "index.android.bundle";
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
