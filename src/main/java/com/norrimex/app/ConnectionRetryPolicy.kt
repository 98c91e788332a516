/*
 * Allows an automatic retry only for main-frame failures. If the failure has an HTTP status, it
 * must be 408, 429, 500 or 502 to 504. If it has no status, the WebView error code must be a
 * timeout, host-lookup, connect, IO or unknown error.
 */
package com.norrimex.app

import android.webkit.WebViewClient

object ConnectionRetryPolicy {
    fun automaticRetry(failure: ConnectionDiagnostic): Boolean = if (!failure.isForMainFrame)
        false
    else failure.statusCode?.let { it in setOf(408, 429, 500, 502, 503, 504) }
            ?: (failure.webViewErrorCode in setOf(
                WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_HOST_LOOKUP,
                WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_IO,
                WebViewClient.ERROR_UNKNOWN
            ))
}
