/*
 * Lets one process ask another for the current asin string, position and duration over Binder.
 * Each Proxy getter sends only an interface token with its code. Stub.onTransact on the other side
 * calls the matching abstract getter, writes the success marker and then the value, and Proxy
 * reads the marker before the value. Stub.asInterface returns a registered local object directly
 * and a Proxy otherwise. When transact reports the code as unhandled and a default implementation
 * is set, Proxy asks that default instead; Default returns null and zeros.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlaybackSdkEventContext extends IInterface {

    String getAsin() throws RemoteException;

    long getCurrentPosition() throws RemoteException;

    long getDuration() throws RemoteException;

    public abstract static class Stub extends Binder implements PlaybackSdkEventContext {

        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventContext";

        /**
         * Codes 1, 2 and 3 select getAsin, getCurrentPosition and getDuration; both processes must
         * map them the same way.
         */
        static final int TRANSACTION_getAsin = 1;

        static final int TRANSACTION_getCurrentPosition = 2;

        static final int TRANSACTION_getDuration = 3;

        public Stub() {
            // Registers under the descriptor so asInterface can return this object itself when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; a local binder gives its own object, so getters run as plain calls; any
         * other binder is wrapped in a new Proxy.
         */
        public static PlaybackSdkEventContext asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof PlaybackSdkEventContext)) {
                return (PlaybackSdkEventContext) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Accepts only the first non-null implementation, returning true; later or null arguments
         * return false and change nothing.
         */
        public static boolean setDefaultImpl(PlaybackSdkEventContext playbackSdkEventContext) {
            if (Proxy.sDefaultImpl == null && playbackSdkEventContext != null) {
                Proxy.sDefaultImpl = playbackSdkEventContext;
                return true;
            }
            return false;
        }

        public static PlaybackSdkEventContext getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getAsin /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    String asin = getAsin();
                    // The no-exception marker must come before the value, because Proxy calls
                    // readException first and only then readString; reversing the order would
                    // misread the reply.
                    reply.writeNoException();
                    reply.writeString(asin);
                    return true;
                case TRANSACTION_getCurrentPosition /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    long currentPosition = getCurrentPosition();
                    reply.writeNoException();
                    // Written as a long, and Proxy reads it back with readLong; the same pairing
                    // holds for duration below.
                    reply.writeLong(currentPosition);
                    return true;
                case TRANSACTION_getDuration /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    long duration = getDuration();
                    reply.writeNoException();
                    reply.writeLong(duration);
                    return true;
                // Answered with the descriptor alone, without a token check.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PlaybackSdkEventContext {

            /**
             * Static, so one fallback is shared by every Proxy of this interface.
             */
            public static PlaybackSdkEventContext sDefaultImpl;

            /**
             * Remote binder that every getter sends its transaction to.
             */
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

            public String getAsin() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // On a handled transaction, or when no fallback is set, readException rethrows
                    // any exception sent by the other side; otherwise the asin string follows the
                    // marker.
                    if (this.mRemote.transact(TRANSACTION_getAsin, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readString();
                    }
                    // Reached only when transact returned false and a fallback exists; the value
                    // comes from that local object.
                    return Stub.getDefaultImpl().getAsin();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getCurrentPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same decision as getAsin, but the value after the marker is read as a long.
                    if (this.mRemote.transact(TRANSACTION_getCurrentPosition, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readLong();
                    }
                    return Stub.getDefaultImpl().getCurrentPosition();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_getDuration, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.readLong();
                    }
                    return Stub.getDefaultImpl().getDuration();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Returns null for the asin and 0 for position and duration; asBinder returns null.
     */
    class Default implements PlaybackSdkEventContext {

        public IBinder asBinder() {
            return null;
        }

        public String getAsin() throws RemoteException {
            return null;
        }

        public long getCurrentPosition() throws RemoteException {
            return 0;
        }

        public long getDuration() throws RemoteException {
            return 0;
        }
    }
}
