/*
 * Carries playback state changes back from the video app to the SDK. The SDK side extends Stub to
 * receive them, and the app side calls through a Proxy. Each call sends the state string followed
 * by a binder for a PlaybackSdkEventContext. The receiver then queries that context itself for
 * details.
 */
package com.amazon.avod.sdk.internal.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Playback state callback from the video app; the context answers what is playing and where.
 */
public interface PlaybackSdkEventListener extends IInterface {

    void onPlaybackStateChange(String playbackState, PlaybackSdkEventContext context) throws RemoteException;

    public abstract static class Stub extends Binder implements PlaybackSdkEventListener {

        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.PlaybackSdkEventListener";

        static final int TRANSACTION_onPlaybackStateChange = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PlaybackSdkEventListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof PlaybackSdkEventListener) {
                return (PlaybackSdkEventListener) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onPlaybackStateChange:
                    data.enforceInterface(DESCRIPTOR);
                    // The arguments are read in the order the proxy writes them, string first and
                    // then binder. The context comes back as a binder interface, so each call made
                    // on it is a further call to the other process.
                    onPlaybackStateChange(data.readString(),
                            PlaybackSdkEventContext.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PlaybackSdkEventListener {

            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onPlaybackStateChange(String playbackState, PlaybackSdkEventContext context)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(playbackState);
                    // A null context travels as a null binder, and on the receiving side
                    // asInterface turns it back into null.
                    data.writeStrongBinder(context != null ? context.asBinder() : null);
                    // Flags of 0 make this a blocking call that returns only after the receiver's
                    // onPlaybackStateChange has finished on the other side.
                    this.mRemote.transact(TRANSACTION_onPlaybackStateChange, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
