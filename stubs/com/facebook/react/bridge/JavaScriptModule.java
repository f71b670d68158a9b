// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: an interface whose calls
// go to the JS side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
