/*
 * Turns WebView load callbacks into ConnectionDiagnostic records and page lifecycle hooks. Every
 * callback first checks currentOwner, so events from a WebView that is not the current one are
 * ignored. Error callbacks are converted and passed to diagnostic. Page started and commit-visible
 * events reach the open onGame hooks only while mainFailureLatched returns false, and page
 * finished additionally needs a URL that trusted matches. Subclasses override the hooks, not the
 * final callbacks.
 */
package com.norrimex.app

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

open class ConnectionErrorWebViewClient(
    private val trusted: TrustedOrigin,
    private val currentOwner: (WebView) -> Boolean,
    private val mainFailureLatched: () -> Boolean,
    private val diagnostic: (ConnectionDiagnostic) -> Unit
) : WebViewClient() {

    /**
     * Counts non-main-frame events over the client's lifetime; nothing in this class resets it.
     */
    private var resourceCount = 0

    private fun receive(view: WebView, event: ConnectionDiagnostic) {
        if (!currentOwner(view)) return
        // The counter is compared before it is incremented, so counts 0 to 19 pass and the 21st
        // resource error is dropped; main-frame events skip the cap.
        if (!event.isForMainFrame && resourceCount++ >= 20) return
        diagnostic(event)
    }

    final override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        receive(view, ConnectionDiagnostic.http(
            System.currentTimeMillis(), response.statusCode, request.isForMainFrame,
            request.url.toString(), trusted, response.responseHeaders
        ))
    }

    final override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        receive(view, ConnectionDiagnostic.network(
            System.currentTimeMillis(), error.errorCode, request.isForMainFrame,
            request.url.toString(), trusted, error.description?.toString()
        ))
    }

    @Suppress("DEPRECATION")
    final override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        receive(view, ConnectionDiagnostic.network(
            System.currentTimeMillis(), errorCode, true, failingUrl, trusted, description
        ))
    }

    final override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (currentOwner(view) && !mainFailureLatched()) onGamePageStarted(view, url, favicon)
    }

    final override fun onPageCommitVisible(view: WebView, url: String) {
        if (currentOwner(view) && !mainFailureLatched()) onGamePageCommitVisible(view, url)
    }

    final override fun onPageFinished(view: WebView, url: String) {
        if (currentOwner(view) && !mainFailureLatched() && trusted.matches(url)) onGamePageFinished(view, url)
    }

    protected open fun onGamePageStarted(view: WebView, url: String, favicon: Bitmap?) = Unit
    protected open fun onGamePageCommitVisible(view: WebView, url: String) = Unit
    protected open fun onGamePageFinished(view: WebView, url: String) = Unit
}
