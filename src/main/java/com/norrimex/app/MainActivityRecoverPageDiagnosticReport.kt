package com.norrimex.app

/**
 * Builds the report on each call, reflecting diagnostics at that moment.
 */
internal class MainActivityRecoverPageDiagnosticReport(
    private val activity: MainActivity
) : () -> String by { activity.connectionDiagnosticReport() }
