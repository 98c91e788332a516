/*
 * Tests MediaPermissionPolicy, which filters the resources a page asks for by role and by the
 * Android permissions held, and PermissionAudit, a bounded log of permission events that the host
 * reports to the page.
 */
package com.norrimex.app

import android.Manifest
import android.webkit.PermissionRequest
import com.norrimex.app.PermissionAudit.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaPermissionTest {
    private val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
    private val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
    private val midi = PermissionRequest.RESOURCE_MIDI_SYSEX
    private val both = setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @Test
    fun theRoleDecidesWhichResourcesAPageMayAskFor() {
        // The TABLE role keeps video and audio in first-seen order, without the duplicate video
        // and without MIDI. CARDS and OVERHEAD keep video only.
        assertEquals(listOf(video, audio), MediaPermissionPolicy.resources(Assignment.TABLE, listOf(video, midi, audio, video)))
        assertEquals(listOf(video), MediaPermissionPolicy.resources(Assignment.CARDS, listOf(audio, video)))
        assertEquals(listOf(video), MediaPermissionPolicy.resources(Assignment.OVERHEAD, listOf(video, audio)))
        // Holding only RECORD_AUDIO grants audio alone.
        assertEquals(listOf(audio), MediaPermissionPolicy.granted(listOf(video, audio, midi), setOf(Manifest.permission.RECORD_AUDIO)))
        // MIDI has no Android runtime permission behind it.
        assertEquals(null, MediaPermissionPolicy.runtime(midi))
    }

    @Test
    fun theAuditGrantsOnlyForATrustedResumedPageAndKeepsTheNewestEntries() {
        // With a limit of 2, the third record pushes out the first, leaving sequences 2 and 3.
        val audit = PermissionAudit(limit = 2)
        audit.record(1, Event.WAITING_RUNTIME, Assignment.PLAYER, listOf(video, audio, midi), emptySet(), true, true)
        // Even with both permissions held, CARDS is granted video only and audio is listed as
        // denied.
        audit.record(1, Event.GRANTED, Assignment.CARDS, listOf(video, audio), both, true, true, listOf(video, audio))
        // With the last flag false (the paused page), nothing is granted and everything requested
        // is denied.
        audit.record(1, Event.GRANTED, Assignment.PLAYER, listOf(video, audio), both, true, false, listOf(video, audio))
        val (granted, paused) = audit.snapshot()
        assertEquals(listOf(2L, 3L), audit.snapshot().map { it.sequence })
        assertEquals(listOf("video"), granted.granted)
        assertEquals(listOf("audio"), granted.denied)
        assertEquals(emptyList<String>(), paused.granted)
        assertEquals(listOf("video", "audio"), paused.denied)
        // clear restarts sequences at 1.
        audit.clear()
        // MIDI is left out of the requested list and only counted as an unknown resource.
        audit.record(2, Event.REQUESTED, Assignment.PLAYER, listOf(midi, video), setOf(Manifest.permission.CAMERA), false, true)
        val requested = audit.snapshot().single()
        assertEquals(1L, requested.sequence)
        assertEquals(listOf("video"), requested.requested)
        assertEquals(1, requested.unknownResourceCount)
        assertTrue(requested.cameraPermission && requested.denied.isEmpty())
        // Limits above 100 are refused.
        assertThrows(IllegalArgumentException::class.java) { PermissionAudit(limit = 101) }
    }
}
