/*
 * Defines the callback Binder interface that ILightGuard.registerHost and registerHostStatus carry
 * to the receiving side, using the same Stub, Proxy and Default layout. Stub.asInterface picks the
 * local object or a Proxy; Proxy writes the token and arguments, and Stub.onTransact reads them
 * back in the same order. Only attest waits for an answer. challenge and trip are sent one-way, so
 * the sender returns without waiting for the receiver and learns nothing of the outcome.
 */
package com.norrimex.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILightGuardCallback extends IInterface {
    /**
     * Must differ from ILightGuard's descriptor, because the token check is the only thing that
     * tells the two interfaces apart.
     */
    String DESCRIPTOR = "com.norrimex.app.ILightGuardCallback";

    boolean attest(IBinder binder, String generation, String challenge) throws RemoteException;
    void challenge(IBinder binder, String generation, String token, String challenge) throws RemoteException;
    void trip(IBinder binder, String generation) throws RemoteException;

    abstract class Stub extends Binder implements ILightGuardCallback {
        /**
         * These reuse the same numbers as ILightGuard's first three codes; that is harmless only
         * because enforceInterface rejects a call whose token names the other interface.
         */
        static final int TRANSACTION_attest = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_challenge = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_trip = FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, ILightGuardCallback.DESCRIPTOR);
        }

        /**
         * Returns null for null, the local object when one is registered under DESCRIPTOR in this
         * process, and otherwise a new Proxy.
         */
        public static ILightGuardCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(ILightGuardCallback.DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILightGuardCallback))) {
                return ((ILightGuardCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * attest writes the no-exception header and an int, while challenge and trip write
         * nothing, because a one-way call has no reply for the caller to read.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(ILightGuardCallback.DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(ILightGuardCallback.DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_attest: {
                    // Reads binder, generation and challenge in the order Proxy.attest writes
                    // them; the boolean goes back as 1 or 0.
                    boolean result = attest(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_challenge:
                    // Reads binder, generation, token and challenge in that order; nothing is
                    // written to reply, since the one-way sender is not waiting.
                    challenge(data.readStrongBinder(), data.readString(), data.readString(), data.readString());
                    return true;
                case TRANSACTION_trip:
                    // Only two fields follow the token: the binder and the generation.
                    trip(data.readStrongBinder(), data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Every method writes the token first, then its arguments; attest alone obtains a reply
         * parcel and transacts synchronously.
         */
        private static class Proxy implements ILightGuardCallback {
            private android.os.IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return ILightGuardCallback.DESCRIPTOR;
            }

            @Override
            public boolean attest(IBinder binder, String generation, String challenge) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuardCallback.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(generation);
                    data.writeString(challenge);
                    mRemote.transact(Stub.TRANSACTION_attest, data, reply, 0);
                    reply.readException();
                    // Any nonzero int from the receiver counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Only a request parcel is obtained: transact gets a null reply and FLAG_ONEWAY, so it
             * returns without waiting and there is no readException.
             */
            @Override
            public void challenge(IBinder binder, String generation, String token, String challenge) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuardCallback.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(generation);
                    data.writeString(token);
                    data.writeString(challenge);
                    mRemote.transact(Stub.TRANSACTION_challenge, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void trip(IBinder binder, String generation) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuardCallback.DESCRIPTOR);
                    data.writeStrongBinder(binder);
                    data.writeString(generation);
                    // One-way like challenge, so the only parcel to recycle is the request.
                    mRemote.transact(Stub.TRANSACTION_trip, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Local placeholder: attest answers false, challenge and trip do nothing, and asBinder returns
     * null.
     */
    class Default implements ILightGuardCallback {
        @Override
        public boolean attest(IBinder binder, String generation, String challenge) throws RemoteException {
            return false;
        }
        @Override
        public void challenge(IBinder binder, String generation, String token, String challenge) throws RemoteException {
        }
        @Override
        public void trip(IBinder binder, String generation) throws RemoteException {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
