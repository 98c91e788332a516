/*
 * Checks WebViewDisposer on Robolectric's main looper. A graceful disposal runs CLEANUP_JS in the
 * page and finishes, calling back once, either on the page's answer or at a 300 ms deadline.
 * Finishing detaches the WebView from its parent and destroys it. rendererGone finishes a pending
 * disposal at once, and finishAll ends the ones still waiting.
 */
package com.norrimex.app

import android.os.Handler
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.time.Duration
import org.chromium.support_lib_glue.ShadowProviderWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewDisposerTest {
    /**
     * The handler runs on the main looper, so deadlines pass only when a test idles that looper.
     */
    private val disposer = WebViewDisposer(Handler(getMainLooper()))

    private fun attached(): WebView {
        val context = RuntimeEnvironment.getApplication()
        // The view is given a parent so the test can check that disposal detaches it.
        return WebView(context).also { FrameLayout(context).addView(it) }
    }

    @Test
    fun aGracefulDisposalAsksThePageToStopAndFinishesOnceOnItsAnswerOrTheDeadline() {
        val answered = attached()
        val results = mutableListOf<Boolean>()
        disposer.dispose(answered, gone = false, graceful = true) { results += it }
        // single() shows that exactly one script was sent to the page.
        val cleanup = (shadowOf(answered) as ShadowProviderWebView).takePending().single()
        assertEquals(WebViewDisposer.CLEANUP_JS, cleanup.source)
        assertTrue(results.isEmpty())
        cleanup.callback.onReceiveValue("true")
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300))
        // Idling past the deadline after the answer still leaves one result, so the deadline does
        // not call back a second time.
        assertEquals(listOf(true), results)
        assertNull(answered.parent)
        assertTrue(shadowOf(answered).wasDestroyCalled())
        val silent = attached()
        disposer.dispose(silent, gone = false, graceful = true) { results += it }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(299))
        assertEquals(1, results.size)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        // A page that never answers finishes at exactly 300 ms, also reporting true.
        assertEquals(listOf(true, true), results)
    }

    @Test
    fun aDeadRendererFinishesAtOnceWithoutTouchingItsClients() {
        val web = attached()
        val client = WebViewClient()
        web.webViewClient = client
        var result: Boolean? = null
        disposer.dispose(web, gone = false, graceful = true) { result = it }
        disposer.rendererGone(web)
        // This finishes without idling the looper.
        assertEquals(true, result)
        assertTrue(shadowOf(web).webViewClient === client)
        val pending = attached()
        disposer.dispose(pending, gone = false, graceful = true) { result = false }
        disposer.finishAll()
        // The callback ignores its argument and writes false over the earlier true, so this shows
        // only that finishAll ran the pending callback.
        assertEquals(false, result)
    }
}
