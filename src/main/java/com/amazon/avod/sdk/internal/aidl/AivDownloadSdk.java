/*
 * Defines the Binder call contract of the download service and both ends of it. Stub is the
 * service side: onTransact checks the interface token and turns each transaction code back into a
 * call on the implementation, then writes a no-exception marker and the result into the reply.
 * Proxy is the client side: it writes the token and arguments into a Parcel, transacts and waits,
 * rethrows any exception the peer wrote, and reads the result. Both sides must agree on the codes,
 * the argument order and the Bundle null flag.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Download entry points of the video app's SDK service. Requests and answers are Bundles keyed by
 * {@link com.amazon.avod.sdk.ParameterKeys.SdkDownloadParameters}.
 */
public interface AivDownloadSdk extends IInterface {

    Bundle enqueue(Bundle request) throws RemoteException;

    Bundle remove(List<String> downloadKeys) throws RemoteException;

    Bundle query(List<String> downloadKeys) throws RemoteException;

    Bundle getDownloadDetails(Bundle request) throws RemoteException;

    Bundle getDownloadabilityState(Bundle request) throws RemoteException;

    boolean enableDownloadQueue() throws RemoteException;

    boolean disableDownloadQueue() throws RemoteException;

    int getPreferredBitrate(String videoFormat) throws RemoteException;

    int getBitrateForKey(String bitrateKey) throws RemoteException;

    boolean canPlayHd() throws RemoteException;

    void attachDownloadEventListener(SdkDownloadEventListener listener) throws RemoteException;

    public abstract static class Stub extends Binder implements AivDownloadSdk {

