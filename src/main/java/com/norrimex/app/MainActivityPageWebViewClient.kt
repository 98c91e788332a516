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
     * Returning true blocks the load in this WebView, so only URLs matching the configured origin
     * can navigate here.
     */
    override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean =
        !configured.matches(request.url.toString())

    /**
     * This older overload applies the same origin rule as the request-based overload above.
     */
    override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean =
        !configured.matches(url)

    override fun onGamePageStarted(v: WebView, url: String, icon: Bitmap?) {
        // Callbacks from any WebView other than the current one, such as a retiring view, leave
        // activity state untouched.
        if (v !== activity.view) return
        activity.invalidatePage()
        activity.pageTrusted = false
        activity.rendererGuard.navigating()
    }

    override fun onGamePageCommitVisible(v: WebView, url: String) {
        if (v !== activity.view) return
        // A commit of a non-matching URL leaves pageTrusted false, so the surface is not revealed.
        activity.pageTrusted = v === activity.view && configured.matches(url)
        if (activity.pageTrusted) {
            activity.ready()
            activity.revealPreparedSurface(v)
        }
        activity.updateVisible()
    }

    override fun onGamePageFinished(v: WebView, url: String) {
        if (v !== activity.view || !configured.matches(url)) return
        activity.pageTrusted = true
        activity.ready()
        activity.revealPreparedSurface(v)
        activity.updateVisible()
        activity.rendererGuard.documentFinished()
        activity.recoveryEvent(RecoveryDiagnostics.Event.DOCUMENT)
    }

    override fun onReceivedSslError(v: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancel comes before the view check, so every SSL error is refused, but only the current
        // view records a diagnostic.
        handler.cancel()
        if (v !== activity.view) return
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

    override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
        when {
            v === activity.view -> {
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
            v === activity.retiringView -> activity.disposer.rendererGone(v)
        }
        // Returning true tells WebView the loss was handled, so the app process survives, even for
        // views matching neither branch.
        return true
    }
}
