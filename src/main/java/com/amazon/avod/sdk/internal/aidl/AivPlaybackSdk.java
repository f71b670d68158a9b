/*
 * Declares the binder contract between this SDK and the video app's playback service, with a Stub
 * that the service side extends and a private Proxy that the SDK talks through. The Proxy writes
 * the interface token, then at most one argument (a request Bundle or a listener binder), and
 * sends the call synchronously. Stub.onTransact checks the token, reads the same argument, calls
 * the matching method and writes back an exception marker followed by a Bundle. Both sides must
 * agree on each transaction code and on which codes carry a Bundle, or the parcels are read out of
 * step.
 */
package com.amazon.avod.sdk.internal.aidl;

import static com.amazon.avod.sdk.internal.aidl.AivDownloadSdk.Stub.readBundle;
import static com.amazon.avod.sdk.internal.aidl.AivDownloadSdk.Stub.writeBundle;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Playback entry points of the video app's SDK service. Requests and answers are Bundles keyed by
 * {@link com.amazon.avod.sdk.ParameterKeys}.
 */
public interface AivPlaybackSdk extends IInterface {

    Bundle queryPlaybackSupport() throws RemoteException;

    Bundle queryFeatureSupport() throws RemoteException;

    void play(Bundle request) throws RemoteException;

    void cacheContent(Bundle request) throws RemoteException;

    Bundle prepareVideo(Bundle request) throws RemoteException;

    Bundle teardownPreparedVideo() throws RemoteException;

    void forceRestartForProfilesIfNeeded() throws RemoteException;

    void attachPlaybackStateEventListener(PlaybackSdkEventListener listener) throws RemoteException;

    public abstract static class Stub extends Binder implements AivPlaybackSdk {

        /**
         * Token that the proxy writes at the head of every call and that the stub checks with
         * enforceInterface, so both sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk";

        /**
         * Wire codes, numbered 1 to 8 with no gaps; onTransact relies on that contiguous range.
         * Renumbering any of them breaks calls against a service built with the old numbers.
         */
        static final int TRANSACTION_queryPlaybackSupport = 1;
        static final int TRANSACTION_queryFeatureSupport = 2;
        static final int TRANSACTION_play = 3;
        static final int TRANSACTION_cacheContent = 4;
        static final int TRANSACTION_prepareVideo = 5;
        static final int TRANSACTION_teardownPreparedVideo = 6;
        static final int TRANSACTION_forceRestartForProfilesIfNeeded = 7;
        static final int TRANSACTION_attachPlaybackStateEventListener = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object directly when the service lives in this process, so no
         * parceling happens; otherwise the binder is wrapped in a Proxy.
         */
        public static AivPlaybackSdk asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof AivPlaybackSdk) {
                return (AivPlaybackSdk) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 8 go to Binder's own handling. A new transaction must raise this
            // upper bound and get its own case, or it lands in the default branch below.
            if (code < TRANSACTION_queryPlaybackSupport || code > TRANSACTION_attachPlaybackStateEventListener) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token the caller wrote differs from DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            Bundle result = null;
            switch (code) {
                case TRANSACTION_queryPlaybackSupport:
                    result = queryPlaybackSupport();
                    break;
                case TRANSACTION_queryFeatureSupport:
                    result = queryFeatureSupport();
                    break;
                case TRANSACTION_play:
                    // Only play, cacheContent and prepareVideo read a Bundle here; these are
                    // exactly the calls for which the proxy always writes a non-null Bundle.
                    play(readBundle(data));
                    break;
                case TRANSACTION_cacheContent:
                    cacheContent(readBundle(data));
                    break;
                case TRANSACTION_prepareVideo:
                    result = prepareVideo(readBundle(data));
                    break;
                case TRANSACTION_teardownPreparedVideo:
                    result = teardownPreparedVideo();
                    break;
                case TRANSACTION_forceRestartForProfilesIfNeeded:
                    forceRestartForProfilesIfNeeded();
                    break;
                // Only code 8 can reach this branch once the range check above has passed.
                default: // TRANSACTION_attachPlaybackStateEventListener
                    // A null binder from the caller yields a null listener, because asInterface
                    // returns null for it.
                    attachPlaybackStateEventListener(PlaybackSdkEventListener.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            reply.writeNoException();
            // Calls without an answer write a null Bundle, which the proxy does not read.
            writeBundle(reply, result);
            return true;
        }

        private static class Proxy implements AivPlaybackSdk {

            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Shared send path: writes the binder if one is given, otherwise the request if it is
             * non-null, otherwise nothing after the token. readException rethrows an exception
             * reported by the service, and the Bundle that follows is returned. Both parcels are
             * recycled even on failure.
             */
            private Bundle call(final int code, final Bundle request, final IBinder binder) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (binder != null) {
                        data.writeStrongBinder(binder);
                    } else if (request != null) {
                        writeBundle(data, request);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Bundle queryPlaybackSupport() throws RemoteException {
                return call(TRANSACTION_queryPlaybackSupport, null, null);
            }

            public Bundle queryFeatureSupport() throws RemoteException {
                return call(TRANSACTION_queryFeatureSupport, null, null);
            }

            public void play(Bundle request) throws RemoteException {
                // A null request is replaced with an empty Bundle, so the stub always finds the
                // Bundle it reads for this code.
                call(TRANSACTION_play, request != null ? request : new Bundle(), null);
            }

            public void cacheContent(Bundle request) throws RemoteException {
                call(TRANSACTION_cacheContent, request != null ? request : new Bundle(), null);
            }

            public Bundle prepareVideo(Bundle request) throws RemoteException {
                return call(TRANSACTION_prepareVideo, request != null ? request : new Bundle(), null);
            }

            public Bundle teardownPreparedVideo() throws RemoteException {
                return call(TRANSACTION_teardownPreparedVideo, null, null);
            }

            public void forceRestartForProfilesIfNeeded() throws RemoteException {
                call(TRANSACTION_forceRestartForProfilesIfNeeded, null, null);
            }

            /**
             * Does not go through call(): a null listener is still written, as a null binder, so
             * the stub's readStrongBinder stays in step. No answer Bundle is read.
             */
            public void attachPlaybackStateEventListener(PlaybackSdkEventListener listener) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    mRemote.transact(TRANSACTION_attachPlaybackStateEventListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
