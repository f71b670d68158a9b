package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

import com.amazon.avod.sdk.ConnectionListener;

/**
 * A binding to one AIDL service of the Amazon Instant Video app whose {@link #getService()} waits
 * until the service is connected. The service is found by the interface's name as the intent
 * action, in the installed app's package.
 *
 * @param <T> the AIDL interface of the service
 */
public class BlockingBindingConnection<T extends IInterface> {

    /**
     * Turns the binder delivered on connection into the AIDL interface.
     */
    public interface BinderAsInterface<T> {
        T asInterface(IBinder service);
    }

    private final Context mContext;
    private final Class<T> mInterfaceClass;
    private final SdkServiceConnection<T> mConnection;
    private final AivPackageDetector mPackageDetector;

    public BlockingBindingConnection(final Context context, final Class<T> interfaceClass,
            final SdkServiceConnection<T> connection) {
        mContext = ArgUtils.verifyNotNull(context, "context");
        mInterfaceClass = ArgUtils.verifyNotNull(interfaceClass, "interfaceClass");
        mConnection = ArgUtils.verifyNotNull(connection, "connection");
        mPackageDetector = new AivPackageDetector(context.getPackageManager());
    }

    public BlockingBindingConnection(final Context context, final Class<T> interfaceClass,
            final BinderAsInterface<T> binderAsInterface, final ConnectionListener connectionListener) {
        this(context, interfaceClass, new SdkServiceConnection<T>(context, binderAsInterface, connectionListener));
    }

    /**
     * @return the intent naming the service, in the installed app's package if there is one
     */
    private Intent getServiceIntent() {
        final Intent intent = new Intent(mInterfaceClass.getName());
        final String packageName = mPackageDetector.getAIVPackageName();
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    /**
     * @return whether the installed app has a service for this interface
     */
    public boolean canBind() {
        return mPackageDetector.getAIVPackageName() != null
                && !mContext.getPackageManager().queryIntentServices(getServiceIntent(), 0).isEmpty();
    }

    /**
     * Starts binding; the connection arrives later on the main thread.
     *
     * @return whether the bind was accepted
     */
    public boolean bind() {
        return mConnection.bindService(getServiceIntent(), Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        mConnection.disconnect(mContext, getServiceIntent());
    }

    public boolean isConnected() {
        return mConnection.isConnected();
    }

    public boolean isBinding() {
        return mConnection.isBinding();
    }

    /**
     * Blocks until the service is connected; never call it on the main thread.
     */
    public T getService() throws InterruptedException {
        return mConnection.getService();
    }
}
