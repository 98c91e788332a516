/*
 * Contract for group pinning: prepare signals refusal with PinFailure, while readyFor only
 * reports.
 */
package com.norrimex.app

interface LegacyHostProtection {
    @Throws(PinFailure::class)
    fun prepare(group: Int)

    fun readyFor(group: Int): Boolean
}
