/*
 * Checks that parse accepts only a JSON object whose off is the boolean true and whose generation
 * is a whole number from 1 up to 2^53 − 1, with 3.0 counted as 3. Strings, fractions, zero, 2^53,
 * the text null, broken JSON and a null input all give null.
 */
package com.norrimex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CardsLightIdleProbeTest {
    @Test
    fun evidenceNeedsOffTrueAndAWholeSafeGeneration() {
        assertEquals(CardsLightIdleProbe.Evidence(3), CardsLightIdleProbe.parse("""{"off":true,"generation":3.0}"""))
        assertEquals(CardsLightIdleProbe.Evidence((1L shl 53) - 1), CardsLightIdleProbe.parse("""{"off":true,"generation":${(1L shl 53) - 1}}"""))
        for (raw in listOf("""{"off":true,"generation":3.5}""", """{"off":"true","generation":3}""", """{"off":true,"generation":0}""",
            """{"off":true,"generation":${1L shl 53}}""", """{"off":true,"generation":"3"}""", "null", "{", null)) {
            assertNull(raw, CardsLightIdleProbe.parse(raw))
        }
    }
}
