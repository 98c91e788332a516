/*
 * Checks that TrustedOrigin.parse reduces an address to a lowercase https origin, and that matches
 * compares another address with it by scheme, host and port alone.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TrustedOriginTest {
    @Test
    fun parseAcceptsOnlyABareHttpsOrigin() {
        // Spaces are trimmed, scheme and host are lowercased, and the default port 443 and the
        // trailing slash are dropped.
        val origin = TrustedOrigin.parse(" HTTPS://Play.NorriMex.app:443/ ")
        assertEquals("https://play.norrimex.app", origin.value)
        // A port other than 443 is kept, and pageUrl adds the root path.
        assertEquals("https://play.norrimex.app:8443/", TrustedOrigin.parse("https://play.norrimex.app:8443").pageUrl)
        // Each address adds something beyond scheme, host and port, or is not a hierarchical https
        // address.
        for (address in listOf("http://play.norrimex.app", "https://play.norrimex.app/lobby", "https://play.norrimex.app/?code=1",
            "https://play.norrimex.app/#x", "https://user@play.norrimex.app", "https:play", "not an address")) {
            assertThrows(address, Exception::class.java) { TrustedOrigin.parse(address) }
        }
    }

    @Test
    fun matchesComparesSchemeHostAndPortOnly() {
        val origin = TrustedOrigin.parse("https://play.norrimex.app")
        // Case, an explicit 443, the path, the query and the fragment are all ignored.
        assertTrue(origin.matches("https://PLAY.norrimex.app:443/table?x=1#y"))
        assertFalse(origin.matches("https://play.norrimex.app:444/"))
        assertFalse(origin.matches("http://play.norrimex.app/"))
        assertFalse(origin.matches("https://evil@play.norrimex.app/"))
        // A host that only begins with the trusted host does not match.
        assertFalse(origin.matches("https://play.norrimex.app.evil.example/"))
        assertFalse(origin.matches("::"))
    }
}
