/*
 * Drives RendererGuard by hand, feeding elapsed milliseconds to poll in place of a clock. Each
 * poll may return a probe script to run, a failure, or neither. The elapsed values add up across
 * polls, so poll(119_999) followed by poll(1) reaches 120 000 ms. Answering the first probe moves
 * the guard to NETWORK, documentFinished moves it to CLIENT, and surfaceReady moves it to RUNNING,
 * which running() reaches in that order.
 */
package com.norrimex.app

import com.norrimex.app.RendererGuard.Failure
import com.norrimex.app.RendererGuard.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RendererGuardTest {
    /**
     * begin(true) is the manual start, which the last test shows also clears the retry count.
     */
    private fun started() = RendererGuard().apply { begin(true) }

    private fun running(guard: RendererGuard = started()): RendererGuard {
        assertTrue(guard.answered(guard.poll(0).probe!!, RendererGuard.PROBE_RESULT))
        guard.documentFinished()
        guard.surfaceReady()
        return guard
    }

    @Test
    fun onlyTheCurrentProbeWithTheExactAnswerAdvancesTheLocalPhase() {
        val guard = started()
        val first = guard.poll(0).probe!!
        // No second probe is sent while the first one is unanswered, even 5 s later.
        assertNull(guard.poll(5_000).probe)
        // Only the exact PROBE_RESULT counts; the same text with quotes around it is refused.
        assertFalse(guard.answered(first, "'norrimex-renderer-ready-v1'"))
        // Restarting issues a new probe, so the old probe's answer no longer counts.
        guard.begin(false)
        val second = guard.poll(0).probe!!
        assertFalse(guard.answered(first, RendererGuard.PROBE_RESULT))
        assertTrue(guard.answered(second, RendererGuard.PROBE_RESULT))
        assertEquals(Phase.NETWORK, guard.phase)
        // No probes are sent in NETWORK, even after 60 s.
        assertNull(guard.poll(60_000).probe)
        guard.documentFinished()
        assertEquals(Phase.CLIENT, guard.phase)
    }

    @Test
    fun eachPhaseHasItsOwnDeadline() {
        // If the first probe goes unanswered for 20 s, the start fails with LOCAL_START.
        assertEquals(Failure.LOCAL_START, started().apply { poll(0) }.poll(20_000).failure)
        val network = started()
        network.answered(network.poll(0).probe!!, RendererGuard.PROBE_RESULT)
        assertNull(network.poll(119_999).failure)
        assertEquals(Failure.NETWORK_SLOW, network.poll(1).failure)
        assertEquals(Phase.STOPPED, network.phase)
        val client = started()
        client.answered(client.poll(0).probe!!, RendererGuard.PROBE_RESULT)
        client.documentFinished()
        // Probes are answered at 0 s and then every 10 s, reaching 70 s. The next poll brings the
        // total to 90 s after documentFinished and yields CLIENT_SLOW, so answered probes do not
        // extend this deadline.
        for (step in 1..8) client.answered(client.poll(if (step == 1) 0 else 10_000).probe!!, RendererGuard.PROBE_RESULT)
        assertEquals(Failure.CLIENT_SLOW, client.poll(20_000).failure)
    }

    @Test
    fun anUnansweredProbeIsAHangOnceRunning() {
        val guard = running()
        assertTrue(guard.poll(0).probe != null)
        assertNull(guard.poll(19_999).failure)
        // In RUNNING, a probe left unanswered for 20 000 ms counts as a hang.
        assertEquals(Failure.RENDERER_HANG, guard.poll(1).failure)
        guard.navigating()
        assertEquals(Phase.STOPPED, guard.phase)
        // Once stopped, the guard is not revived by navigating and every poll is empty.
        assertEquals(RendererGuard.Poll(), guard.poll(100_000))
    }

    @Test
    fun navigationRestartsTheNetworkTimerFromALaterPhase() {
        val guard = running()
        assertEquals(Phase.RUNNING, guard.phase)
        guard.poll(100_000)
        guard.navigating()
        assertEquals(Phase.NETWORK, guard.phase)
        // Navigating from RUNNING restarts the full 120 s network deadline.
        assertNull(guard.poll(119_999).failure)
    }

    @Test
    fun retriesAreLimitedToTwoUntilAManualStart() {
        val guard = started()
        // NETWORK_SLOW is never retried, and NETWORK_ERROR is retried only when
        // networkRetryAllowed is true.
        assertFalse(guard.takeRetry(Failure.NETWORK_SLOW))
        assertFalse(guard.takeRetry(Failure.NETWORK_ERROR))
        assertTrue(guard.takeRetry(Failure.NETWORK_ERROR, networkRetryAllowed = true))
        assertTrue(guard.takeRetry(Failure.RENDERER_GONE))
        guard.begin(false)
        // A third retry is refused, and begin(false) keeps the count at 2.
        assertFalse(guard.takeRetry(Failure.CREATE_FAILED))
        assertEquals(2, guard.retries)
        guard.begin(true)
        assertTrue(guard.takeRetry(Failure.LOCAL_START))
    }
}
