/*
 * Checks how failed page loads become a report that can be shared. URLs are cut down to the
 * trusted origin plus known paths, error descriptions and two response headers survive only in
 * known forms, and a history keeps the first main-frame failure as primary. The http and network
 * helpers build entries for the trusted origin with timestamp 0, so each test varies only the
 * status, the frame or the error code.
 */
package com.norrimex.app

import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionDiagnosticTest {
    private val trusted = TrustedOrigin.parse("https://play.norrimex.app")

    private fun http(status: Int, main: Boolean = true, headers: Map<String, String>? = null) =
        ConnectionDiagnostic.http(0L, status, main, "https://play.norrimex.app/", trusted, headers)

    private fun network(code: Int, main: Boolean = true, description: String? = null) =
        ConnectionDiagnostic.network(0L, code, main, "https://play.norrimex.app/app.js", trusted, description)

    @Test
    fun urlsKeepOnlyTheTrustedOriginAndKnownPaths() {
        fun safe(address: String) = ConnectionDiagnostic.safeUrl(address, trusted)
        // Host case, the default port 443, the query and the fragment are all dropped, leaving the
        // origin and the kept path.
        assertEquals("https://play.norrimex.app/app.js", safe("https://PLAY.norrimex.app:443/app.js?token=1#x"))
        // An unknown path is replaced whole, while a cdn-cgi path keeps its first segment, and an
        // origin with no path gains "/".
        assertEquals("https://play.norrimex.app/[redacted]", safe("https://play.norrimex.app/players/anna"))
        assertEquals("https://play.norrimex.app/cdn-cgi/[redacted]", safe("https://play.norrimex.app/cdn-cgi/challenge/1"))
        assertEquals("https://play.norrimex.app/", safe("https://play.norrimex.app"))
        assertEquals("https://challenges.cloudflare.com/[redacted]", safe("https://challenges.cloudflare.com/turnstile"))
        // A non-default port or plain http counts as another origin even with the same host.
        assertEquals("[other-origin]/[redacted]", safe("https://play.norrimex.app:8443/app.js"))
        assertEquals("[other-origin]/[redacted]", safe("http://play.norrimex.app/app.js"))
        // An address of over 8,200 characters, or one with a space in the host, is reported as
        // invalid rather than cut short.
        assertEquals("[invalid-url]", safe("https://play.norrimex.app/" + "a".repeat(8_200)))
        assertEquals("[invalid-url]", safe("https://play norrimex"))
    }

    @Test
    fun descriptionsAndCloudflareHeadersAreRedactedUnlessKnown() {
        // A known error code keeps its net:: prefix and loses the trailing address. An unknown
        // code or free text becomes [redacted], and blank input gives null.
        assertEquals("net::ERR_CONNECTION_REFUSED", ConnectionDiagnostic.safeDescription("ERR_CONNECTION_REFUSED at 10.0.0.2"))
        assertEquals("[redacted]", ConnectionDiagnostic.safeDescription("net::ERR_SECRET_THING"))
        assertEquals("[redacted]", ConnectionDiagnostic.safeDescription("user anna failed"))
        assertNull(ConnectionDiagnostic.safeDescription(" "))
        // Header names match whatever their case and are written in the report's own spelling.
        // Values in a known form are kept, other values are redacted, and a missing header is
        // shown as unavailable.
        val kept = http(403, headers = mapOf("cf-ray" to "0123456789abcdef-AMS", "CF-Mitigated" to "challenge")).text()
        assertTrue(kept.contains("CF-Ray: 0123456789abcdef-AMS"))
        assertTrue(kept.contains("cf-mitigated: challenge"))
        val redacted = http(403, headers = mapOf("CF-Ray" to "anna", "cf-mitigated" to "block")).text()
        assertTrue(redacted.contains("CF-Ray: [redacted]") && redacted.contains("cf-mitigated: [redacted]"))
        assertTrue(http(500).text().contains("CF-Ray: unavailable"))
    }

    @Test
    fun theFirstMainFailureStaysPrimaryAndLaterOnesOnlyFillItsGaps() {
        val history = ConnectionDiagnosticHistory()
        // A failed resource in a subframe never counts as the main failure.
        history.add(network(WebViewClient.ERROR_CONNECT, main = false))
        assertFalse(history.hasMainFailure)
        history.add(http(502))
        // The 502 stays primary, and the later main timeout only fills in the error code and
        // description it lacked; the two together are reported as main-document-error.
        history.add(network(WebViewClient.ERROR_TIMEOUT, description = "net::ERR_TIMED_OUT"))
        val primary = history.primary!!
        assertEquals(502, primary.statusCode)
        assertEquals(WebViewClient.ERROR_TIMEOUT, primary.webViewErrorCode)
        assertEquals("net::ERR_TIMED_OUT", primary.webViewDescription)
        assertEquals("main-document-error", primary.kind)
        history.beginAttempt()
        assertFalse(history.hasMainFailure)
    }

    @Test
    fun theReportCapsCallbacksAndSanitisesVersions() {
        val history = ConnectionDiagnosticHistory()
        // Twelve main callbacks and 25 resource errors are capped at 10 and 20, and status 501 is
        // one of those dropped.
        repeat(12) { history.add(http(500 + it)) }
        repeat(25) { history.add(network(WebViewClient.ERROR_IO, main = false)) }
        val text = history.text("1.0.4-debug", 35, "124.0 beta")
        assertTrue(text.startsWith("NorriMex 1.0.4-debug\nAndroid API: 35\nWebView: unavailable\n"))
        assertTrue(text.contains("MAIN CALLBACKS (10)"))
        assertTrue(text.contains("RESOURCE ERRORS — not the main cause (20)"))
        assertFalse(text.contains("statusCode: 501"))
        // A version string with markup, or a WebView version that is not all dotted numbers, is
        // reported as unavailable.
        assertTrue(history.text("1.0.4 <script>", 35, "124.0.6367.82").startsWith("NorriMex unavailable\nAndroid API: 35\nWebView: 124.0.6367.82"))
        assertTrue(ConnectionDiagnosticHistory().text("1.0.4", 35, null).contains("No main-document failure"))
    }

    @Test
    fun onlyMainFrameFailuresRetryAndAStatusCodeDecidesAlone() {
        // A main-frame 503 retries and the same status in a subframe does not. A 404 stays
        // unretried even with a timeout added, because a status code decides alone. A host lookup
        // error retries and a failed SSL handshake does not.
        assertTrue(ConnectionRetryPolicy.automaticRetry(http(503)))
        assertFalse(ConnectionRetryPolicy.automaticRetry(http(503, main = false)))
        assertFalse(ConnectionRetryPolicy.automaticRetry(http(404).supplement(network(WebViewClient.ERROR_TIMEOUT))))
        assertTrue(ConnectionRetryPolicy.automaticRetry(network(WebViewClient.ERROR_HOST_LOOKUP)))
        assertFalse(ConnectionRetryPolicy.automaticRetry(network(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)))
    }
}
