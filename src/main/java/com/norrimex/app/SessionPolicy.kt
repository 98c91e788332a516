/*
 * Gates a single held id on a matching document epoch and session sequence: update moves the
 * session forward, acquire takes the id only while active, wanted and visible, and release must
 * present the same id. navigate or hiding the page drops the id.
 */
package com.norrimex.app

/**
 * Document-scoped state of the page session, its wake preference and the single
 * held id. Navigation invalidates every claim of the previous document.
 */
class SessionPolicy {
    var document = 0L
        private set
    var session = 0L
        private set
    var active = false
        private set
    var wanted = false
        private set
    var visible = false
        set(value) {
            field = value
            if (!value) heldId = null
        }
    var heldId: Long? = null
        private set
    val held get() = active && wanted && visible && heldId != null

    fun navigate() {
        document++
        session = 0L
        active = false
        wanted = false
        heldId = null
    }

    fun update(epoch: Long, sequence: Long, active: Boolean, wanted: Boolean): Boolean {
        // Rejects another document's epoch and sequences below 1 or below the current one; a
        // repeated sequence keeps the held id only while still active and wanted.
        if (epoch != document || sequence < session || sequence < 1L) return false
        if (sequence > session || !active || !wanted) heldId = null
        session = sequence
        this.active = active
        this.wanted = active && wanted
        return true
    }

    fun acquire(epoch: Long, sequence: Long, id: Long): Boolean {
        if (epoch != document || sequence != session || id < 1L || !active || !wanted ||
            !visible || heldId != null) return false
        heldId = id
        return true
    }

    fun release(epoch: Long, sequence: Long, id: Long): Boolean {
        // A mismatched id or stale epoch leaves the held id untouched.
        if (epoch != document || sequence != session || heldId != id) return false
        heldId = null
        return true
    }

    fun end() {
        active = false
        wanted = false
        heldId = null
    }
}
