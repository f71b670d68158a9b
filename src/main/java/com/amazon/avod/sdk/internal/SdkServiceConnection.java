package com.amazon.avod.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.amazon.avod.sdk.ConnectionListener;

import java.lang.reflect.InvocationTargetException;

/**
 * Class that represents a connection to a remote process.
 *
 * @param <T> the available service interface required.
 */
public class SdkServiceConnection<T extends IInterface> extends ForegroundUserServiceConnection {

    /**
     * Guards mBound and mServiceHolder, and is the monitor that getService waits on and
     * onServiceConnected notifies.
     */
    private final Object mConnectionNotifier = new Object();

    protected volatile T mServiceHolder = null;

    private volatile boolean mBound = false;

    private volatile boolean mBinding = false;

    private final Context mContext;

    private final BlockingBindingConnection.BinderAsInterface<T> mBinderAsInterface;

    private final ConnectionListener mConnectionListener;

    /**
     * Constructor.
     * @param context The context of the {@link android.app.Application} or
     *                {@link android.app.Service} instance.
     * @param binderAsInterface The object used to bind callbacks to your code.
     * @param connectionListener The listener to receive notifications of connection events.
     */
    protected SdkServiceConnection(
            final Context context,
            final BlockingBindingConnection.BinderAsInterface<T> binderAsInterface,
            final ConnectionListener connectionListener) {
        mContext = context;
        mBinderAsInterface = binderAsInterface;
        mConnectionListener = connectionListener;
    }

    /**
     * Binds to the service, for the foreground user where possible.
     */
    boolean bindService(final Intent intent, final int flags) {
        // Set before binding and cleared only in onServiceConnected, so it stays true if the bind
        // fails or never connects.
        mBinding = true;
        // Any reflection failure or unknown foreground profile falls back to a plain bindService
        // for the current user.
        try {
            // Try to bind for the foreground user.
            return bindForForegroundUser(mContext, intent, this, flags);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException |
                InvocationTargetException | IllegalStateException e) {
            // The foreground-profile bind is unavailable; fall back to a plain bind.
            return mContext.bindService(intent, this, flags);
        }
    }

    /**
     * Disconnect from the service, and call {@link Context#stopService(android.content.Intent)}.
     * @param context calls are made to this object.
     * @param intent stop service is called.
     */
    public void disconnect(final Context context, final Intent intent) {
        synchronized (mConnectionNotifier) {
            // Unbinds only after a connection was reported; a bind that is still pending is not
            // undone here.
            if (mBound) {
                try {
                    context.unbindService(this);
                } catch (IllegalArgumentException e) {
                    Log.w("AmazonInstantVideoSDK", "SDK attempted to unbind a "
                            + "service that was no longer bound");
                }
                // Cleared even if unbinding threw, so a second disconnect does nothing.
                mBound = false;
                // stopService runs only when a connection had been reported.
                context.stopService(intent);
            }
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Log a message that the connection was successful.
        Log.i("AmazonInstantVideoSDK", String.format("SDK connected to AIV: %s",
                name.toShortString()));

        synchronized (mConnectionNotifier) {
            // State is set before the listener callback and the notify, so code run from the
            // callback sees isConnected as true.
            mBound = true;
            mBinding = false;
            mServiceHolder = mBinderAsInterface.asInterface(binder);
            onServiceConnectedInner();
            // Wakes every thread blocked in getService.
            mConnectionNotifier.notifyAll();
        }
    }

    /**
     * The service has connected, lets send a callback to the connection listener.
     */
    protected void onServiceConnectedInner() {
        mConnectionListener.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Log.w("AmazonInstantVideoSDK", String.format("SDK disconnected from AIV: %s",
                name.toShortString()));

        synchronized (mConnectionNotifier) {
            // mBound stays true here. isConnected turns false through the null holder alone, and
            // getService blocks until a reconnect.
            mServiceHolder = null;
            mConnectionListener.onServiceDisconnected();
        }
    }

    /**
     * Notifies whether the Connection is established.
     * @return true if the connection is established, false otherwise.
     */
    boolean isConnected() {
        // Both are checked because mBound survives a service disconnect while the holder does not.
        return mServiceHolder != null && mBound;
    }

    /**
     * Check whether the service is in the process of being bound to.
     *
     * @return true if the service is currently being bound, false otherwise
     */
    boolean isBinding() {
        return mBinding;
    }

    /**
     * Returns an Object representation of communication channel (such as a Binder),
     * waiting until the service is connected.
     * @return whatever object represents the communication channel.
     */
    T getService() throws InterruptedException {
        T ret;
        synchronized (mConnectionNotifier) {
            // The loop absorbs spurious wakeups. There is no timeout, so it blocks until a
            // connection arrives or the thread is interrupted.
            while (mServiceHolder == null) {
                mConnectionNotifier.wait();
            }

            ret = mServiceHolder;
        }
        // Runs outside the lock, after the service has been obtained.
        getServiceInner();
        return ret;
    }

    /**
     * Callback method for service retrieval.
     */
    protected void getServiceInner() {
        return;
    }
}
