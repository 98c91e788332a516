/*
 * Tests process-group confinement against a fake kernel whose groups and sessions are maps keyed
 * by pid. At the start, pid 100 is in group 50, pid 200 is in group 100 and pid 300 leads group
 * 300, all in session 10. LegacyGroupPinnedFactory is expected to make its own process lead a
 * group and pin only peers inside it, and LegacyHostConfinement moves the host into one trusted
 * group. The stage of each PinFailure names the check that refused.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LegacyGroupTest {
    /** A kernel of the test's own: process groups and sessions by pid, 0 meaning the caller. */
    private class Kernel(var self: Int = 100) : LegacyGroupCalls {
        val groups = mutableMapOf(100 to 50, 200 to 100, 300 to 300)
        val sessions = mutableMapOf(100 to 10, 200 to 10, 300 to 10)
        var moves = 0
        var seals = 0
        var stops = 0
        var joinFails = false
        override fun pid() = self
        override fun group(pid: Int) = groups.getValue(if (pid == 0) self else pid)
        override fun session(pid: Int) = sessions.getValue(if (pid == 0) self else pid)
        /**
         * With joinFails set, the move is counted but the group stays the same, which is how a
         * join that did nothing looks to the code under test.
         */
        override fun moveSelf(group: Int) { moves++; if (!joinFails) groups[self] = group }
        override fun sealAllThreads() { seals++ }
        override fun stopOwnGroup() = 0.also { stops++ }
    }

    private fun stage(action: () -> Unit) = assertThrows(PinFailure::class.java, action).stage

    @Test
    fun theFactoryLeadsItsOwnGroupAndPinsOnlyPeersInsideIt() {
        // A factory running as pid 1 is refused.
        assertEquals("group-owner-invalid", stage { LegacyGroupPinnedFactory(Kernel(self = 1)) })
        val kernel = Kernel()
        val factory = LegacyGroupPinnedFactory(kernel)
        // Building the factory moved pid 100 from group 50 into its own group 100.
        assertEquals(100, kernel.group(0))
        // The factory's own pid is not a peer, and 300 lies outside its group.
        assertEquals("group-peer-invalid", stage { factory.open(100) })
        assertEquals("group-peer-unconfined", stage { factory.open(300) })
        val peer = factory.open(200)
        assertEquals(0, peer.probe())
        assertEquals(0, peer.stop())
        assertEquals(1, kernel.stops)
        // Moving the peer out of the group makes probe report 1.
        kernel.groups[200] = 300
        assertEquals(1, peer.probe())
        // Once the anchor's group changes, target throws and stop returns 1, and after close probe
        // reports 9.
        kernel.groups[100] = 7
        assertEquals("group-anchor-changed", stage { factory.target() })
        assertEquals(1, peer.stop())
        peer.close()
        assertEquals(9, peer.probe())
        val stuck = Kernel().apply { joinFails = true }
        assertEquals("group-isolation-failed", stage { LegacyGroupPinnedFactory(stuck) })
    }

    @Test
    fun theHostJoinsOneTrustedGroupOnceAndRetriesAfterAFailedJoin() {
        // The host is pid 200 leading its own group, and pid 100 leads group 100.
        val kernel = Kernel(self = 200).apply { groups[200] = 200; groups[100] = 100; joinFails = true }
        val host = LegacyHostConfinement { kernel }
        // Pid 1, the host's own group and a group in another session are refused before any move.
        assertEquals("group-target-invalid", stage { host.prepare(1) })
        assertEquals("group-target-untrusted", stage { host.prepare(200) })
        assertEquals("group-target-untrusted", stage { host.prepare(300.also { kernel.sessions[300] = 11 }) })
        assertEquals("group-join-failed", stage { host.prepare(100) })
        assertFalse(host.readyFor(100))
        // The failed join counted one move, so success brings the count to 2, seals threads once,
        // and a repeat prepare for 100 moves nothing.
        kernel.joinFails = false
        host.prepare(100)
        assertEquals(2, kernel.moves)
        assertEquals(1, kernel.seals)
        assertTrue(host.readyFor(100))
        host.prepare(100)
        assertEquals(2, kernel.moves)
        // Once joined, moving to a different valid group needs a restart.
        kernel.groups[300] = 300
        kernel.sessions[300] = 10
        assertEquals("group-restart-required", stage { host.prepare(300) })
        // If the host's group changes behind its back, it is no longer ready.
        kernel.groups[200] = 5
        assertFalse(host.readyFor(100))
    }
}
