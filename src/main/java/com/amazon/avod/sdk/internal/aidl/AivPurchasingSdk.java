/*
 * Lets a client ask another process to start a purchase and receive the outcome through a callback
 * object. purchase sends one string and purchaseV2 sends two, each followed by the
 * AivPurchasingResponse's binder. The receiving Stub.onTransact reads the strings in the same
 * order and turns the binder back into an AivPurchasingResponse through that interface's
 * asInterface, so results travel back over a separate channel. Stub.asInterface chooses a direct
 * local object or a Proxy. Proxy falls back to one static default implementation only when
 * transact reports the code as unhandled.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AivPurchasingSdk extends IInterface {

    void purchase(String str, AivPurchasingResponse aivPurchasingResponse) throws RemoteException;

    void purchaseV2(String str, String str2, AivPurchasingResponse aivPurchasingResponse) throws RemoteException;

    public abstract static class Stub extends Binder implements AivPurchasingSdk {

        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk";

        /**
         * Wire codes shared with the other process: purchase is 1 and purchaseV2 is 2.
         */
        static final int TRANSACTION_purchase = 1;

        static final int TRANSACTION_purchaseV2 = 2;

        public Stub() {
            // Registers this object under the descriptor so asInterface can return it directly in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a new Proxy.
         */
        public static AivPurchasingSdk asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof AivPurchasingSdk)) {
                return (AivPurchasingSdk) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * The first non-null implementation wins and returns true; any later call, or a null
         * argument, returns false.
         */
        public static boolean setDefaultImpl(AivPurchasingSdk aivPurchasingSdk) {
            if (Proxy.sDefaultImpl == null && aivPurchasingSdk != null) {
                Proxy.sDefaultImpl = aivPurchasingSdk;
                return true;
            }
            return false;
        }

        public static AivPurchasingSdk getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_purchase /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the string and then the callback binder, in the order Proxy.purchase
                    // wrote them. A null binder becomes a null callback through
                    // AivPurchasingResponse.Stub.asInterface.
                    purchase(data.readString(), com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_purchaseV2 /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads two strings in order and then the binder. Swapping the reads here or
                    // the writes in Proxy.purchaseV2 would pass the arguments in the wrong slots.
                    purchaseV2(data.readString(), data.readString(), com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse.Stub.asInterface(data.readStrongBinder()));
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

        private static class Proxy implements AivPurchasingSdk {

            /**
             * Static, so one fallback serves every Proxy of this interface in the process.
             */
            public static AivPurchasingSdk sDefaultImpl;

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

            public void purchase(String str, AivPurchasingResponse aivPurchasingResponse) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    // Sends the callback as a binder, or null when no callback is given. For a
                    // Stub the binder is the object itself; for a Proxy it is the remote binder
                    // that Proxy wraps.
                    data.writeStrongBinder(aivPurchasingResponse != null ? aivPurchasingResponse.asBinder() : null);
                    // A handled transaction, or one with no fallback set, rethrows any exception
                    // written by the other side. Only an unhandled code with a fallback set is
                    // redirected.
                    if (this.mRemote.transact(TRANSACTION_purchase, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    // The fallback receives the original Java arguments, not the parcel contents.
                    Stub.getDefaultImpl().purchase(str, aivPurchasingResponse);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void purchaseV2(String str, String str2, AivPurchasingResponse aivPurchasingResponse) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    data.writeString(str2);
                    data.writeStrongBinder(aivPurchasingResponse != null ? aivPurchasingResponse.asBinder() : null);
                    if (this.mRemote.transact(TRANSACTION_purchaseV2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().purchaseV2(str, str2, aivPurchasingResponse);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op purchase methods whose asBinder returns null.
     */
    class Default implements AivPurchasingSdk {

        public IBinder asBinder() {
            return null;
        }

        public void purchase(String str, AivPurchasingResponse aivPurchasingResponse) throws RemoteException {
        }

        public void purchaseV2(String str, String str2, AivPurchasingResponse aivPurchasingResponse) throws RemoteException {
        }
    }
}
