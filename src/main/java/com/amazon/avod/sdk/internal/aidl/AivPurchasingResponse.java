/*
 * Carries two Bundle-valued callbacks between processes over Binder. A caller holding an IBinder
 * goes through Stub.asInterface, which returns the in-process object when the binder is local and
 * otherwise a Proxy. The Proxy writes an interface token, a presence flag and the Bundle into a
 * Parcel and sends it with a transaction code. On the other side, Stub.onTransact checks the
 * token, rebuilds the Bundle and calls the matching abstract method. Proxy.sDefaultImpl is one
 * static fallback shared by every Proxy of this interface, and it is used only when transact
 * reports the code as unhandled.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AivPurchasingResponse extends IInterface {

    void onOutOfBandNotification(Bundle bundle) throws RemoteException;

    void onPurchaseResponse(Bundle bundle) throws RemoteException;

    public abstract static class Stub extends Binder implements AivPurchasingResponse {

        /**
         * Interface name that Proxy writes as the token and onTransact checks. The same literal is
         * also spelled out inline throughout this class, so a rename must change every copy, or
         * tokens stop matching and enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse";

        /**
         * Transaction codes are the wire contract with the other process: Proxy sends 1 for
         * out-of-band notifications and 2 for purchase responses, and both sides must use the same
         * numbers.
         */
        static final int TRANSACTION_onOutOfBandNotification = 1;

        static final int TRANSACTION_onPurchaseResponse = 2;

        public Stub() {
            // Registers this object as the local implementation under the descriptor. This is what
            // lets asInterface hand back this same object, rather than a Proxy, when caller and
            // callee share a process.
            attachInterface(this, "com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
        }

        /**
         * A null binder yields null. A binder whose local interface is of this type is returned as
         * is, so calls become direct Java calls. Any other binder is wrapped in a new Proxy on
         * each call.
         */
        public static AivPurchasingResponse asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
            if (queryLocalInterface != null && (queryLocalInterface instanceof AivPurchasingResponse)) {
                return (AivPurchasingResponse) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Sets the fallback only once. The first non-null argument wins and returns true; later
         * calls, or a null argument, return false and leave the fallback unchanged.
         */
        public static boolean setDefaultImpl(AivPurchasingResponse aivPurchasingResponse) {
            if (Proxy.sDefaultImpl == null && aivPurchasingResponse != null) {
                Proxy.sDefaultImpl = aivPurchasingResponse;
                return true;
            }
            return false;
        }

        public static AivPurchasingResponse getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Shared by both cases. It stays null when the sender wrote a 0 flag, so the callback
            // receives null for a null Bundle.
            Bundle bundle = null;
            switch (code) {
                case TRANSACTION_onOutOfBandNotification /*1*/:
                    data.enforceInterface("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
                    // Reads the presence flag that Proxy writes before the Bundle: 1 means a
                    // Bundle follows, 0 means null.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onOutOfBandNotification(bundle);
                    // Marks success in the reply; Proxy's readException consumes this marker
                    // before returning.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPurchaseResponse /*2*/:
                    data.enforceInterface("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onPurchaseResponse(bundle);
                    reply.writeNoException();
                    return true;
                // This code is answered by writing only the descriptor, without a token check.
                case 1598968902:
                    reply.writeString("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AivPurchasingResponse {

            /**
             * Static, so a single fallback serves all Proxy instances of this interface in the
             * process.
             */
            public static AivPurchasingResponse sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse";
            }

            public void onOutOfBandNotification(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
                    // Writes 1 and then the Bundle, or only 0 for null, matching the read in
                    // onTransact.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // If transact returns true, or returns false with no fallback set, the reply
                    // is checked for an exception sent by the other side. Only a false return with
                    // a fallback set routes the call to sDefaultImpl locally.
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onOutOfBandNotification(bundle);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onPurchaseResponse(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onPurchaseResponse(bundle);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op callbacks with no binder behind them; asBinder returns null.
     */
    class Default implements AivPurchasingResponse {

        public IBinder asBinder() {
            return null;
        }

        public void onOutOfBandNotification(Bundle bundle) throws RemoteException {
        }

        public void onPurchaseResponse(Bundle bundle) throws RemoteException {
        }
    }
}
