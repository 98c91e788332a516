/*
 * Pins the current process into one chosen process group through a lazily created
 * LegacyGroupCalls, then checks that the pin still holds. Both methods share lockedGroup under the
 * instance lock, so prepare must succeed before readyFor can return true.
 */
package com.norrimex.app

class LegacyHostConfinement(
    private val createKernel: () -> LegacyGroupCalls,
) : LegacyHostProtection {
    private var kernel: LegacyGroupCalls? = null
    private var lockedGroup = 0

    @Synchronized
    @Throws(PinFailure::class)
    override fun prepare(group: Int) {
        // Group numbers of 1 or less are refused, and once a group is locked only that same group
        // may be prepared again.
        if (group <= 1) throw PinFailure("group-target-invalid")
        if (lockedGroup != 0 && lockedGroup != group) throw PinFailure("group-restart-required")
        val k = kernel ?: createKernel().also { kernel = it }
        // The target must not be this process's own pid, must lead its own group, and must share
        // the session that session(0) reports.
        if (k.pid() == group || k.group(group) != group || k.session(group) != k.session(0)) {
            throw PinFailure("group-target-untrusted")
        }
        // Moving and sealing run only on the first successful call, and lockedGroup is recorded
        // only after both re-checks pass.
        if (lockedGroup == 0) {
            k.moveSelf(group)
            if (k.group(0) != group) throw PinFailure("group-join-failed")
            k.sealAllThreads()
            if (k.group(0) != group) throw PinFailure("group-seal-changed")
            lockedGroup = group
        }
        if (!readyFor(group)) throw PinFailure("group-lock-unconfirmed")
    }

    @Synchronized
    override fun readyFor(group: Int): Boolean {
        if (group <= 1 || lockedGroup != group) return false
        // Any exception from a kernel call counts as not ready.
        return runCatching {
            val k = kernel
            k != null && k.group(0) == group && k.group(group) == group
        }.getOrDefault(false)
    }
}
