/*
 * Opens a PinnedProcess for a pid and may throw PinFailure.
 */
package com.norrimex.app

fun interface PinnedProcessFactory {
    @Throws(PinFailure::class)
    fun open(pid: Int): PinnedProcess
}
