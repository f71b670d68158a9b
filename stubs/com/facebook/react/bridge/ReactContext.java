// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the app context the native
// modules live in. It holds the registered modules, the resumed activity, and hands calls to JS
// modules (such as the device event emitter) to whoever listens.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    /** Receives what native code sends to JS through the device event emitter. */
    public interface DeviceEventListener {
        void onEvent(String eventName, Object data);
    }

    private final Map<Class<?>, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final List<DeviceEventListener> mDeviceEventListeners = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        for (DeviceEventListener listener : mDeviceEventListeners) {
            listener.onEvent(eventName, data);
        }
    };
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getClass(), module);
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        return moduleClass.cast(mNativeModules.get(moduleClass));
    }

    public void addDeviceEventListener(DeviceEventListener listener) {
        mDeviceEventListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is served here. React Native hands out a JS-side proxy for
        // any JavaScriptModule interface, but in this stub every other interface throws.
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) mEmitter;
        }
        throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public boolean hasCurrentActivity() {
        return mCurrentActivity.get() != null;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * Empty in this stub, whereas React Native also notifies its lifecycle event listeners on
     * pause.
     */
    public void onHostPause() {
    }

    public void onHostDestroy() {
        mCurrentActivity = new WeakReference<>(null);
    }
}
