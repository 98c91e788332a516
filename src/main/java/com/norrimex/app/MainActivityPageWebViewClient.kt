/*
 * Turns WebView navigation and lifecycle callbacks into MainActivity state for one configured
 * origin. The URL overrides block any navigation the origin does not match. A page start clears
 * trust. A commit-visible or finish event on a matching URL marks the page trusted, readies the
 * activity and reveals the prepared surface. Page callbacks from any view other than the
 * activity's current one are ignored. SSL errors are cancelled and recorded, and a lost renderer
 * either starts page recovery or goes to the disposer.
 */
package com.norrimex.app

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class MainActivityPageWebViewClient(
    private val configured: TrustedOrigin,
    private val activity: MainActivity,
    currentOwner: (WebView) -> Boolean,
    mainFailureLatched: () -> Boolean,
    recordDiagnostic: (ConnectionDiagnostic) -> Unit
) : ConnectionErrorWebViewClient(
    configured,
    currentOwner,
    mainFailureLatched,
    recordDiagnostic
) {
    /**
     * Returning true stops the WebView from loading, so every URL outside the configured origin is
     * refused here.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !configured.matches(request.url.toString())

    /**
     * The older string overload applies the same origin rule.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        !configured.matches(url)

    override fun onGamePageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (view !== activity.view) return
        activity.invalidatePage()
        // Trust is dropped at each start, so the page stays untrusted until a matching commit or
        // finish restores it.
        activity.pageTrusted = false
        activity.rendererGuard.navigating()
    }

    override fun onGamePageCommitVisible(view: WebView, url: String) {
        if (view !== activity.view) return
        activity.pageTrusted = view === activity.view && configured.matches(url)
        if (activity.pageTrusted) {
            activity.ready()
            activity.revealPreparedSurface(view)
        }
        activity.updateVisible()
    }

    override fun onGamePageFinished(view: WebView, url: String) {
        if (view !== activity.view || !configured.matches(url)) return
        activity.pageTrusted = true
        activity.ready()
        activity.revealPreparedSurface(view)
        activity.updateVisible()
        activity.rendererGuard.documentFinished()
        activity.recoveryEvent(RecoveryDiagnostics.Event.DOCUMENT)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancelled before the view check, so SSL errors are refused even for views that are no
        // longer current.
        handler.cancel()
        if (view !== activity.view) return
        // When the error carries no URL, the configured page URL is reported instead.
        val nativeError = ConnectionDiagnostic.network(
            System.currentTimeMillis(),
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
            true,
            error.url ?: configured.pageUrl,
            configured,
            null
        )
        activity.recordConnectionDiagnostic(nativeError, configured)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        when {
            view === activity.view -> {
                activity.lightGuard?.abort()
                activity.recoveryEvent(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
                        RecoveryDiagnostics.Event.GONE_CRASH
                    } else {
                        RecoveryDiagnostics.Event.GONE_KILLED
                    }
                )
                activity.recoverPage(configured, RendererGuard.Failure.RENDERER_GONE, true)
            }
            // A retiring view's renderer loss is only reported to the disposer and triggers no
            // recovery.
            view === activity.retiringView -> activity.disposer.rendererGone(view)
        }
        // Returning true reports the loss as handled, so WebView does not end the app process.
        return true
    }
}
