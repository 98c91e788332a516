/*
 * The host's part, for the Robolectric host: it plays the page at the stored origin through the
 * WebView provider stand-in (answering the app's scripts, finishing loads, posting messages).
 * Used by NorriMexStart and the tests.
 */
package com.norrimex.stubs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.norrimex.app.PlayerSurface;
import com.norrimex.app.RendererGuard;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.chromium.support_lib_glue.ShadowProviderWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.shadows.ShadowLooper;

public final class PagePart {
    public static final String HOST_LISTENER = "NorriMexHost";

    private PagePart() {
    }

    /** The WebView the activity shows, or null. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers each script the app is waiting on; a null answer leaves its callback uncalled. */
    public static void answer(WebView web, Function<String, String> page) {
        for (ShadowProviderWebView.Script script : ((ShadowProviderWebView) shadowOf(web)).takePending()) {
            String result = page.apply(script.source);
            if (script.callback != null && result != null) script.callback.onReceiveValue(result);
        }
    }

    /** The page's answers up to its first screen: the renderer probe, then a ready surface. */
    public static String firstScreen(String script) {
        if (RendererGuard.PROBE_JS.equals(script)) return RendererGuard.PROBE_RESULT;
        for (com.norrimex.app.Assignment role : com.norrimex.app.Assignment.values()) {
            if (PlayerSurface.INSTANCE.ready(role).equals(script)) return "true";
        }
        return "null";
    }

    /** Plays the page from the blank document to its first screen: probe, load, hello, surface. */
    public static WebView open(Activity activity, String origin) throws Throwable {
        // Work that the app has begun on its own loopers (the light guard's registration) ends
        // before the clock moves, as no clock jumps on a device.
        shadowOf(getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        // The app's guard tick, once a second, asks the renderer probe.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        WebView web = webView(activity);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        answer(web, PagePart::firstScreen);
        shadowOf(getMainLooper()).idle();
        post(web, "{\"v\":1,\"type\":\"hello\"}", origin);
        shadowOf(getMainLooper()).idle();
        answer(web, PagePart::firstScreen);
        shadowOf(getMainLooper()).idle();
        return web;
    }

    /** Posts a message from the page's main frame at this origin to the app's NorriMexHost. */
    public static void post(WebView web, String message, String origin) throws Throwable {
        SupportLibReflectionUtil.post(web, HOST_LISTENER, message, origin, true);
    }

    /** Every message the app sent to the page in this WebView, oldest first. */
    public static List<String> received(WebView web) {
        SupportLibReflectionUtil.Listener listener = SupportLibReflectionUtil.listener(web, HOST_LISTENER);
        return listener == null ? List.of() : listener.replies;
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        if (view instanceof WebView web) texts.add("[page " + web.getUrl() + "]");
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), texts);
        }
    }
}
