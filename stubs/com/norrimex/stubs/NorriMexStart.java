/*
 * The start, for the Robolectric host: launches MainActivity as a user does, with the stand-ins
 * (keystore registered, preparation server running, LightGuardService bound for the cards role),
 * plays the page only as far as the user's first screen and prints what the screen shows, the
 * messages the page received and the light guard's log. Settings: -Dnorrimex.origin and
 * -Dnorrimex.role, saved before the launch.
 */
package com.norrimex.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebView;
import com.norrimex.app.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorriMexStart {
    @Test
    public void start() throws Throwable {
        AndroidKeyStoreStandIn.register();
        PreparationServer.start();
        Application application = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = application.getSharedPreferences("configuration", 0);
        String origin = System.getProperty("norrimex.origin");
        String role = System.getProperty("norrimex.role");
        if (origin != null) prefs.edit().putString("origin", origin).commit();
        if (role != null) prefs.edit().putString("assignment", role).commit();
        if ("cards".equals(prefs.getString("assignment", "player"))) PagePart.bindGuard(application);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        String saved = prefs.getString("origin", "");
        WebView web = PagePart.open(activity, saved);
        // The light guard registers on its own thread; give it a moment, then let its answer land.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        System.out.println("Origin: " + saved + ", role: " + prefs.getString("assignment", "player"));
        System.out.println("Screen:");
        PagePart.screen(activity).forEach(text -> System.out.println("  " + text));
        System.out.println("Messages the page received:");
        if (web != null) PagePart.received(web).forEach(message -> System.out.println("  " + message));
        System.out.println("Light guard:");
        for (String tag : new String[] {"NorriMexLightReady", "NorriMexBinderGuard"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) System.out.println("  " + tag + " " + item.msg);
        }
    }
}
