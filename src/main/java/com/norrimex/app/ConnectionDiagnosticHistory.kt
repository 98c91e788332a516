/*
 * Keeps the failure records for one load attempt and renders them as a report. Main-frame records
 * are folded into primary, which is the first main-frame record supplemented by later ones, and
 * are also kept in a list capped at 10. Other records go to a list capped at 20; in both lists the
 * oldest record is dropped first. Call beginAttempt before each new attempt to clear all three.
 */
package com.norrimex.app

class ConnectionDiagnosticHistory {
    private val mainCallbacks = mutableListOf<ConnectionDiagnostic>()
    private val resources = mutableListOf<ConnectionDiagnostic>()
    var primary: ConnectionDiagnostic? = null; private set
    val hasMainFailure get() = primary != null
    fun beginAttempt() { primary = null; mainCallbacks.clear(); resources.clear() }
    fun add(diagnostic: ConnectionDiagnostic) {
        if (diagnostic.isForMainFrame) {
            primary = primary?.supplement(diagnostic) ?: diagnostic; mainCallbacks += diagnostic
            if (mainCallbacks.size > 10) mainCallbacks.removeAt(0)
        } else {
            resources += diagnostic
            if (resources.size > 20) resources.removeAt(0)
        }
    }
    fun text(version: String, androidApi: Int, webViewVersion: String?): String {
        // Versions that do not match the dotted numeric pattern print as unavailable; for example,
        // 2.1.0-debug passes and 2.1 beta does not.
        val safeVersion = version.takeIf { it.matches(Regex("[0-9]+(?:\\.[0-9]+){1,4}(?:-debug)?")) } ?: "unavailable"
        val safeWebViewVersion = webViewVersion?.takeIf { it.matches(Regex("[0-9]+(?:\\.[0-9]+){1,4}")) } ?: "unavailable"
        return buildString {
            appendLine("NorriMex $safeVersion"); appendLine("Android API: $androidApi"); appendLine("WebView: $safeWebViewVersion")
            appendLine(); appendLine("MAIN DOCUMENT"); appendLine(primary?.text() ?: "No main-document failure")
            appendLine(); appendLine("MAIN CALLBACKS (${mainCallbacks.size})")
            appendLine(mainCallbacks.joinToString("\n\n") { it.text() })
            appendLine(); appendLine("RESOURCE ERRORS — not the main cause (${resources.size})")
            append(resources.joinToString("\n\n") { it.text() })
        }
    }
}
