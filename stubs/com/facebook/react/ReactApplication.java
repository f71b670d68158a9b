// Stand-in for React Native's com.facebook.react.ReactApplication (the released package is an AAR
// with native code that cannot load on a JVM): an Application that owns a ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
