/*
 * Keeps a bounded, oldest-first log of WebView camera and microphone permission steps. record
 * turns each step into an Entry, mapping resources to "video" and "audio" labels and asking
 * MediaPermissionPolicy which labels a grant covers. The oldest entries drop once limit is passed,
 * snapshot returns copies, and clear empties the log and restarts numbering.
 */
package com.norrimex.app

import android.Manifest
import android.webkit.PermissionRequest

class PermissionAudit(private val limit: Int = 32) {
    data class Entry(
        val sequence: Long,
        val document: Long,
        val event: String,
        val role: String,
        val requested: List<String>,
        val unknownResourceCount: Int,
        val cameraPermission: Boolean,
        val microphonePermission: Boolean,
        val originTrusted: Boolean,
        val resumed: Boolean,
        val granted: List<String>,
        val denied: List<String>,
    )

    enum class Event(val wire: String) {
        REQUESTED("requested"),
        WAITING_RUNTIME("waiting-runtime"),
        WAITING_RESUME("waiting-resume"),
        GRANTED("granted"),
        DENIED_ORIGIN("denied-origin"),
        DENIED_RESOURCE("denied-resource"),
        BUSY("busy"),
        STALE("stale"),
        CANCELLED("cancelled"),
        RESPONSE_FAILED("response-failed"),
    }

    /**
     * The sequence keeps counting while old entries are trimmed, so numbering only restarts on
     * clear.
     */
    private val history = ArrayDeque<Entry>()
    private var sequence = 0L

    init { require(limit in 1..100) }

    /**
     * Duplicates are removed and any resource other than video or audio capture is dropped, so
     * [video, video, X] gives ["video"].
     */
    private fun labels(resources: Collection<String>): List<String> = resources.distinct().mapNotNull {
        when (it) {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "video"
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "audio"
            else -> null
        }
    }

    fun record(
        document: Long,
        event: Event,
        role: Assignment,
        requested: Collection<String>,
        runtime: Set<String>,
        originTrusted: Boolean,
        resumed: Boolean,
        granted: Collection<String> = emptyList(),
    ) {
        val labels = labels(requested)
        // A label counts as granted only for a GRANTED event from a trusted, resumed page, and
        // only if the policy allows it and it also appears in granted.
        val grantedLabels = if (
            event == Event.GRANTED && originTrusted && resumed
        ) {
            labels(MediaPermissionPolicy.granted(
                MediaPermissionPolicy.resources(role, requested),
                runtime,
            ).filter { it in granted })
        } else emptyList()
        // Pending events have no final outcome yet, so nothing counts as denied.
        val requestedOnly = event in setOf(
            Event.REQUESTED, Event.WAITING_RUNTIME, Event.WAITING_RESUME
        )
        // The unknown-resource count uses the raw list, duplicates included. Final events deny
        // every label that was not granted: video and audio requested with only video granted
        // gives denied ["audio"].
        history.addLast(Entry(
            ++sequence,
            document,
            event.wire,
            role.wire,
            labels,
            requested.count { MediaPermissionPolicy.runtime(it) == null },
            Manifest.permission.CAMERA in runtime,
            Manifest.permission.RECORD_AUDIO in runtime,
            originTrusted,
            resumed,
            grantedLabels,
            if (requestedOnly) emptyList() else labels.filter { it !in grantedLabels },
        ))
        while (history.size > limit) history.removeFirst()
    }

    fun snapshot(): List<Entry> = history.map {
        it.copy(requested = it.requested.toList(), granted = it.granted.toList(), denied = it.denied.toList())
    }

    fun clear() {
        history.clear()
        sequence = 0
    }
}
