/*
 * The start, for the Robolectric host: launches MainActivity as a user does, with the stand-ins
 * (keystore registered, preparation server running, LightGuardService bound in its own process
 * through GuardProcess), plays the page only as far as the user's first screen and prints what the
 * screen shows, the messages the page received and the light guard's log. A cards page also plays
 * the guard's first step: once the registration has landed, its session turns active and it sends
 * hello on NorriMexLightGuard. Settings: -Dnorrimex.origin and -Dnorrimex.role, saved before the
 * launch.
 */
package com.norrimex.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.WebView;
import com.norrimex.app.MainActivity;
import java.util.List;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        String saved = prefs.getString("origin", "");
        WebView web = PagePart.open(activity, saved);
        String hello = null;
        if (web != null && "cards".equals(prefs.getString("assignment", "player"))) {
            // The light guard registers on its own thread; wait for its answer to land.
            for (int wait = 0; wait < 100 && !landed(); wait++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            List<String> received = PagePart.received(web);
            long epoch = new JSONObject(received.stream().filter(m -> m.contains("\"ready\"")).reduce((a, b) -> b).orElseThrow()).getLong("epoch");
            PagePart.post(web, "{\"v\":1,\"type\":\"session\",\"epoch\":" + epoch + ",\"session\":1,\"active\":true,\"wanted\":false}", saved);
            shadowOf(getMainLooper()).idle();
            SupportLibReflectionUtil.post(web, "NorriMexLightGuard", "{\"v\":2,\"id\":1,\"type\":\"hello\"}", saved, true);
            List<String> replies = SupportLibReflectionUtil.listener(web, "NorriMexLightGuard").replies;
            for (int wait = 0; wait < 100 && replies.isEmpty(); wait++) {
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
            }
            hello = replies.isEmpty() ? "(no answer)" : replies.get(0);
        }
        System.out.println("Origin: " + saved + ", role: " + prefs.getString("assignment", "player"));
        System.out.println("Screen:");
        PagePart.screen(activity).forEach(text -> System.out.println("  " + text));
        System.out.println("Messages the page received:");
        if (web != null) PagePart.received(web).forEach(message -> System.out.println("  " + message));
        if (hello != null) System.out.println("Light guard hello: " + hello);
        System.out.println("Light guard:");
        for (String tag : new String[] {"NorriMexLightReady", "NorriMexBinderGuard"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) System.out.println("  " + tag + " " + item.msg);
        }
    }

    private static boolean landed() {
        return ShadowLog.getLogsForTag("NorriMexLightReady").stream().anyMatch(item -> item.msg.contains("\"reason\""));
    }
}
