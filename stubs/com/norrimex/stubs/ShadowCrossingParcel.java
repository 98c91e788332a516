/*
 * Stand-in, for the Robolectric host: a Parcel shadow through which a binder read inside a call
 * between the app's and the guard's processes arrives as that side sees it (GuardProcess).
 * Registered for all runs by robolectric.properties.
 */
package com.norrimex.stubs;

import android.os.IBinder;
import android.os.Parcel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

@Implements(Parcel.class)
public class ShadowCrossingParcel extends ShadowParcel {
    @Implementation
    protected static IBinder nativeReadStrongBinder(long nativePtr) {
        return GuardProcess.arrive(ShadowParcel.nativeReadStrongBinder(nativePtr));
    }
}
