/*
 * Stand-in, for the Robolectric host: a WebView shadow that points androidx.webkit at the
 * WebView provider stand-in (SupportLibReflectionUtil) through the sandbox class loader, and keeps
 * every evaluateJavascript script with its callback pending, in order, for the page's part to
 * answer. Registered for all runs by robolectric.properties.
 */
package org.chromium.support_lib_glue;

import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    /** A script the app evaluated, and the callback that waits for its result (or null). */
    public static final class Script {
        public final String source;
        public final ValueCallback<String> callback;

        Script(String source, ValueCallback<String> callback) {
            this.source = source;
            this.callback = callback;
        }
    }

    private final List<Script> pending = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowProviderWebView.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        pending.add(new Script(script, callback));
    }

    /** Takes the scripts still waiting, oldest first. */
    public List<Script> takePending() {
        List<Script> taken = new ArrayList<>(pending);
        pending.clear();
        return taken;
    }
}
