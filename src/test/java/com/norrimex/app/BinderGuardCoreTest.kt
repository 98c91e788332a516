/*
 * Steps BinderGuardCore by hand. `now` is the clock it reads, and the pin factory lambda either
 * throws the pending PinFailure or returns the one shared Pin. The last two lambdas collect logged
 * reasons and tripped generations. An admission runs prepare, then prove with the ticket's nonce,
 * then finish, and a later tick is what turns a finished session from starting into ready. JUnit
 * builds a fresh instance for each test, so each test starts with its own core, pin, log and
 * trips, and calls within one test add up in them.
 */
package com.norrimex.app

import com.norrimex.app.BinderGuardCore.Peer
import com.norrimex.app.LightGuardReason.READY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BinderGuardCoreTest {
    /** A pinned process of the test's own. */
    private class Pin : PinnedProcess {
        var probe = 0
        var stops = 0
        var closed = false
        override fun probe() = probe
        override fun stop() = 0.also { stops++ }
        override fun close() { closed = true }
    }

    /** A host endpoint of the test's own; death() plays its binder dying. */
    private class Host(override val remote: Boolean = true, val links: Boolean = true) : BinderGuardCore.Endpoint {
        /**
         * A fresh Any gives each Host a key unlike every other Host's, and the calls below pass it
         * back to name this endpoint.
         */
        override val key = Any()
        var alive = true
        var death: () -> Unit = {}
        /**
         * The death callback is stored even when link() reports failure, so death() runs whatever
         * the core registered last.
         */
        override fun link(death: () -> Unit) = links.also { this.death = death }
        override fun unlink() = Unit
        override fun alive() = alive
    }

    private var now = 0L
    private val pin = Pin()
    private var pinFailure: PinFailure? = null
    private val log = mutableListOf<String>()
    private val trips = mutableListOf<String>()
    private val core = BinderGuardCore(1_000, 10, { now }, { pinFailure?.let { throw it }; pin },
        { reason, _ -> log += reason }, { _, generation -> trips += generation })
    /**
     * The caller the tests admit. Its uid 1_000 equals the core's first argument, its pid 20
     * differs from the core's 10, and incoming is true; the first test shows that changing any one
     * of these is refused.
     */
    private val peer = Peer(1_000, 20, true)
    private val token = "token-0001"

    /**
     * Asserts each handshake step on the way. With tick = false the session is finished but not
     * ticked, which the lease test uses to observe WORKER_STARTING.
     */
    private fun admitted(host: Host = Host(), generation: String = "generation-1", tick: Boolean = true): Host {
        val prepared = core.prepare(peer, host, generation)
        assertEquals(READY, prepared.reason)
        assertTrue(core.prove(peer, host.key, generation, prepared.ticket!!.nonce))
        assertEquals(READY, core.finish(prepared.ticket!!))
        if (tick) core.tick()
        return host
    }

    @Test
    fun onlyAnIncomingCallFromAnotherProcessOfTheAppWithARemoteEndpointIsAdmitted() {
        // Each case below changes one argument of an otherwise valid call, so the reason it
        // returns names the check that argument fails.
        fun reason(caller: Peer = peer, host: Host = Host(), generation: String = "generation-9") = core.prepare(caller, host, generation).reason
        assertEquals(LightGuardReason.CALLER_TRANSACTION, reason(peer.copy(incoming = false)))
        assertEquals(LightGuardReason.CALLER_UID, reason(peer.copy(uid = 1_001)))
        assertEquals(LightGuardReason.CALLER_PID, reason(peer.copy(pid = 10)))
        assertEquals(LightGuardReason.ENDPOINT_LOCAL, reason(host = Host(remote = false)))
        assertEquals(LightGuardReason.GENERATION, reason(generation = "short"))
        assertEquals(LightGuardReason.HOST_DEATH_LINK, reason(host = Host(links = false), generation = "generation-2"))
        // generation-2 was spent by the failed link above, so reusing it is refused even though
        // that attempt never got a ticket.
        assertEquals(LightGuardReason.GENERATION, reason(generation = "generation-2"))
        pinFailure = PinFailure("pin-open-failed", 3)
        assertEquals(LightGuardReason.PIN_UNAVAILABLE, reason(generation = "generation-3"))
        pinFailure = null
        pin.probe = 3
        // A pin that opens but probes nonzero is closed before the refusal, and both failure
        // stages reach the log sink in order.
        assertEquals(LightGuardReason.PIN_UNAVAILABLE, reason(generation = "generation-4"))
        assertTrue(pin.closed)
        assertEquals(listOf("pin-open-failed", "pin-probe-failed"), log)
        pin.probe = 0
        assertEquals(READY, reason(generation = "generation-5"))
        // The ticket for generation-5 has not been finished, so a second prepare is turned away as
        // busy.
        assertEquals(LightGuardReason.RPC_BUSY, reason(generation = "generation-6"))
    }

    @Test
    fun aTicketIsProvedOnceWithItsOwnNonceBeforeItExpires() {
        val host = Host()
        val ticket = core.prepare(peer, host, "generation-1").ticket!!
        // A wrong nonce and a different caller pid are both refused, and the right nonce works
        // once only.
        assertFalse(core.prove(peer, host.key, "generation-1", "other"))
        assertFalse(core.prove(peer.copy(pid = 21), host.key, "generation-1", ticket.nonce))
        assertTrue(core.prove(peer, host.key, "generation-1", ticket.nonce))
        assertFalse(core.prove(peer, host.key, "generation-1", ticket.nonce))
        // Two seconds later, even a proved ticket can no longer finish.
        now += 2_000
        assertEquals(LightGuardReason.ENDPOINT_PROOF, core.finish(ticket))
        // This ticket is never proved, so the tick after another two seconds drops it and logs the
        // timeout.
        val late = core.prepare(peer, Host(), "generation-2").ticket!!
        now += 2_000
        core.tick()
        assertFalse(core.prove(peer, host.key, "generation-2", late.nonce))
        assertTrue(log.contains("endpoint-proof-timeout"))
    }

    @Test
    fun anArmedLeaseIsAbortedAndConfirmedOff() {
        val fresh = admitted(tick = false)
        // The session is not ticked yet, so health reports starting and arm is refused until the
        // tick.
        assertEquals(LightGuardReason.WORKER_STARTING, core.health(peer, fresh.key, "generation-1", ""))
        assertFalse(core.arm(peer, fresh.key, "generation-1", token))
        core.tick()
        assertEquals(READY, core.health(peer, fresh.key, "generation-1", ""))
        assertEquals(LightGuardReason.GENERATION, core.health(peer, fresh.key, "generation-2", ""))
        assertTrue(core.arm(peer, fresh.key, "generation-1", token))
        // While a lease is armed, no new host can be admitted.
        assertEquals(LightGuardReason.LEASE_ACTIVE, core.prepare(peer, Host(), "generation-2").reason)
        core.abort(peer, fresh.key, "generation-1", token)
        assertEquals(LightGuardReason.LEASE_NOT_LIVE, core.health(peer, fresh.key, "generation-1", token))
        // An off confirmed 899 ms after the abort still counts, and the later tick stops nothing.
        // The next test waits exactly 900 ms and gets a stop, so the deadline falls between the
        // two.
        now += 899
        core.tick()
        assertTrue(core.off(peer, fresh.key, "generation-1", token))
        now += 10
        core.tick()
        assertEquals(0, pin.stops)
        // The empty token asks about the session rather than a lease, and after the confirmed off
        // the session is back to READY.
        assertEquals(READY, core.health(peer, fresh.key, "generation-1", ""))
    }

    @Test
    fun anUnconfirmedAbortOrALostHostStopsThePinnedProcess() {
        val host = admitted()
        core.arm(peer, host.key, "generation-1", token)
        core.abort(peer, host.key, "generation-1", token)
        // With no off after the abort, 900 ms later the tick stops the pin once, records the
        // generation as tripped and marks the core stopped for good.
        now += 900
        core.tick()
        assertEquals(1, pin.stops)
        assertEquals(0, core.stopErrno)
        assertEquals(listOf("generation-1"), trips)
        assertTrue(log.containsAll(listOf("off-confirmation-pending", "pinned-host-stopped", "native-off-confirmation-timeout")))
        assertEquals(true, core.snapshot()["stopped"])
        assertEquals(LightGuardReason.FAILED, core.prepare(peer, Host(), "generation-2").reason)
        // This second core is built without log or trip sinks. Once a lease is armed, the host's
        // death callback alone stops the shared pin, whose count goes from 1 to 2, and the binding
        // is gone.
        val dying = BinderGuardCore(1_000, 10, { now }, { pin })
        val other = Host()
        val ticket = dying.prepare(peer, other, "generation-1").ticket!!
        dying.prove(peer, other.key, "generation-1", ticket.nonce)
        dying.finish(ticket)
        dying.tick()
        dying.arm(peer, other.key, "generation-1", token)
        other.death()
        assertEquals(2, pin.stops)
        assertEquals(LightGuardReason.BINDING_MISSING, dying.health(peer, other.key, "generation-1", token))
    }

    @Test
    fun identityLossWithoutALeaseOnlyEndsTheSession() {
        val host = admitted()
        pin.probe = 3
        // A failed probe with no lease armed ends the session without stopping the pinned process.
        assertEquals(LightGuardReason.HOST_BINDER_DEAD, core.health(peer, host.key, "generation-1", ""))
        assertEquals(0, pin.stops)
        pin.probe = 0
        admitted(generation = "generation-2")
        // A non-permanent close still allows a later admission, while close() with its default
        // argument makes every later prepare fail.
        core.close(permanent = false)
        assertTrue(log.contains("service-closed"))
        admitted(generation = "generation-3")
        core.close()
        assertEquals(LightGuardReason.FAILED, core.prepare(peer, Host(), "generation-4").reason)
    }
}
