/*
 * Builds redacted records of WebView HTTP and network failures and renders them as multi-line text
 * for logs. The companion factories http and network pass the raw URL, headers and error
 * description through safeUrl, safeHeader and safeDescription, so only allowlisted values survive
 * and everything else becomes a redaction marker. supplement merges a later main-frame record into
 * an earlier one, keeping the earlier values and filling only the nulls.
 */
package com.norrimex.app

import android.util.Log
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor is private, so instances come only from the factories or supplement, and every
 * field has already been sanitized.
 */
class ConnectionDiagnostic private constructor(
    val kind: String, val timeEpochMs: Long, val statusCode: Int?,
    val webViewErrorCode: Int?, val webViewDescription: String?,
    val isForMainFrame: Boolean, val url: String,
    val cfRay: String?, val cfMitigated: String?
) {
    fun log() { Log.w("NorriMexHttp", text()) }
    fun text(): String {
        // SimpleDateFormat is not thread-safe, so a new one is built on each call; for example,
        // epoch 0 formats as 1970-01-01T00:00:00.000Z.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val time = formatter.format(Date(timeEpochMs))
        return listOf(
            "kind: $kind", "time (UTC): $time",
            "statusCode: ${statusCode ?: "unavailable"}", "webViewErrorCode: ${webViewErrorCode ?: "unavailable"}",
            "description (sanitized): ${webViewDescription ?: "unavailable"}", "isForMainFrame: $isForMainFrame",
            "URL: $url", "CF-Ray: ${cfRay ?: "unavailable"}", "cf-mitigated: ${cfMitigated ?: "unavailable"}"
        ).joinToString("\n")
    }
    /**
     * The result always has kind main-document-error and isForMainFrame true, and it keeps this
     * record's time and URL; each nullable field takes this record's value and falls back to
     * other's. For example, an http 503 supplemented by a network error -2 gives statusCode 503
     * and webViewErrorCode -2.
     */
    fun supplement(other: ConnectionDiagnostic) = ConnectionDiagnostic("main-document-error", timeEpochMs,
        statusCode ?: other.statusCode, webViewErrorCode ?: other.webViewErrorCode,
        webViewDescription ?: other.webViewDescription, true, url, cfRay ?: other.cfRay, cfMitigated ?: other.cfMitigated)

    companion object {
        private val knownPaths = setOf("/", "/index.html", "/app.js", "/face-video.js", "/favicon.ico", "/api/player/login")
        // A CF-Ray value must be 16 to 32 hex characters, a dash and three uppercase letters; any
        // other value is logged as [redacted].
        private val rayPattern = Regex("[a-fA-F0-9]{16,32}-[A-Z]{3}")
        private val knownNetErrors = setOf(
            "ERR_HTTP_RESPONSE_CODE_FAILURE", "ERR_FAILED", "ERR_ABORTED", "ERR_TIMED_OUT",
            "ERR_CONNECTION_TIMED_OUT", "ERR_CONNECTION_REFUSED", "ERR_CONNECTION_RESET", "ERR_CONNECTION_CLOSED",
            "ERR_CONNECTION_ABORTED", "ERR_NAME_NOT_RESOLVED", "ERR_INTERNET_DISCONNECTED", "ERR_ADDRESS_UNREACHABLE",
            "ERR_NETWORK_CHANGED", "ERR_EMPTY_RESPONSE", "ERR_INVALID_RESPONSE", "ERR_TOO_MANY_REDIRECTS",
            "ERR_SSL_PROTOCOL_ERROR", "ERR_CERT_AUTHORITY_INVALID", "ERR_CERT_COMMON_NAME_INVALID",
            "ERR_CERT_DATE_INVALID", "ERR_CACHE_MISS", "ERR_BLOCKED_BY_CLIENT", "ERR_BLOCKED_BY_RESPONSE"
        )
        fun safeDescription(description: String?): String? {
            if (description.isNullOrBlank()) return null
            // Only the first 2048 characters are searched. The optional net:: prefix is dropped by
            // the group and added back on output, so "net::ERR_TIMED_OUT" yields
            // net::ERR_TIMED_OUT, while an unlisted code or text with no code yields [redacted].
            val code = Regex("(?:net::)?(ERR_[A-Z0-9_]+)").find(description.take(2_048))?.groupValues?.get(1)
            return if (code in knownNetErrors) "net::$code" else "[redacted]"
        }
        // Header names are compared case-insensitively and the first match wins; a null map gives
        // null.
        private fun header(headers: Map<String, String>?, name: String) = headers?.entries?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        // A null value stays null and prints as unavailable; a value that fails the predicate
        // becomes [redacted].
        private fun safeHeader(value: String?, predicate: (String) -> Boolean) = value?.let { if (predicate(it)) it else "[redacted]" }
        fun http(time: Long, status: Int, mainFrame: Boolean, address: String, trusted: TrustedOrigin, headers: Map<String, String>?) =
            ConnectionDiagnostic("http-error", time, status, null, null, mainFrame, safeUrl(address, trusted),
                safeHeader(header(headers, "CF-Ray")) { rayPattern.matches(it) },
                safeHeader(header(headers, "cf-mitigated")) { it == "challenge" })
        fun network(time: Long, errorCode: Int, mainFrame: Boolean, address: String, trusted: TrustedOrigin, description: String? = null) =
            ConnectionDiagnostic("network-error", time, null, errorCode, safeDescription(description), mainFrame, safeUrl(address, trusted), null, null)
        // require throws for addresses longer than 8192 characters, and the catch turns that
        // failure, and any URI parse error, into [invalid-url].
        fun safeUrl(address: String, trusted: TrustedOrigin): String = try {
            require(address.length <= 8_192); val uri = URI(address); val host = uri.host?.lowercase(Locale.ROOT)
            val port = if (uri.port == -1) 443 else uri.port
            val origin = when {
                uri.scheme.equals("https", true) && host == trusted.host && port == trusted.port -> trusted.value
                uri.scheme.equals("https", true) && host == "challenges.cloudflare.com" && port == 443 -> "https://challenges.cloudflare.com"
                else -> "[other-origin]"
            }
            // Only the path is ever reported, so the query and fragment are dropped, and
            // other-origin paths are always redacted. For example, a trusted /app.js?v=2 becomes
            // the origin plus /app.js, and /cdn-cgi/x/y becomes /cdn-cgi/[redacted].
            val path = when {
                origin == "[other-origin]" -> "/[redacted]"
                uri.rawPath.isNullOrEmpty() -> "/"
                uri.rawPath in knownPaths -> uri.rawPath
                uri.rawPath.startsWith("/cdn-cgi/") -> "/cdn-cgi/[redacted]"
                else -> "/[redacted]"
            }
            origin + path
        } catch (e: Exception) { "[invalid-url]" }
    }
}
