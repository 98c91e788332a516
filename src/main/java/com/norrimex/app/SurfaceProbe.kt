/*
 * Each run evaluates the player-surface readiness script in the owner view and reposts itself
 * after 100 ms until the result is the string true.
 */
package com.norrimex.app

import android.view.View
import android.webkit.WebView

// Polls the page until the player surface reports ready, then drops the loading overlay.
internal class SurfaceProbe(
    private val owner: WebView,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        // Stops without reposting once the owner is replaced, the page is untrusted or the
        // activity is closed.
        if (owner !== activity.view || !activity.pageTrusted || activity.closed) return
        activity.evaluateCurrent(owner, PlayerSurface.ready(activity.assignment)) { result ->
            if (owner !== activity.view || !activity.pageTrusted || activity.closed) {
                return@evaluateCurrent
            }
            if (result == "true") {
                activity.root.findViewWithTag<View>("pc101-loading")
                    ?.let(activity.root::removeView)
                owner.visibility = View.VISIBLE
                // Cleared so the activity no longer holds a finished probe.
                activity.surfaceProbe = null
                // READY is recorded only when the guard was not already running.
                if (activity.rendererGuard.phase != RendererGuard.Phase.RUNNING) {
                    activity.recoveryEvent(RecoveryDiagnostics.Event.READY)
                }
                activity.rendererGuard.surfaceReady()
                return@evaluateCurrent
            }
            activity.pageRetryHandler.postDelayed(this, 100L)
        }
    }
}
