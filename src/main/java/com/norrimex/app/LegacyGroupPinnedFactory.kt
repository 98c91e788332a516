/*
 * Confines peer processes by process group. The current process becomes its own group leader, and
 * a peer is accepted only while it shares that group and the caller's session. target() rechecks
 * this anchor before every operation, and the handles it returns report numeric status codes
 * instead of throwing.
 */
package com.norrimex.app

class LegacyGroupPinnedFactory(private val kernel: LegacyGroupCalls) : PinnedProcessFactory {
    private val owner: Int

    /**
     * A pid of 0 or 1 is refused. Moving into the group numbered by its own pid makes this process
     * the leader, and this is checked again after the move.
     */
    init {
        val process = kernel.pid()
        if (process <= 1) throw PinFailure("group-owner-invalid")
        owner = process
        if (kernel.group(0) != owner) kernel.moveSelf(owner)
        if (kernel.group(0) != owner) throw PinFailure("group-isolation-failed")
    }

    @Synchronized
    fun target(): Int {
        // Throws if the pid has changed or group leadership has been lost.
        if (kernel.pid() != owner || kernel.group(0) != owner) {
            throw PinFailure("group-anchor-changed")
        }
        return owner
    }

    override fun open(pid: Int): PinnedProcess {
        if (pid <= 1 || pid == owner) throw PinFailure("group-peer-invalid")
        target()
        if (kernel.group(pid) != owner || kernel.session(pid) != kernel.session(0)) {
            throw PinFailure("group-peer-unconfined")
        }
        return object : PinnedProcess {
            private var closed = false

            /**
             * Returns 9 after close, 0 while the peer still shares the group and session, 1 once
             * it has left, or the failure's number, with 1 when that is null.
             */
            @Synchronized override fun probe(): Int = if (closed) 9 else try {
                target()
                if (kernel.group(pid) == owner && kernel.session(pid) == kernel.session(0)) 0 else 1
            } catch (failure: PinFailure) {
                failure.number ?: 1
            }

            @Synchronized override fun stop(): Int = if (closed) 9 else try {
                target()
                // stopOwnGroup takes no pid, so this peer's pid is not passed. Its result is
                // returned as is.
                kernel.stopOwnGroup()
            } catch (failure: PinFailure) {
                failure.number ?: 1
            }

            /**
             * Only marks the handle closed; no kernel call is made. After this, probe and stop
             * return 9.
             */
            @Synchronized override fun close() {
                closed = true
            }
        }
    }
}
