/*
 * Stand-in for the WebView provider's support-library glue, which the Robolectric host lacks.
 * androidx.webkit loads this class by name through WebView.getWebViewClassLoader(). It reports
 * WEB_MESSAGE_LISTENER supported, records each addWebMessageListener per WebView (refusing a name
 * already added, as the provider does), lets the page's part post a string message to a named
 * listener as a given source origin and frame, and collects what the app posts back through
 * JavaScriptReplyProxy. It runs no JavaScript and answers nothing by itself.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** One addWebMessageListener call: its allowed origin rules and the app's listener. */
    public static final class Listener {
        public final String[] rules;
        final InvocationHandler handler;
        /** Every message the app posted back through this listener's reply proxies, in order. */
        public final List<String> replies = new ArrayList<>();

        Listener(String[] rules, InvocationHandler handler) {
            this.rules = rules;
            this.handler = handler;
        }
    }

    private static final Map<WebView, Map<String, Listener>> listeners = new IdentityHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler provider(WebView view) {
        return (proxy, method, args) -> {
            Map<String, Listener> named = listeners(view);
            switch (method.getName()) {
                case "addWebMessageListener":
                    if (named.containsKey((String) args[0])) {
                        throw new IllegalArgumentException("jsObjectName " + args[0] + " was already added.");
                    }
                    named.put((String) args[0], new Listener((String[]) args[1], (InvocationHandler) args[2]));
                    return null;
                case "removeWebMessageListener":
                    named.remove((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static synchronized Map<String, Listener> listeners(WebView view) {
        return listeners.computeIfAbsent(view, key -> new LinkedHashMap<>());
    }

    /** The listener that the app added to this WebView under this name, or null. */
    public static Listener listener(WebView view, String name) {
        return listeners(view).get(name);
    }

    /** Posts a string message from the page to the named listener, as the page's part. */
    public static void post(WebView view, String name, String message, String sourceOrigin, boolean mainFrame)
            throws Throwable {
        Listener target = listener(view, name);
        if (target == null) throw new IllegalStateException("No listener " + name);
        InvocationHandler data = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return message;
                case "getPorts":
                    return new InvocationHandler[0];
                case "getSupportedFeatures":
                    return new String[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    target.replies.add((String) args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        target.handler.invoke(null, onPostMessage, new Object[] {view, data, Uri.parse(sourceOrigin), mainFrame, reply});
    }
}
