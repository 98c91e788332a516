/*
 * Defines a Binder interface with ten calls and the code that carries them between processes. A
 * caller turns an IBinder into an ILightGuard through Stub.asInterface, which returns either the
 * object already living in this process or a Proxy. Each Proxy method packs the interface token
 * and its arguments into a Parcel, sends it synchronously under the method's transaction code and
 * unpacks the reply. On the receiving side Stub.onTransact reads the same fields, calls the method
 * an implementation supplies and writes the result back. Transaction codes, argument order and
 * reply layout form one wire format that both processes must share.
 */
package com.norrimex.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract in the usual stub shape: Stub receives calls, Proxy sends them and Default
 * answers locally. Proxy writes and onTransact reads the arguments in the same order, owner first.
 * If one side changes that order, values land in the wrong parameters.
 */
public interface ILightGuard extends IInterface {
    /**
     * Sent as the interface token at the start of every call and checked by enforceInterface on
     * receipt; it also keys attachInterface and queryLocalInterface, so a descriptor changed on
     * only one side makes every incoming call from the other side fail the token check.
     */
    String DESCRIPTOR = "com.norrimex.app.ILightGuard";

    /**
     * registerHost and registerHostStatus take the same three arguments in the same wire order and
     * differ only in the reply: an int read back as a boolean versus a string that may be null.
     */
    boolean registerHost(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException;
    String registerHostStatus(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException;
    boolean proveEndpoint(IBinder owner, String generation, String challenge) throws RemoteException;
    String healthStatus(IBinder owner, String generation, String token) throws RemoteException;
    boolean arm(IBinder owner, String generation, String token) throws RemoteException;
    boolean check(IBinder owner, String generation, String token) throws RemoteException;
    boolean renew(IBinder owner, String generation, String token, String challenge) throws RemoteException;
    boolean confirmedOff(IBinder owner, String generation, String token) throws RemoteException;
    void abort(IBinder owner, String generation, String token) throws RemoteException;
    /**
     * The only call with no arguments: its request carries just the interface token, and its reply
     * carries an int.
     */
    int legacyGroupTarget() throws RemoteException;

    /**
     * Receiving side: an implementation extends Stub and supplies the ten methods, and because
     * Stub is itself a Binder, that same instance is the object passed to other processes.
     */
    abstract class Stub extends Binder implements ILightGuard {
        /**
         * Codes run consecutively in declaration order, from FIRST_CALL_TRANSACTION for
         * registerHost up to FIRST_CALL_TRANSACTION + 9 for legacyGroupTarget; inserting or
         * reordering a constant shifts every later code, so a peer built with the old numbering
         * would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_registerHost = FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_registerHostStatus = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_proveEndpoint = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_healthStatus = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_arm = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_check = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_renew = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_confirmedOff = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_abort = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_legacyGroupTarget = FIRST_CALL_TRANSACTION + 9;

        /**
         * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface finds
         * it when the caller shares its process.
         */
        public Stub() {
            this.attachInterface(this, ILightGuard.DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When queryLocalInterface finds an ILightGuard in this
         * process, that object is returned as is and calls become plain method calls with no
         * parceling; otherwise a new Proxy wraps the binder, so two lookups of the same remote
         * binder yield two different Proxy objects.
         */
        public static ILightGuard asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(ILightGuard.DESCRIPTOR);
            if (((iin != null) && (iin instanceof ILightGuard))) {
                return ((ILightGuard) iin);
            }
            return new Proxy(obj);
        }

        /**
         * The stub is its own Binder, so this returns the very object that was handed out to
         * callers.
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Only codes in the user call range get the token check, which throws if the caller wrote
         * a different descriptor; INTERFACE_TRANSACTION is answered with the descriptor before the
         * switch. Each case reads arguments in exactly the order the matching Proxy method wrote
         * them, then writes writeNoException before the result, which is the header Proxy's
         * readException consumes.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(ILightGuard.DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(ILightGuard.DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_registerHost: {
                    // Java evaluates arguments left to right, so the three reads consume owner,
                    // then the callback binder, then generation. A null callback sent by the
                    // caller arrives as a null binder, and asInterface turns it into a null
                    // ILightGuardCallback instead of a Proxy.
                    boolean result = registerHost(data.readStrongBinder(), ILightGuardCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; Proxy reads any nonzero
                    // value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerHostStatus: {
                    String result = registerHostStatus(data.readStrongBinder(), ILightGuardCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    // writeString accepts null, so a null status from the implementation reaches
                    // the caller as null.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_proveEndpoint: {
                    boolean result = proveEndpoint(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_healthStatus: {
                    String result = healthStatus(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_arm: {
                    boolean result = arm(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_check: {
                    boolean result = check(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_renew: {
                    // Four reads, one more than the other token-carrying calls: owner, generation,
                    // token, then challenge.
                    boolean result = renew(data.readStrongBinder(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_confirmedOff: {
                    boolean result = confirmedOff(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // The reply holds only the no-exception header and no value, yet the call is still
                // synchronous and the caller waits for it to finish.
                case TRANSACTION_abort:
                    abort(data.readStrongBinder(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_legacyGroupTarget: {
                    // The int is sent unchanged, so whatever the implementation returns, such as
                    // Default's 0, reaches the caller as is.
                    int result = legacyGroupTarget();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Unknown codes and the other system transactions are left to
                    // Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side, used when the implementation lives in another process. Each method obtains
         * its parcels, writes the token and arguments, transacts with flags 0 so the thread blocks
         * until the remote returns, lets readException rethrow any exception the remote reported,
         * reads the result, and recycles both parcels in finally even when transact or
         * readException throws.
         */
        private static class Proxy implements ILightGuard {
            /**
             * Remote binder, set once in the constructor and used for every transact.
             */
            private android.os.IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Answers from the local constant without contacting the remote; it is not one of the
             * ILightGuard methods.
             */
            public java.lang.String getInterfaceDescriptor() {
                return ILightGuard.DESCRIPTOR;
            }

            @Override
            public boolean registerHost(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    // writeStrongInterface writes callback.asBinder(), or null when callback is
                    // null; it pairs with the second readStrongBinder in onTransact, which
                    // rebuilds the callback.
                    data.writeStrongInterface(callback);
                    data.writeString(generation);
                    mRemote.transact(Stub.TRANSACTION_registerHost, data, reply, 0);
                    reply.readException();
                    // Must match the writeInt in the registerHost case; reading a string here
                    // would misparse the reply.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String registerHostStatus(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeStrongInterface(callback);
                    data.writeString(generation);
                    mRemote.transact(Stub.TRANSACTION_registerHostStatus, data, reply, 0);
                    reply.readException();
                    // A null from readString means the implementation returned null.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean proveEndpoint(IBinder owner, String generation, String challenge) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(challenge);
                    mRemote.transact(Stub.TRANSACTION_proveEndpoint, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String healthStatus(IBinder owner, String generation, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_healthStatus, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean arm(IBinder owner, String generation, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_arm, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean check(IBinder owner, String generation, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_check, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean renew(IBinder owner, String generation, String token, String challenge) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    // The challenge goes after the token, matching the four reads in
                    // onTransact.
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    // A challenge written before the token would land in the token parameter on
                    // the receiving side.
                    data.writeString(challenge);
                    mRemote.transact(Stub.TRANSACTION_renew, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean confirmedOff(IBinder owner, String generation, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_confirmedOff, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void abort(IBinder owner, String generation, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    data.writeStrongBinder(owner);
                    data.writeString(generation);
                    data.writeString(token);
                    mRemote.transact(Stub.TRANSACTION_abort, data, reply, 0);
                    // Only the exception header is read, since abort has no result.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int legacyGroupTarget() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(ILightGuard.DESCRIPTOR);
                    // Nothing but the token is written, matching the argument-free case in
                    // onTransact.
                    mRemote.transact(Stub.TRANSACTION_legacyGroupTarget, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Local placeholder: the boolean methods answer false, the two string methods null,
     * legacyGroupTarget 0, and abort does nothing. asBinder returns null, so writing a Default
     * into a Parcel sends a null binder.
     */
    class Default implements ILightGuard {
        @Override
        public boolean registerHost(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException {
            return false;
        }
        @Override
        public String registerHostStatus(IBinder owner, ILightGuardCallback callback, String generation) throws RemoteException {
            return null;
        }
        @Override
        public boolean proveEndpoint(IBinder owner, String generation, String challenge) throws RemoteException {
            return false;
        }
        @Override
        public String healthStatus(IBinder owner, String generation, String token) throws RemoteException {
            return null;
        }
        @Override
        public boolean arm(IBinder owner, String generation, String token) throws RemoteException {
            return false;
        }
        @Override
        public boolean check(IBinder owner, String generation, String token) throws RemoteException {
            return false;
        }
        @Override
        public boolean renew(IBinder owner, String generation, String token, String challenge) throws RemoteException {
            return false;
        }
        @Override
        public boolean confirmedOff(IBinder owner, String generation, String token) throws RemoteException {
            return false;
        }
        @Override
        public void abort(IBinder owner, String generation, String token) throws RemoteException {
        }
        @Override
        public int legacyGroupTarget() throws RemoteException {
            return 0;
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
