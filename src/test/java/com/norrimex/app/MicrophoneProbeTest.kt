/*
 * Tests MicrophoneProbe.run against a test-made ProbeCapture, with a fake clock that each sleep
 * moves forward by 50 ms. The cases cover the level figures of a steady signal, how each kind of
 * failure is reported, that the capture is stopped and released on every path where one was made,
 * and cancellation before and during capture.
 */
package com.norrimex.app

import android.media.AudioRecord
import android.media.MediaRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MicrophoneProbeTest {
    /** A capture of the test's own: reads hand out fixed values, or a fixed error code. */
    private class Capture(
        override val state: Int = AudioRecord.STATE_INITIALIZED,
        private val records: Boolean = true,
        private val read: Int = 480,
        private val value: Short = 16_384,
        private val releaseFails: Boolean = false,
    ) : ProbeCapture {
        override val channelCount = 3
        override val sampleRate = 48_000
        override val audioSource = MediaRecorder.AudioSource.VOICE_PERFORMANCE
        override var recordingState = AudioRecord.RECORDSTATE_STOPPED
        var stopped = false
        override fun start() { if (records) recordingState = AudioRecord.RECORDSTATE_RECORDING }
        /**
         * Fills at most the read count, clamped to the buffer and to zero, yet returns the count
         * itself, so negative error codes and oversized counts reach the probe unchanged.
         */
        override fun read(buffer: ShortArray): Int { buffer.fill(value, 0, minOf(read, buffer.size).coerceAtLeast(0)); return read }
        override fun stop() { stopped = true; recordingState = AudioRecord.RECORDSTATE_STOPPED }
        override fun release() { if (releaseFails) throw IllegalStateException("secret detail") }
    }

    /**
     * Fake time: probe reads it, and every sleep adds 50.
     */
    private var clock = 0L

    private fun probe(capture: () -> ProbeCapture, cancelled: () -> Boolean = { false }, progress: (ProbeResult) -> Unit = {}) =
        MicrophoneProbe.run(capture, cancelled, { clock }, { clock += 50 }, progress)

    @Test
    fun aSteadyHalfScaleSignalGivesItsLevelAndReleasesTheCapture() {
        val capture = Capture()
        val updates = mutableListOf<Long>()
        val result = probe({ capture }, progress = { updates += it.elapsedMs })
        assertEquals("completed", result.status)
        assertEquals("VOICE_PERFORMANCE", result.actualSource)
        // The capture's channel count of 3 is not reported; channels stays null.
        assertNull(result.channels)
        assertEquals(48_000, result.sampleRate)
        // 80 reads of 480 samples, all non-zero.
        assertEquals(80 * 480L, result.samplesReceived)
        assertEquals(result.samplesReceived, result.nonZeroSamples)
        // Each sample is 16_384 of a full scale of 32_768, so the RMS is 0.5, and 20·log10(0.5) ≈
        // −6.0206 dBFS.
        assertEquals(0.5, result.rms, 1e-9)
        assertEquals(-6.0206, result.levelDbfs!!, 1e-3)
        assertTrue(result.released && capture.stopped)
        // Progress is reported every 250 ms of fake time. The final elapsed time equals
        // DURATION_MS.
        assertEquals(listOf(250L, 500L), updates.take(2))
        assertEquals(MicrophoneProbe.DURATION_MS, result.elapsedMs)
    }

    @Test
    fun failuresAreReportedByKindAndTheCaptureIsStillReleased() {
        val uninitialized = probe({ Capture(state = AudioRecord.STATE_UNINITIALIZED) })
        assertEquals("error" to "Uninitialized", uninitialized.status to uninitialized.error)
        assertTrue(uninitialized.released)
        // A capture that never enters recording, a dead-object read and a read count of 2_401 each
        // yield their own error name.
        assertEquals("StartDidNotRecord", probe({ Capture(records = false) }).error)
        assertEquals("ReadDeadObject", probe({ Capture(read = AudioRecord.ERROR_DEAD_OBJECT) }).error)
        assertEquals("ReadBadValue", probe({ Capture(read = 2_401) }).error)
        // All-zero input gives no dBFS level, since the log of zero has no value.
        val silent = probe({ Capture(value = 0) })
        assertNull(silent.levelDbfs)
        assertEquals(0L, silent.nonZeroSamples)
        // When the factory throws, only the exception's class name is reported, and there is
        // nothing to release.
        val refused = probe({ throw SecurityException("Microphone permission required") })
        assertEquals("SecurityException", refused.error)
        assertFalse(refused.released)
        // A failing release is reported by class name alone, without its message, and it does not
        // change the completed status.
        val leaky = probe({ Capture(releaseFails = true) })
        assertEquals("IllegalStateException", leaky.releaseError)
        assertEquals("completed", leaky.status)
    }

    @Test
    fun cancellingStopsBeforeOrDuringCapture() {
        var made = false
        // Cancelled from the start, the factory is never called.
        assertEquals("cancelled", probe({ made = true; Capture() }, cancelled = { true }).status)
        assertFalse(made)
        // Cancelled at 1_000 ms, the capture is still released.
        val during = probe({ Capture() }, cancelled = { clock >= 1_000 })
        assertEquals("cancelled", during.status)
        assertTrue(during.released)
    }
}
