package com.norrimex.app

import android.webkit.WebView

/**
 * Asks activity.trusted on every call, so results follow current state.
 */
internal class TrustedViewPredicate(
    private val activity: MainActivity
) : (WebView) -> Boolean by { view -> activity.trusted(view) }
