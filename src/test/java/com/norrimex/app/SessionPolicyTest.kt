/*
 * Checks SessionPolicy, which allows at most one wake hold, tied to a document number from
 * navigate() and a session number from update(). Updates and hold calls count only for the current
 * document and session. awake() sets up document 1, session 1, visible, active and wanted, and
 * each test starts from that state.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionPolicyTest {
    private fun awake() = SessionPolicy().apply {
        navigate()
        visible = true
        assertTrue(update(1, 1, active = true, wanted = true))
    }

    @Test
    fun updatesFromStaleDocumentsOrOlderSequencesAreRefused() {
        val policy = awake()
        assertFalse(policy.update(0, 2, active = true, wanted = true))
        // Session 0 is older than the current session 1.
        assertFalse(policy.update(1, 0, active = true, wanted = true))
        // A newer session is accepted, and wanted then reads false, because active was passed as
        // false.
        assertTrue(policy.update(1, 3, active = false, wanted = true))
        assertFalse(policy.wanted)
        // Session 2 is now older than 3.
        assertFalse(policy.update(1, 2, active = true, wanted = true))
    }

    @Test
    fun oneWakeHoldWhileActiveWantedAndVisible() {
        val policy = awake()
        // Hold id 0 is refused, while id 5 is accepted below.
        assertFalse(policy.acquire(1, 1, 0))
        // Session 2 is not the current session.
        assertFalse(policy.acquire(1, 2, 5))
        assertTrue(policy.acquire(1, 1, 5))
        assertFalse(policy.acquire(1, 1, 6))
        assertTrue(policy.held)
        // Repeating the current update keeps the hold and its id.
        assertTrue(policy.update(1, 1, active = true, wanted = true))
        assertEquals(5L, policy.heldId)
        // Release needs the id of the hold.
        assertFalse(policy.release(1, 1, 6))
        assertTrue(policy.release(1, 1, 5))
        assertFalse(policy.held)
    }

    @Test
    fun hidingANewSequenceOrNavigationDropsTheHold() {
        val policy = awake()
        policy.acquire(1, 1, 5)
        // Hiding drops the hold, and no hold can be taken while hidden.
        policy.visible = false
        assertNull(policy.heldId)
        assertFalse(policy.acquire(1, 1, 6))
        policy.visible = true
        policy.acquire(1, 1, 7)
        policy.update(1, 2, active = true, wanted = true)
        assertNull(policy.heldId)
        policy.acquire(1, 2, 8)
        // Navigating starts document 2 with session 0 and drops the hold, so a release for the old
        // document fails.
        policy.navigate()
        assertEquals(2L, policy.document)
        assertEquals(0L, policy.session)
        assertFalse(policy.held)
        assertFalse(policy.release(1, 2, 8))
    }
}
