/*
 * Removes a WebView from its parent, resets its clients, destroys it and reports through done
 * whether each step succeeded. A graceful disposal stores its finish runnable in pending, posts it
 * with a 300 ms delay and runs the cleanup script, whose callback also calls it; rendererGone and
 * finishAll can trigger it sooner.
 */
package com.norrimex.app

import android.os.Handler
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Detaches and destroys WebViews. A graceful disposal first asks the page to stop
 * its media and finishes on the script callback or after a fixed deadline,
 * whichever comes first.
 */
class WebViewDisposer(private val handler: Handler) {
    private val pending = mutableMapOf<WebView, Runnable>()
    /**
     * WebViews whose renderer is gone; these skip stopLoading and the client resets.
     */
    private val dead = mutableSetOf<WebView>()

    fun rendererGone(web: WebView) {
        dead += web
        pending[web]?.run()
    }

    fun dispose(web: WebView, gone: Boolean, graceful: Boolean, done: (Boolean) -> Unit) {
        val isolated = runCatching { (web.parent as? ViewGroup)?.removeView(web) }.isSuccess
        var finished = false
        val finish = Runnable {
            // The timeout, script callback and early triggers may all fire; only the first does
            // the work.
            if (finished) return@Runnable
            finished = true
            pending.remove(web)?.let(handler::removeCallbacks)
            val cleaned = runCatching {
                if (!gone && web !in dead) {
                    web.stopLoading()
                    web.webChromeClient = WebChromeClient()
                    web.webViewClient = WebViewClient()
                }
                web.removeAllViews()
            }.isSuccess
            val destroyed = runCatching { web.destroy() }.isSuccess
            dead -= web
            done(isolated && cleaned && destroyed)
        }

        if (gone || !graceful) {
            finish.run()
        } else {
            pending[web] = finish
            handler.postDelayed(finish, 300)
            // If evaluateJavascript throws, finish runs immediately rather than waiting out the
            // timeout.
            if (!runCatching { web.evaluateJavascript(CLEANUP_JS) { finish.run() } }.isSuccess) finish.run()
        }
    }

    /**
     * Copies the values because each finish removes itself from pending.
     */
    fun finishAll() = pending.values.toList().forEach(Runnable::run)

    companion object {
        const val CLEANUP_JS =
            "(function(){try{if(typeof stop==='function')stop()}catch(e){};try{document.querySelectorAll('video,audio').forEach(function(v){var s=v.srcObject;if(s&&s.getTracks)s.getTracks().forEach(function(t){t.stop()});v.srcObject=null;v.pause()})}catch(e){};return true})()"
    }
}
