/*
 * Keeps a bounded history of recovery events in SharedPreferences and renders it as a JSON report.
 * record appends a timestamped entry under the "events" key and logs it, while report reads that
 * key together with build and SDK data. Both use runCatching, so a failed record is dropped and a
 * failed report returns a fallback string.
 */
package com.norrimex.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class RecoveryDiagnostics(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("webview_recovery_diagnostics_v1", Context.MODE_PRIVATE)

    fun record(event: Event, phase: RendererGuard.Phase, retries: Int, role: Assignment, failure: RendererGuard.Failure? = null) {
        runCatching {
            val item = JSONObject().put("at", System.currentTimeMillis()).put("event", event.name).put("phase", phase.name).put("retry", retries).put("role", role.wire)
            if (failure != null) item.put("reason", failure.name)
            // Keep only the most recent 31 stored events before appending the new one.
            val events = JSONArray(prefs.getString("events", "[]"))
            val next = JSONArray()
            // With 40 stored events the loop starts at index 9 and copies 31, so the array holds
            // at most 32 after appending.
            for (index in maxOf(0, events.length() - 31) until events.length()) next.put(events.getJSONObject(index))
            next.put(item)
            prefs.edit().putString("events", next.toString()).apply()
            Log.i("NorriMexRecovery", item.toString())
        }
    }

    /**
     * A null provider becomes "unknown", and longer provider names are cut to 100 characters.
     */
    fun report(provider: String?): String = runCatching {
        JSONObject()
            .put("version", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("androidSdk", Build.VERSION.SDK_INT)
            .put("webView", provider?.take(100) ?: "unknown")
            .put("events", JSONArray(prefs.getString("events", "[]")))
            .toString(2)
    }.getOrDefault("Diagnostics unavailable")

    /**
     * Events are stored by name, so renaming a constant changes how existing log entries read.
     */
    enum class Event {
        START,
        LOCAL_OK,
        DOCUMENT,
        READY,
        GONE_CRASH,
        GONE_KILLED,
        UNRESPONSIVE,
        RESPONSIVE,
        FAILURE,
        RETRY,
        DISPOSED,
        DISPOSE_FAILED,
    }
}
