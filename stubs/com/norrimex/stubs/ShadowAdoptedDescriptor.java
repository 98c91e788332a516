/*
 * Stand-in, for the Robolectric host: ParcelFileDescriptor.adoptFd, which Robolectric lacks. The
 * descriptor keeps the adopted number for getFd() and closes it through libc on close().
 * Registered for all runs by robolectric.properties.
 */
package com.norrimex.stubs;

import android.os.ParcelFileDescriptor;
import com.sun.jna.NativeLibrary;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowAdoptedDescriptor extends ShadowParcelFileDescriptor {
    private int adopted = -1;

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor descriptor = new ParcelFileDescriptor(new FileDescriptor());
        ((ShadowAdoptedDescriptor) Shadow.extract(descriptor)).adopted = fd;
        return descriptor;
    }

    @Implementation
    @Override
    protected int getFd() {
        return adopted >= 0 ? adopted : super.getFd();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (adopted >= 0) NativeLibrary.getInstance("c").getFunction("close").invokeInt(new Object[] {adopted});
        adopted = -1;
        super.close();
    }
}
