/*
 * Builds a lowercase host and port origin from an HTTPS address, defaulting the port to 443, and
 * compares other addresses against it by origin alone.
 */
package com.norrimex.app

import java.net.URI
import java.util.Locale

/** Exact HTTPS origin, compared by lowercase host and port. */
data class TrustedOrigin private constructor(val host: String, val port: Int) {
    val value get() = "https://$host" + if (port == 443) "" else ":$port"
    val pageUrl get() = "$value/"

    /**
     * Any path or query is ignored here, and malformed or non-HTTPS addresses return false instead
     * of throwing.
     */
    fun matches(address: String): Boolean = try {
        val value = URI(address)
        fromUri(value) == this
    } catch (_: Exception) { false }

    companion object {
        fun parse(address: String): TrustedOrigin {
            val uri = URI(address.trim())
            // parse is stricter than matches: it rejects paths other than / and any query or
            // fragment.
            require(uri.rawPath.isNullOrEmpty() || uri.rawPath == "/") { "Нужен HTTPS-адрес без пути." }
            require(uri.rawQuery == null && uri.rawFragment == null) { "Параметры и секреты в адресе запрещены." }
            return fromUri(uri)
        }

        private fun fromUri(uri: URI): TrustedOrigin {
            require("https".equals(uri.scheme, true) && !uri.isOpaque && uri.rawUserInfo == null)
            val host = requireNotNull(uri.host).lowercase(Locale.ROOT)
            require(host.isNotEmpty())
            val port = if (uri.port == -1) 443 else uri.port
            require(port in 1..65535)
            return TrustedOrigin(host, port)
        }
    }
}
