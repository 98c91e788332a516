/*
 * Tracks WebView startup through LOCAL, NETWORK, CLIENT and RUNNING from caller events and poll
 * time deltas. poll reports a timeout failure or issues a probe token for the caller to evaluate,
 * and answered takes the reply; each state change bumps sequence so older tokens are refused.
 */
package com.norrimex.app

/**
 * Machine for deciding whether Android's WebView renderer is still alive and
 * moving through the expected startup states. Time is supplied by the caller;
 * the machine performs no UI work.
 */
class RendererGuard {
    enum class Phase { STOPPED, LOCAL, NETWORK, CLIENT, RUNNING }
    enum class Failure { LOCAL_START, RENDERER_GONE, RENDERER_HANG, NETWORK_SLOW, CLIENT_SLOW, NETWORK_ERROR, CREATE_FAILED }
    data class Poll(val probe: Long? = null, val failure: Failure? = null)

    var phase = Phase.STOPPED
        private set
    var retries = 0
        private set

    private var elapsed = 0L
    private var phaseAt = 0L
    private var sequence = 0L
    /**
     * Token and issue time of the single unanswered probe; null when none is outstanding.
     */
    private var pending: Long? = null
    private var pendingAt: Long? = null
    private var lastProbeAt = -10_000L

    fun begin(manual: Boolean) {
        if (manual) retries = 0
        elapsed = 0L
        phaseAt = 0L
        lastProbeAt = -10_000L
        pending = null
        pendingAt = null
        sequence++
        phase = Phase.LOCAL
    }

    fun stop() {
        phase = Phase.STOPPED
        pending = null
        pendingAt = null
        sequence++
    }

    fun navigating() {
        // Calling this in NETWORK restarts its 120 s timer; LOCAL leaves only through answered.
        if (phase != Phase.LOCAL && phase != Phase.STOPPED) transition(Phase.NETWORK)
    }

    fun documentFinished() {
        if (phase == Phase.NETWORK) transition(Phase.CLIENT)
    }

    fun surfaceReady() {
        if (phase == Phase.CLIENT || phase == Phase.NETWORK) transition(Phase.RUNNING)
    }

    private fun transition(next: Phase) {
        phase = next
        phaseAt = elapsed
        pending = null
        pendingAt = null
        // Backdating by the 10 s interval makes the next poll probe at once: phaseAt 5000 gives
        // -5000, so a poll at 5100 probes.
        lastProbeAt = phaseAt - 10_000L
        sequence++
    }

    fun poll(deltaMs: Long): Poll {
        require(deltaMs >= 0)
        if (phase == Phase.STOPPED) return Poll()
        elapsed += deltaMs

        val failure = when {
            // Order matters: in CLIENT a probe unanswered for 20 s reports RENDERER_HANG even past
            // the 90 s limit; in LOCAL an unanswered probe ends only in LOCAL_START.
            phase == Phase.LOCAL && elapsed - phaseAt >= 20_000 -> Failure.LOCAL_START
            phase == Phase.NETWORK && elapsed - phaseAt >= 120_000 -> Failure.NETWORK_SLOW
            phase in listOf(Phase.CLIENT, Phase.RUNNING) &&
                pendingAt?.let { elapsed - it >= 20_000 } == true -> Failure.RENDERER_HANG
            phase == Phase.CLIENT && elapsed - phaseAt >= 90_000 -> Failure.CLIENT_SLOW
            else -> null
        }
        if (failure != null) {
            stop()
            return Poll(failure = failure)
        }

        // NETWORK never probes; elsewhere a probe is sent only after the last one was answered and
        // 10 s have passed.
        if (phase != Phase.NETWORK && pending == null && elapsed - lastProbeAt >= 10_000) {
            sequence++
            pending = sequence
            pendingAt = elapsed
            lastProbeAt = elapsed
            return Poll(probe = sequence)
        }
        return Poll()
    }

    fun answered(token: Long, value: String): Boolean {
        // Tokens from an earlier phase fail because every transition, begin and stop bumps
        // sequence.
        if (phase == Phase.STOPPED || pending != token || value != PROBE_RESULT) return false
        pending = null
        pendingAt = null
        // Only an answer in LOCAL advances the phase and returns true; later answers just clear
        // the hang timer.
        if (phase == Phase.LOCAL) {
            transition(Phase.NETWORK)
            return true
        }
        return false
    }

    fun takeRetry(failure: Failure, networkRetryAllowed: Boolean = false): Boolean {
        val retryable = failure in listOf(
            Failure.LOCAL_START, Failure.RENDERER_GONE, Failure.RENDERER_HANG, Failure.CREATE_FAILED
        ) || (failure == Failure.NETWORK_ERROR && networkRetryAllowed)
        // Allows at most two retries until begin(manual = true); NETWORK_SLOW and CLIENT_SLOW
        // never retry.
        if (!retryable || retries >= 2) return false
        retries++
        return true
    }

    companion object {
        const val PROBE_JS = "'norrimex-renderer-ready-v1'"
        // WebView returns evaluateJavascript callback values as JSON, so JavaScript
        // string 'norrimex-renderer-ready-v1' comes back with escaped JSON quotes.
        const val PROBE_RESULT = "\"norrimex-renderer-ready-v1\""
        const val LOCAL_HTML = "<!doctype html><html><head><meta name='viewport' content='width=device-width'></head><body style='background:#000'></body></html>"
    }
}
