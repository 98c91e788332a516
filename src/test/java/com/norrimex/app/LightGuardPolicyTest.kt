/*
 * Exercises LightGuardPolicy's arm, live, abort and off rules with a clock frozen at zero, and
 * LightGuardReason's parsing of wire strings and its worker freshness check.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LightGuardPolicyTest {
    @Test
    fun eachTokenArmsOnceAndAnAbortedTokenCanStillBeSwitchedOff() {
        val policy = LightGuardPolicy { 0L }
        // With nothing armed, the empty string counts as live.
        assertTrue(policy.live(""))
        // Tokens shorter than "token-0001" are refused, and only one token can be armed at a time.
        assertFalse(policy.arm("short"))
        assertTrue(policy.arm("token-0001"))
        assertFalse(policy.arm("token-0002"))
        assertTrue(policy.live("token-0001"))
        assertTrue(policy.abort())
        assertFalse(policy.abort())
        assertFalse(policy.live("token-0001"))
        // Only the token that was armed can switch it off, even after an abort.
        assertFalse(policy.off("token-0002"))
        assertTrue(policy.off("token-0001"))
        assertTrue(policy.live(""))
        // A token that has been used stays refused until 512 other tokens have armed and switched
        // off.
        assertFalse(policy.arm("token-0001"))
        for (index in 2..513) assertTrue(policy.arm("token-%04d".format(index)) && policy.off("token-%04d".format(index)))
        assertTrue(policy.arm("token-0001"))
    }

    @Test
    fun reasonsParseFromTheWireAndTheWorkerIsFreshFor700Ms() {
        assertEquals(LightGuardReason.CALLER_PID, LightGuardReason.parse("caller-pid"))
        // A missing value and an upper-case name both fall back to RPC_ERROR.
        assertEquals(LightGuardReason.RPC_ERROR, LightGuardReason.parse(null))
        assertEquals(LightGuardReason.RPC_ERROR, LightGuardReason.parse("CALLER_PID"))
        // Long.MIN_VALUE as the last beat means the worker is still starting; 1_700 − 1_000 = 700
        // ms is still ready, 701 is stale, and a beat later than now is stale too.
        assertEquals(LightGuardReason.WORKER_STARTING, LightGuardReason.worker(5, Long.MIN_VALUE))
        assertEquals(LightGuardReason.READY, LightGuardReason.worker(1_700, 1_000))
        assertEquals(LightGuardReason.WORKER_STALE, LightGuardReason.worker(1_701, 1_000))
        assertEquals(LightGuardReason.WORKER_STALE, LightGuardReason.worker(999, 1_000))
    }
}