        /**
         * Proxy writes this as the interface token of every call and onTransact checks it.
         * asInterface also looks up a same-process implementation under it, so both ends must use
         * the same string.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivDownloadSdk";

        /**
         * Wire codes shared with the peer.
         */
        static final int TRANSACTION_enqueue = 1;
        static final int TRANSACTION_remove = 2;
        static final int TRANSACTION_query = 3;
        static final int TRANSACTION_getDownloadDetails = 4;
        static final int TRANSACTION_getDownloadabilityState = 5;
        static final int TRANSACTION_enableDownloadQueue = 6;
        static final int TRANSACTION_disableDownloadQueue = 7;
        static final int TRANSACTION_getPreferredBitrate = 8;
        static final int TRANSACTION_getBitrateForKey = 9;
        static final int TRANSACTION_canPlayHd = 10;
        /**
         * Must stay the highest code: onTransact treats every code from TRANSACTION_enqueue up to
         * this one as its own, and its default case handles this code.
         */
        static final int TRANSACTION_attachDownloadEventListener = 11;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static AivDownloadSdk asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must check the result.
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the implementation is called directly, with no parceling;
            // otherwise every call goes through a Proxy over the binder.
            if (queryLocalInterface instanceof AivDownloadSdk) {
                return (AivDownloadSdk) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Binder's built-in descriptor query is answered without reading data and before the
            // token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 11 go to Binder's own handling instead of the switch; for
            // example, code 12 never reaches it.
            if (code < TRANSACTION_enqueue || code > TRANSACTION_attachDownloadEventListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException for a token other than DESCRIPTOR, before
            // any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_enqueue:
                    // Arguments are read in the order Proxy wrote them after the token.
                    writeResult(reply, enqueue(readBundle(data)));
                    return true;
                case TRANSACTION_remove:
                    writeResult(reply, remove(data.createStringArrayList()));
                    return true;
                case TRANSACTION_query:
                    writeResult(reply, query(data.createStringArrayList()));
                    return true;
                case TRANSACTION_getDownloadDetails:
                    writeResult(reply, getDownloadDetails(readBundle(data)));
                    return true;
                case TRANSACTION_getDownloadabilityState:
                    writeResult(reply, getDownloadabilityState(readBundle(data)));
                    return true;
                case TRANSACTION_enableDownloadQueue:
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false; Proxy reads any nonzero
                    // value as true.
                    reply.writeInt(enableDownloadQueue() ? 1 : 0);
                    return true;
                case TRANSACTION_disableDownloadQueue:
                    reply.writeNoException();
                    reply.writeInt(disableDownloadQueue() ? 1 : 0);
                    return true;
                case TRANSACTION_getPreferredBitrate:
                    reply.writeNoException();
                    reply.writeInt(getPreferredBitrate(data.readString()));
                    return true;
                case TRANSACTION_getBitrateForKey:
                    reply.writeNoException();
                    reply.writeInt(getBitrateForKey(data.readString()));
                    return true;
                case TRANSACTION_canPlayHd:
                    reply.writeNoException();
                    reply.writeInt(canPlayHd() ? 1 : 0);
                    return true;
                // Only code 11 can reach here after the range check. The listener is attached
                // before the marker is written, so a failure while attaching leaves the reply
                // without a marker.
                default: // TRANSACTION_attachDownloadEventListener
                    attachDownloadEventListener(SdkDownloadEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
        }

        /**
         * A Bundle travels as a 1 flag and its contents, or a 0 flag alone for null.
         */
        static void writeBundle(final Parcel parcel, final Bundle bundle) {
            // A non-null Bundle becomes int 1 followed by its contents; null becomes int 0 alone.
            // readBundle mirrors this, so a null request arrives as null.
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(final Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        /**
         * The marker must come first, because Proxy's readException reads it before the result.
         */
        private static void writeResult(final Parcel reply, final Bundle result) {
            reply.writeNoException();
            writeBundle(reply, result);
        }

        private static class Proxy implements AivDownloadSdk {

            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Sends one two-way call; the caller reads the answer from the returned reply, which
             * it must recycle.
             */
            private Parcel call(final int code, final Parcel data) throws RemoteException {
                // On success the reply goes to the caller, who must recycle it; on failure it is
                // recycled here before the rethrow.
                final Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 makes this a two-way call that blocks until the peer's onTransact
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    // Reads the marker written by writeResult or writeNoException, and rethrows
                    // any exception the service sent in its place.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request Parcel is recycled on every path, so callers must not use it
                    // after call returns or throws.
                    data.recycle();
                }
            }

            private static Parcel start() {
                final Parcel data = Parcel.obtain();
                // Every request starts with the token that onTransact's enforceInterface checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private Bundle callForBundle(final int code, final Parcel data) throws RemoteException {
                final Parcel reply = call(code, data);
                try {
                    // The Bundle follows the marker, which readException in call has already
                    // consumed.
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Reads one int after the marker; it serves both boolean and int results.
             */
            private int callForInt(final int code, final Parcel data) throws RemoteException {
                final Parcel reply = call(code, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public Bundle enqueue(Bundle request) throws RemoteException {
                final Parcel data = start();
                writeBundle(data, request);
                return callForBundle(TRANSACTION_enqueue, data);
            }

            public Bundle remove(List<String> downloadKeys) throws RemoteException {
                final Parcel data = start();
                // writeStringList encodes a null list as length -1, so the Stub's
                // createStringArrayList gives back null.
                data.writeStringList(downloadKeys);
                return callForBundle(TRANSACTION_remove, data);
            }

            public Bundle query(List<String> downloadKeys) throws RemoteException {
                final Parcel data = start();
                data.writeStringList(downloadKeys);
                return callForBundle(TRANSACTION_query, data);
            }

            public Bundle getDownloadDetails(Bundle request) throws RemoteException {
                final Parcel data = start();
                writeBundle(data, request);
                return callForBundle(TRANSACTION_getDownloadDetails, data);
            }

            public Bundle getDownloadabilityState(Bundle request) throws RemoteException {
                final Parcel data = start();
                writeBundle(data, request);
                return callForBundle(TRANSACTION_getDownloadabilityState, data);
            }

            public boolean enableDownloadQueue() throws RemoteException {
                // Nonzero means true, matching the 1 or 0 that the Stub writes.
                return callForInt(TRANSACTION_enableDownloadQueue, start()) != 0;
            }

            public boolean disableDownloadQueue() throws RemoteException {
                return callForInt(TRANSACTION_disableDownloadQueue, start()) != 0;
            }

            public int getPreferredBitrate(String videoFormat) throws RemoteException {
                final Parcel data = start();
                data.writeString(videoFormat);
                return callForInt(TRANSACTION_getPreferredBitrate, data);
            }

            public int getBitrateForKey(String bitrateKey) throws RemoteException {
                final Parcel data = start();
                data.writeString(bitrateKey);
                return callForInt(TRANSACTION_getBitrateForKey, data);
            }

            public boolean canPlayHd() throws RemoteException {
                return callForInt(TRANSACTION_canPlayHd, start()) != 0;
            }

            public void attachDownloadEventListener(SdkDownloadEventListener listener) throws RemoteException {
                final Parcel data = start();
                // Sends the listener's binder so the service can call back into this process; a
                // null listener is sent as a null binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                // There is no result to read, so the reply is recycled as soon as readException
                // has checked it for an error.
                call(TRANSACTION_attachDownloadEventListener, data).recycle();
            }
        }
    }
}
