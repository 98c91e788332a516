/*
 * Stand-in, for the Robolectric host: the binder driver between the app's process and
 * LightGuardService's ":guard" process, which here share one JVM. A binder that crosses arrives
 * on the other side as a Crossing (an IBinder that is not a Binder, one per binder), and a binder
 * that comes home arrives as itself. Each call through a Crossing runs as an incoming transaction
 * with the app's uid and the calling side's pid. The page side's pid is a child process ("cat",
 * which ends with this JVM; one per application, not restarted once stopped), so that the guard's
 * real pidfd pin has a live process to open, probe and stop. Joined in by ShadowGuardContext,
 * ShadowCrossingParcel and ShadowAdoptedDescriptor.
 */
package com.norrimex.stubs;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

public final class GuardProcess {
    private static final Map<IBinder, Crossing> crossings = new WeakHashMap<>();
    /** The side that receives the call this thread runs: true for the guard, null outside calls. */
    private static final ThreadLocal<Boolean> receiving = new ThreadLocal<>();
    private static java.lang.Process page;
    private static Object owner;

    private GuardProcess() {
    }

    /** The pid that stands for the page's process: a child of this JVM, one per application. */
    private static synchronized int pagePid() {
        if (page == null || owner != RuntimeEnvironment.getApplication()) {
            if (page != null) page.destroy();
            try {
                page = new ProcessBuilder("cat").start();
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
            owner = RuntimeEnvironment.getApplication();
        }
        return (int) page.pid();
    }

    /** Whether the current page process is still running. */
    public static synchronized boolean pageAlive() {
        return page != null && page.isAlive();
    }

    /** The binder as the given side sees it. */
    static synchronized IBinder toSide(IBinder binder, boolean guard) {
        if (binder instanceof Crossing crossing) return crossing.guard == guard ? crossing.target : crossing;
        return binder == null ? null : crossings.computeIfAbsent(binder, local -> new Crossing(local, !guard));
    }

    /** A binder read from a parcel: crossed to the side that receives the current call. */
    static IBinder arrive(IBinder binder) {
        Boolean guard = receiving.get();
        return guard == null ? binder : toSide(binder, guard);
    }

    static final class Crossing implements IBinder {
        final IBinder target;
        /** Whether the target lives in the guard's process. */
        final boolean guard;

        Crossing(IBinder target, boolean guard) {
            this.target = target;
            this.guard = guard;
        }

        @Override
        public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int caller = guard ? pagePid() : Process.myPid();
            ShadowBinder.CallingIdentity previous = ShadowBinder.setCallingIdentityForCurrentThread(
                    ShadowBinder.CallingIdentity.newBuilder().setUid(Process.myUid()).setPid(caller)
                            .setUserHandle(Process.myUserHandle()).build());
            Boolean side = receiving.get();
            receiving.set(guard);
            try {
                return target.transact(code, data, reply, flags);
            } finally {
                receiving.set(side);
                ShadowBinder.setCallingIdentityForCurrentThread(previous);
            }
        }

        @Override
        public String getInterfaceDescriptor() throws RemoteException {
            return target.getInterfaceDescriptor();
        }

        @Override
        public boolean pingBinder() {
            return target.pingBinder();
        }

        @Override
        public boolean isBinderAlive() {
            return target.isBinderAlive();
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public void dump(FileDescriptor fd, String[] args) {
        }

        @Override
        public void dumpAsync(FileDescriptor fd, String[] args) {
        }

        @Override
        public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                ShellCallback callback, ResultReceiver result) {
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
            target.linkToDeath(recipient, flags);
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            return target.unlinkToDeath(recipient, flags);
        }
    }
}
