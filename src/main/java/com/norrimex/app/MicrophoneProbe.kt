/*
 * Measures a short microphone capture and reports on it. run opens a ProbeCapture from the
 * supplied factory and records its setup state. It then starts the capture and reads 16-bit sample
 * blocks for up to DURATION_MS, adding peak, RMS, dBFS and sample counts into one ProbeResult. The
 * clock, pausing, cancellation and progress reporting are passed in as functions, so the loop owns
 * no timer or thread. sourceName and safeError turn platform constants and exceptions into fixed
 * strings. Whenever a capture was created, the finally block stops it if it is still recording and
 * then releases it.
 */
package com.norrimex.app

import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

internal object MicrophoneProbe {
    /**
     * Length of the measurement window in milliseconds, measured with the injected now() clock
     * rather than a system timer.
     */
    const val DURATION_MS = 4_000L

    /**
     * Any value not listed here gives "unknown" instead of throwing.
     */
    fun sourceName(value: Int): String = when (value) {
        MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
        MediaRecorder.AudioSource.MIC -> "MIC"
        MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
        MediaRecorder.AudioSource.VOICE_PERFORMANCE -> "VOICE_PERFORMANCE"
        else -> "unknown"
    }

    /**
     * Keeps only the exception type, never its message; subclasses match their parent's branch,
     * and every other exception becomes "UnknownError".
     */
    fun safeError(error: Exception): String = when (error) {
        is UnsupportedOperationException -> "UnsupportedOperationException"
        is IllegalStateException -> "IllegalStateException"
        is IllegalArgumentException -> "IllegalArgumentException"
        is SecurityException -> "SecurityException"
        else -> "UnknownError"
    }

    /**
     * Every exit path returns the same result object after finally has run. progress gets
     * result.copy() snapshots, so later updates to result do not change what the callback already
     * received.
     */
    fun run(
        factory: () -> ProbeCapture,
        cancelled: () -> Boolean,
        now: () -> Long,
        pause: () -> Unit,
        progress: (ProbeResult) -> Unit = {},
    ): ProbeResult {
        val result = ProbeResult()
        // 2,400 shorts per read; the buffer is reused for every read and zeroed after each block
        // and again in finally.
        val buffer = ShortArray(2_400)
        val started = now()
        var capture: ProbeCapture? = null
        try {
            if (cancelled()) {
                result.status = "cancelled"
                return result
            }
            capture = factory()
            // Setup state is recorded before any bail-out, so an uninitialized capture still
            // reports its source, rate and channels.
            result.initializationState = if (capture.state == AudioRecord.STATE_INITIALIZED)
                "initialized" else "uninitialized"
            result.actualSource = sourceName(capture.audioSource)
            // Out-of-range values are left null, e.g. a rate of 0 or a count of 4 channels.
            result.sampleRate = capture.sampleRate.takeIf { it in 8_000..192_000 }
            result.channels = capture.channelCount.takeIf { it in 1..2 }
            result.recordingState = if (capture.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                "recording" else "stopped"
            // Only error is set here; the finally block turns status into "error" because error is
            // non-null.
            if (capture.state != AudioRecord.STATE_INITIALIZED) {
                result.error = "Uninitialized"
                return result
            }
            if (cancelled()) {
                result.status = "cancelled"
                return result
            }
            capture.start()
            // Recording state is read again after start(), because start can return without the
            // capture actually recording.
            result.recordingState = if (capture.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                "recording" else "stopped"
            result.startRecordingSuccess = capture.recordingState ==
                AudioRecord.RECORDSTATE_RECORDING
            if (!result.startRecordingSuccess) {
                result.error = "StartDidNotRecord"
                return result
            }
            var lastProgress = started
            var sumSquares = 0.0
            // Ends on cancellation, on a break after a read fault, or once DURATION_MS has passed
            // on the injected clock.
            while (!cancelled() && now() - started < DURATION_MS) {
                val read = capture.read(buffer)
                if (read < 0) {
                    result.error = when (read) {
                        AudioRecord.ERROR_DEAD_OBJECT -> "ReadDeadObject"
                        AudioRecord.ERROR_INVALID_OPERATION -> "ReadInvalidOperation"
                        AudioRecord.ERROR_BAD_VALUE -> "ReadBadValue"
                        else -> "ReadError"
                    }
                    break
                }
                // A count larger than the buffer would index past its end in the loop below, so it
                // is treated as a bad value.
                if (read > buffer.size) {
                    result.error = "ReadBadValue"
                    break
                }
                // Example: a sample of -16384 becomes -0.5, adds 0.25 to sumSquares and raises
                // peak to 0.5.
                for (index in 0 until read) {
                    // Normalize 16-bit PCM samples to the range [-1.0, 1.0)
                    val value = buffer[index].toDouble() / 32768.0
                    sumSquares += value * value
                    result.peak = maxOf(result.peak, abs(value))
                    if (buffer[index] != 0.toShort()) result.nonZeroSamples += 1
                }
                result.samplesReceived += read
                buffer.fill(0)
                // RMS covers all samples so far. Samples 0.5 and -0.5 give sqrt(0.5 / 2) = 0.5,
                // which is about -6.02 dBFS. Pure silence leaves rms at 0 and levelDbfs null,
                // because log10(0) is minus infinity.
                result.rms = if (result.samplesReceived > 0)
                    sqrt(sumSquares / result.samplesReceived) else 0.0
                result.levelDbfs = if (result.rms > 0.0)
                    20.0 * log10(result.rms) else null
                result.elapsedMs = (now() - started).coerceAtLeast(0)
                // Throttles callbacks to at most one every 250 ms of injected time.
                if (now() - lastProgress >= 250) {
                    progress(result.copy())
                    lastProgress = now()
                }
                pause()
            }
            result.status = when {
                cancelled() -> "cancelled"
                result.error != null -> "error"
                else -> "completed"
            }
        } catch (error: Exception) {
            result.error = safeError(error)
            result.status = "error"
        } finally {
            // elapsedMs is recomputed here so early returns and exceptions also report a duration.
            buffer.fill(0)
            result.elapsedMs = (now() - started).coerceAtLeast(0)
            capture?.let {
                // A failing stop is swallowed so that release is still attempted.
                try {
                    if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
                } catch (_: Exception) {
                }
                try {
                    it.release()
                    result.released = true
                } catch (error: Exception) {
                    result.releaseError = safeError(error)
                }
            }
            // Covers the early returns that set only error, and overrides "cancelled" when a read
            // fault also occurred.
            if (result.error != null) result.status = "error"
        }
        return result
    }
}
