/*
 * Holds the mutable results of an audio-capture probe: state strings, sample counts, signal
 * levels, timing and error details. The defaults describe a probe that is still running and has
 * not created anything yet.
 */
package com.norrimex.app

data class ProbeResult(
    var status: String = "running",
    var initializationState: String = "not-created",
    var startRecordingSuccess: Boolean = false,
    var recordingState: String = "not-created",
    val requestedSource: String = "MIC",
    var actualSource: String = "unknown",
    var sampleRate: Int? = null,
    var channels: Int? = null,
    val encoding: String = "PCM_16BIT",
    val readMode: String = "non-blocking",
    var samplesReceived: Long = 0L,
    var nonZeroSamples: Long = 0L,
    var rms: Double = 0.0,
    var peak: Double = 0.0,
    var levelDbfs: Double? = null,
    var elapsedMs: Long = 0L,
    var error: String? = null,
    var released: Boolean = false,
    var releaseError: String? = null,
)
