/*
 * Exercises the preparation handshake at three levels: the pure checks in PreparationProtocol, a
 * PreparationClient against the in-process PreparationServer, and the code entry field on a
 * Robolectric EditText. The server tests follow the order the client needs. A code the server
 * issues is redeemed for a ticket bound to a device nonce, and the ticket is then consumed for
 * credentials, each step succeeding only once. One origin and one client are shared by all tests,
 * and each server test calls PreparationServer.start() first.
 */
package com.norrimex.app

import android.widget.EditText
import com.norrimex.stubs.PreparationServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreparationTest {
    private val origin = TrustedOrigin.parse("https://play.norrimex.app")
    private val client = PreparationClient()

    /**
     * Returns the message of whatever the action throws, which tells a server refusal
     * ("PREPARATION_DENIED") apart from a failed Kotlin check(), whose message is "Check failed.".
     */
    private fun failure(action: () -> Unit) = assertThrows(Exception::class.java, action).message

    @Test
    fun codesNoncesRolesAndApprovalsFollowTheProtocol() {
        assertTrue(PreparationProtocol.validCode("abc234"))
        // Lowercase "abc234" passes while this fails only by its letter O, so the check ignores
        // case but leaves O out of the alphabet.
        assertFalse(PreparationProtocol.validCode("ABC2O4"))
        assertFalse(PreparationProtocol.validCode("ABC23"))
        // The last character is the dotless ı, a non-ASCII letter that still uppercases to I, and
        // it must be refused.
        assertFalse(PreparationProtocol.validCode("ABC23ı"))
        // 64 lowercase hex digits, that is 32 random bytes.
        assertTrue(Regex("[a-f0-9]{64}").matches(PreparationProtocol.deviceNonce()))
        assertNull(PreparationProtocol.allowedRole("player"))
        assertEquals(Assignment.OVERHEAD, PreparationProtocol.allowedRole("overhead"))
        // A device key is "pcd1_" followed by 64 lowercase hex digits, and uppercase digits fail.
        assertTrue(PreparationProtocol.validDeviceKey("pcd1_" + "0".repeat(64)))
        assertFalse(PreparationProtocol.validDeviceKey("pcd1_" + "A".repeat(64)))
        val ticket = PreparationTicket(Assignment.CARDS, "p", "d", 0L)
        // Each refused case changes one input: the role name, the device, or the final flag.
        assertTrue(PreparationProtocol.validApproval("cards", ticket, "d", PreparationProtocol.PURPOSE, true))
        assertFalse(PreparationProtocol.validApproval("table", ticket, "d", PreparationProtocol.PURPOSE, true))
        assertFalse(PreparationProtocol.validApproval("cards", ticket, "e", PreparationProtocol.PURPOSE, true))
        assertFalse(PreparationProtocol.validApproval("cards", ticket, "d", PreparationProtocol.PURPOSE, false))
        // Only the role appears in the ticket's text, so logging a ticket shows nothing else.
        assertEquals("PreparationTicket(role=CARDS, credentials=REDACTED)", ticket.toString())
    }

    @Test
    fun aCodeIsRedeemedOnceAndItsPermitConsumedOnce() {
        val server = PreparationServer.start()
        val device = PreparationProtocol.deviceNonce()
        val code = server.issue("cards")
        // A lowercase code is redeemed, matching validCode's indifference to case.
        val ticket = client.redeem(origin, code.lowercase(), device)
        assertEquals(Assignment.CARDS, ticket.role)
        assertEquals(device, ticket.device)
        // The ticket expires at most 90 s after redemption.
        assertTrue(ticket.expiresAt <= System.currentTimeMillis() + 90_000)
        // The same code and the same device are denied on the second redemption.
        assertEquals("PREPARATION_DENIED", failure { client.redeem(origin, code, device) })
        val credentials = client.consume(origin, ticket)
        assertEquals(Assignment.CARDS, credentials.role)
        assertTrue(PreparationProtocol.validDeviceKey(credentials.token))
        assertEquals("PREPARATION_DENIED", failure { client.consume(origin, ticket) })
    }

    @Test
    fun theClientRefusesOtherOriginsBadInputExpiredAndMismatchedTickets() {
        val server = PreparationServer.start()
        val device = PreparationProtocol.deviceNonce()
        assertThrows(IllegalArgumentException::class.java) {
            client.redeem(TrustedOrigin.parse("https://other.example"), server.issue("table"), device)
        }
        assertThrows(IllegalArgumentException::class.java) { client.redeem(origin, "ABC23", device) }
        // An uppercase nonce is refused locally, because a nonce must be lowercase hex.
        assertThrows(IllegalArgumentException::class.java) { client.redeem(origin, server.issue("table"), device.uppercase()) }
        val ticket = client.redeem(origin, server.issue("table"), device)
        // An expiry of "now" fails the client's own check before the server is asked to decide.
        assertEquals("Check failed.", failure { client.consume(origin, ticket.copy(expiresAt = System.currentTimeMillis())) })
        // Changing only the role makes the server deny the ticket.
        assertEquals("PREPARATION_DENIED", failure { client.consume(origin, ticket.copy(role = Assignment.CARDS)) })
    }

    @Test
    fun theCodeFieldTakesOnlyTheCodeAlphabetInCapitals() {
        val field = EditText(RuntimeEnvironment.getApplication())
        PreparationCodeInput.configure(field)
        // Lowercase input is stored in capitals.
        field.setText("ab2")
        assertEquals("AB2", field.text.toString())
        field.append("o")
        // "o" is outside the code alphabet and Ж is not ASCII, so both are dropped.
        field.append("Ж")
        assertEquals("AB2", field.text.toString())
        // Entry stops at six characters: AB2 plus "cde" fills the field, and "fg" is dropped.
        field.append("cdefg")
        assertEquals("AB2CDE", field.text.toString())
    }
}
