/*
 * Delivers download state and progress updates, each carried as an optional Bundle, from one
 * process to a listener in another over Binder. Proxy writes an interface token, a presence flag
 * and the Bundle, then sends them with the event's code. On the listener's side, Stub.onTransact
 * checks the token, rebuilds the Bundle or uses null, and calls the matching abstract method.
 * Stub.asInterface returns a local object directly and wraps other binders in a Proxy. Proxy falls
 * back to a single static default listener only when transact reports the code as unhandled.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SdkDownloadEventListener extends IInterface {

    void onDownloadProgressChange(Bundle bundle) throws RemoteException;

    void onDownloadStateChange(Bundle bundle) throws RemoteException;

    public abstract static class Stub extends Binder implements SdkDownloadEventListener {

        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener";

        /**
         * State change is 1 and progress change is 2, the reverse of the order the methods are
         * declared in. The codes, not the declaration order, are what both sides must agree on.
         */
        static final int TRANSACTION_onDownloadProgressChange = 2;

        static final int TRANSACTION_onDownloadStateChange = 1;

        public Stub() {
            // Registers this object under the descriptor so asInterface can return it directly in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local listener for an in-process binder, and
         * otherwise a new Proxy.
         */
        public static SdkDownloadEventListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof SdkDownloadEventListener)) {
                return (SdkDownloadEventListener) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Sets the fallback only once: the first non-null listener wins and returns true, and any
         * later or null argument returns false.
         */
        public static boolean setDefaultImpl(SdkDownloadEventListener sdkDownloadEventListener) {
            if (Proxy.sDefaultImpl == null && sdkDownloadEventListener != null) {
                Proxy.sDefaultImpl = sdkDownloadEventListener;
                return true;
            }
            return false;
        }

        public static SdkDownloadEventListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Used by both event cases. It stays null when the flag read is 0, so the listener
            // receives null for a missing Bundle.
            Bundle bundle = null;
            switch (code) {
                case TRANSACTION_onDownloadStateChange /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    // A non-zero flag means Proxy wrote a Bundle right after it; 0 means no Bundle
                    // follows.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onDownloadStateChange(bundle);
                    // Success marker that Proxy's readException consumes before returning.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDownloadProgressChange /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onDownloadProgressChange(bundle);
                    reply.writeNoException();
                    return true;
                // Answered with the descriptor alone, without a token check.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements SdkDownloadEventListener {

            /**
             * Static, so a single fallback listener is shared by every Proxy of this interface.
             */
            public static SdkDownloadEventListener sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onDownloadStateChange(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and the Bundle, or only 0 for null, matching the flag read in
                    // onTransact.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // When transact returns true, or returns false with no fallback set, any
                    // exception from the listener's side is rethrown here. Only a false return
                    // with a fallback set calls the fallback instead.
                    if (this.mRemote.transact(TRANSACTION_onDownloadStateChange, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onDownloadStateChange(bundle);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDownloadProgressChange(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same decision as onDownloadStateChange, using code 2.
                    if (this.mRemote.transact(TRANSACTION_onDownloadProgressChange, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onDownloadProgressChange(bundle);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op listener whose asBinder returns null.
     */
    class Default implements SdkDownloadEventListener {

        public IBinder asBinder() {
            return null;
        }

        public void onDownloadProgressChange(Bundle bundle) throws RemoteException {
        }

        public void onDownloadStateChange(Bundle bundle) throws RemoteException {
        }
    }
}
