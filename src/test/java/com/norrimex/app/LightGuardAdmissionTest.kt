/*
 * Tests LightGuardAdmission with a scripted Port, a fake clock, a list of revoked tokens and a
 * stop counter. connecting returns a binding number, and the binding is published only when
 * connected reports a successful registration and the port's check passes. Leases then move
 * through arm, permit, beginOn, endOn and off, while poll enforces the time limits. The helpers
 * ready and armed return the binding so that tests can report it lost later.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LightGuardAdmissionTest {
    /** A guard connection of the test's own: each answer can be switched, each call is recorded. */
    private class Port : LightGuardAdmission.Port {
        var alive = true
        var checks = true
        var offs = true
        var refusal = LightGuardReason.HEALTH_REFUSED
        val calls = mutableListOf<String>()
        override fun alive() = alive
        override fun check(token: String) = checks.also { calls += "check:$token" }
        override fun arm(token: String) = true.also { calls += "arm:$token" }
        override fun renew(token: String, challenge: String) = false
        override fun reason() = refusal
        override fun off(token: String) = offs.also { calls += "off:$token" }
        override fun abort(token: String) { calls += "abort:$token" }
    }

    private var now = 1_000L
    private val revoked = mutableListOf<String?>()
    private var stops = 0
    private val port = Port()
    private val admission = LightGuardAdmission({ now }, { revoked += it }, { stops++ })
    private val token = "token-0001"

    private fun ready(epoch: String = "epoch-1") = admission.connecting(port, epoch).also { assertTrue(admission.connected(it, true)) }

    private fun armed(): Long = ready().also { assertTrue(admission.arm(token, "epoch-1")) }

    @Test
    fun aBindingIsPublishedOnlyAfterARegistrationAndAHealthyCheck() {
        // A refused registration publishes no epoch.
        val refused = admission.connecting(port, "epoch-1")
        assertNull(admission.epoch())
        assertFalse(admission.connected(refused, false, LightGuardReason.CALLER_PID))
        port.checks = false
        port.refusal = LightGuardReason.WORKER_STALE
        // When the check fails, the refusal comes from port.reason(). The diagnostic keeps the
        // first failure as initialReason and the latest one as reason.
        assertFalse(admission.connected(admission.connecting(port, "epoch-2"), true))
        assertEquals("worker-stale", admission.diagnostic()["reason"])
        assertEquals("caller-pid", admission.diagnostic()["initialReason"])
        port.checks = true
        ready("epoch-3")
        assertEquals("epoch-3", admission.epoch())
        assertTrue(admission.healthy())
        port.alive = false
        assertFalse(admission.healthy())
        assertEquals("binder-dead", admission.diagnostic()["reason"])
    }

    @Test
    fun aLeaseGoesFromArmThroughDispatchToOnAndIsReleasedByAConfirmedOff() {
        armed()
        // The empty-token check comes from connected, and arm is followed by a check with the
        // token.
        assertEquals(listOf("check:", "arm:$token", "check:$token"), port.calls)
        assertTrue(admission.permit(token, "epoch-1"))
        // permit holds only for the epoch the lease was armed under, and a second token is refused
        // while the lease lasts.
        assertFalse(admission.permit(token, "epoch-2"))
        assertFalse(admission.arm("token-0002", "epoch-1"))
        // endOn before beginOn is refused.
        assertFalse(admission.endOn(token))
        assertTrue(admission.beginOn(token))
        assertTrue(admission.endOn(token))
        assertEquals("ON", admission.snapshot()["phase"])
        // A lease that is ON survives ten seconds of polling without a stop.
        now += 10_000
        admission.poll()
        assertEquals(0, stops)
        assertTrue(admission.off(token))
        assertFalse(admission.hazard())
        // A released token cannot be armed again, but a new one can.
        assertFalse(admission.arm(token, "epoch-1"))
        assertTrue(admission.arm("token-0002", "epoch-1"))
    }

    @Test
    fun offDuringDispatchAbortsAndAnOffThatIsNotConfirmedStopsTheProcess() {
        armed()
        admission.beginOn(token)
        // off while the dispatch is still open fails, revokes the token, aborts it on the port and
        // raises the hazard, and RPC_MS later poll stops the process.
        assertFalse(admission.off(token))
        assertEquals(listOf(token), revoked)
        assertTrue(port.calls.contains("abort:$token"))
        assertTrue(admission.hazard())
        now += LightGuardAdmission.RPC_MS
        admission.poll()
        assertEquals(1, stops)
        val second = LightGuardAdmission({ now }, { revoked += it }, { stops++ })
        second.connected(second.connecting(port, "epoch-1"), true)
        second.arm(token + "b", "epoch-1")
        // An off the port does not confirm stops the process at once, with no poll.
        port.offs = false
        assertFalse(second.off(token + "b"))
        assertEquals(2, stops)
    }

    @Test
    fun anInterruptFencesArmsUnderTheOldAuthority() {
        ready()
        val authority = admission.authority()
        // interrupt with no lease returns null but still fences arms that carry the old authority,
        // while an arm without that argument passes.
        assertNull(admission.interrupt())
        assertFalse(admission.arm(token, "epoch-1", authority))
        assertTrue(admission.arm(token, "epoch-1"))
        assertEquals(token, admission.interrupt())
        assertEquals(listOf(token), revoked)
        assertFalse(admission.permit(token, "epoch-1"))
    }

    @Test
    fun losingTheBindingOrFreshEvidenceUnderALeaseStopsTheProcessOnce() {
        val binding = armed()
        admission.lost(binding)
        // Reporting the same binding lost twice stops only once, and new arms are refused
        // afterwards.
        admission.lost(binding)
        assertEquals(1, stops)
        assertEquals(listOf(token), revoked)
        assertFalse(admission.arm("token-0002", "epoch-1"))
        val idle = LightGuardAdmission({ now }, { }, { stops++ })
        idle.connected(idle.connecting(port, "epoch-1"), true)
        idle.arm(token, "epoch-1")
        // A lease that is armed but never dispatched survives PREPARATION_MS − 1 ms and is stopped
        // when the limit is reached.
        now += LightGuardAdmission.PREPARATION_MS - 1
        idle.poll()
        assertEquals(1, stops)
        now += 1
        idle.poll()
        assertEquals(2, stops)
    }

    @Test
    fun recoveryHasABudgetOfThreeAttemptsWithBackOff() {
        // No recovery can begin right after construction, and 250 ms later the delay is 0. Even
        // then, an argument of 0 is refused.
        assertNull(admission.beginRecovery(1))
        now += 250
        assertEquals(0L, admission.recoveryDelay())
        assertNull(admission.beginRecovery(0))
        val first = admission.beginRecovery(1)!!
        // A second recovery cannot start while one is running, and a failure makes the next wait
        // 500 ms.
        assertFalse(admission.canRecover())
        admission.failRecovery(first, LightGuardReason.BIND_FAILED)
        assertEquals(500L, admission.recoveryDelay())
        now += 500
        val second = admission.beginRecovery(7)!!
        // The superseded first ticket gets binding 0.
        assertEquals(0L, admission.connecting(port, "epoch-1", first))
        val binding = admission.connecting(port, "epoch-2", second)
        // The recovered binding is not published until commitRecovery is given the matching
        // number, 7 and not 8.
        assertTrue(admission.connected(binding, true, ticket = second))
        assertNull(admission.epoch())
        assertFalse(admission.commitRecovery(second, 8))
        assertTrue(admission.commitRecovery(second, 7))
        assertEquals("epoch-2", admission.epoch())
        admission.lost(binding)
        now += 500
        val third = admission.beginRecovery(9)!!
        // The third attempt runs past RECOVERY_MS, times out and exhausts the budget, after which
        // no recovery is allowed and there is no delay to report.
        now += LightGuardAdmission.RECOVERY_MS
        admission.poll()
        assertFalse(admission.isRecovery(third))
        assertEquals("recovery-timeout", admission.diagnostic()["reason"])
        assertEquals(true, admission.diagnostic()["recoveryExhausted"])
        now += 1_000
        assertFalse(admission.canRecover())
        assertNull(admission.recoveryDelay())
    }
}
