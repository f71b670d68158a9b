// Stand-in for React Native's com.facebook.react.bridge.PromiseImpl: records what the promise was
// settled with (the first settlement wins) and lets the caller wait for it.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Unlike React Native's PromiseImpl, which is built with resolve and reject callbacks and passes
 * the outcome on to JS, this stub takes none and only stores the outcome for await and the
 * getters.
 */
public class PromiseImpl implements Promise {
    private final CountDownLatch mSettled = new CountDownLatch(1);
    private boolean mRejected;
    private Object mValue;
    private String mCode;
    private String mMessage;
    private Throwable mThrowable;

    @Override
    public void resolve(Object value) {
        settle(false, value, null, null, null);
    }

    @Override
    public void reject(String code, String message) {
        settle(true, null, code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settle(true, null, code, throwable != null ? throwable.getMessage() : null, throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        settle(true, null, code, message, throwable);
    }

    @Override
    public void reject(String message) {
        settle(true, null, null, message, null);
    }

    @Override
    public void reject(Throwable reason) {
        settle(true, null, null, reason != null ? reason.getMessage() : null, reason);
    }

    private synchronized void settle(boolean rejected, Object value, String code, String message, Throwable throwable) {
        if (mSettled.getCount() == 0) {
            return;
        }
        mRejected = rejected;
        mValue = value;
        mCode = code;
        mMessage = message;
        mThrowable = throwable;
        mSettled.countDown();
    }

    /** Waits up to the given time; true once settled. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return mSettled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return mSettled.getCount() == 0;
    }

    public synchronized boolean isRejected() {
        return mRejected;
    }

    public synchronized Object getValue() {
        return mValue;
    }

    public synchronized String getCode() {
        return mCode;
    }

    public synchronized String getMessage() {
        return mMessage;
    }

    public synchronized Throwable getThrowable() {
        return mThrowable;
    }
}
