// Stand-in for React Native's com.facebook.react.bridge.Promise: how a native method answers a JS
// call. PromiseImpl is the host's implementation that records the outcome.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(String message);

    void reject(Throwable reason);
}
