/*
 * Stand-in, for the Robolectric host: a ContextImpl shadow that hands a bound service's binder to
 * the app's ServiceConnection as it arrives from the service's own process, through GuardProcess.
 * The service itself is created and bound by Robolectric's real bound services
 * (-Drobolectric.bindRealServices=true in the build). Registered for all runs by
 * robolectric.properties.
 */
package com.norrimex.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class ShadowGuardContext extends ShadowContextImpl {
    private static final Map<ServiceConnection, ServiceConnection> connections = new HashMap<>();

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        return super.bindService(service, crossing(connection), flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(crossing(connection));
    }

    private static synchronized ServiceConnection crossing(ServiceConnection app) {
        return connections.computeIfAbsent(app, own -> new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                own.onServiceConnected(name, GuardProcess.toSide(service, false));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                own.onServiceDisconnected(name);
            }

            @Override
            public void onBindingDied(ComponentName name) {
                own.onBindingDied(name);
            }

            @Override
            public void onNullBinding(ComponentName name) {
                own.onNullBinding(name);
            }
        });
    }
}
