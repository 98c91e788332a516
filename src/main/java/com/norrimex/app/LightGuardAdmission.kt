/*
 * Admits commands to a remote daemon reached through a Port, with one current binding and at most
 * one lease whose token moves through ARMING, ARMED, DISPATCHING, ON and CLOSING. connecting
 * creates a binding that becomes ready only after connected validates it, or after commitRecovery
 * when a beginRecovery ticket was used. arm then publishes a lease, and each later step runs one
 * remote call. State sits behind lock while port calls run outside it, so every result is
 * re-checked against the rpc id, deadlines and the fence that interrupt and beginRecovery raise.
 * Failures end in emergency, which revokes and stops the process once.
 */
package com.norrimex.app

import android.os.RemoteException

/**
 * now supplies the clock every deadline is compared against, in the unit of the companion
 * constants; stopOwnProcess is called at most once, from emergency.
 */
internal class LightGuardAdmission(
    private val now: () -> Long,
    private val revoked: (String) -> Unit,
    private val stopOwnProcess: () -> Unit,
) {
    /**
     * Callers wrap alive, check, arm, renew, off and abort in runCatching, so a thrown exception
     * counts the same as false.
     */
    interface Port {
        fun alive(): Boolean
        fun check(token: String): Boolean

        fun arm(token: String): Boolean

        fun renew(token: String, challenge: String): Boolean
        /**
         * Read only when alive still reports true; its value is used only after a check has
         * failed.
         */
        fun reason(): LightGuardReason = LightGuardReason.HEALTH_REFUSED

        /** False means the daemon may still hold the light. */
        @Throws(RemoteException::class)
        fun off(token: String): Boolean

        @Throws(RemoteException::class)
        fun abort(token: String)
    }

    /**
     * ready is set only by connected without a ticket or by commitRecovery; registering stays true
     * until connected returns; checked records that connected's validation passed.
     */
    private data class Binding(
        val id: Long,
        val epoch: String,
        val port: Port,
        var ready: Boolean = false,
        var dead: Boolean = false,
        var registering: Boolean = true,
        var checked: Boolean = false,
    )

    /**
     * evidence is the time of arm or of the last admitted rpc; authority is the fence at arm; rpc
     * and rpcUntil identify the one pending call, with rpcUntil at Long.MAX_VALUE when none is
     * pending.
     */
    private data class Lease(
        val token: String,
        val binding: Binding,
        var phase: String = "ARMING",
        var flight: Boolean = false,
        var cancelled: Boolean = false,
        var evidence: Long,
        val authority: Long,
        var rpc: Long = 0L,
        var rpcUntil: Long = Long.MAX_VALUE,
        var closingUntil: Long = Long.MAX_VALUE,
    )

    private val lock = Any()
    /**
     * arm refuses any token held here; remember caps it at 512 in insertion order.
     */
    private val cancelled = LinkedHashSet<String>()
    /**
     * One counter supplies binding, recovery and rpc ids, so a new rpc id never matches an earlier
     * one.
     */
    private var serial = 0L

    private var binding: Binding? = null
    private var lease: Lease? = null
    private var failed = false
    private var stopped = false
    /**
     * Raising fence makes current() false for leases armed under the old value and invalidates
     * older recovery tickets and arm calls that captured it.
     */
    private var fence = 0L
    private var recovery: Recovery? = null
    private var attempts = 0
    private var retryAt = now() + 250L
    private var reason = LightGuardReason.BINDING_MISSING
    private var initialReason: LightGuardReason? = null

    /** Authority-stamped reconnect precondition; live work has no claim. */
    class Recovery internal constructor(
        val id: Long,
        val authority: Long,
        val track: Long,
        val deadline: Long,
    )

    private fun remember(token: String) {
        cancelled.add(token)
        /**
         * Re-adding a token keeps its position; the 513th distinct token evicts the oldest.
         */
        if (cancelled.size > 512) cancelled.remove(cancelled.first())
    }

    private fun closing(lease: Lease) {
        // The deadline is set only on first entry, so repeated cancel, interrupt or off cannot
        // extend the RPC_MS window.
        if (lease.phase != "CLOSING") {
            lease.closingUntil = now() + RPC_MS
            lease.phase = "CLOSING"
        }
    }

    fun abortRemote(expectedToken: String? = null) {
        val target = synchronized(lock) {
            // The lease is captured under lock and the port call runs outside it; no lease or a
            // different expectedToken does nothing.
            lease?.takeIf { expectedToken == null || it.token == expectedToken }
        } ?: return
        if (!runCatching {
                val alive = target.binding.port.alive()
                if (alive) target.binding.port.abort(target.token)
                alive
            }.getOrDefault(false)
        ) {
            // An abort that cannot reach a live port fails closed.
            emergency(target.token)
        }
    }

    private fun emergency(revokedToken: String) {
        // Only the first caller sets stopped and continues; later callers just keep failed set and
        // return.
        val first = synchronized(lock) {
            failed = true
            if (stopped) false else { stopped = true; true }
        }
        if (!first) return
        try {
            revoked(revokedToken)
        } finally {
            // No caller may unwind back into duplicate cleanup or normal service
            // control after primary-port failure.
            stopOwnProcess()
        }
    }

    /**
     * The new binding is unusable until [connected] has validated and
     * registered it.
     */
    fun connecting(
        port: Port,
        epoch: String,
        ticket: Recovery? = null,
    ): Long {
        val (old, id) = synchronized(lock) {
            // A plain connect needs no ticket and no outstanding recovery; a recovery connect
            // needs the exact outstanding ticket, under the current fence and before its deadline.
            // Rejection returns 0, which no binding id equals since ids start at 1.
            if (ticket != recovery ||
                ticket != null && (ticket.authority != fence || now() >= ticket.deadline)
            ) return 0L
            val token = lease?.token
            // The replaced binding is marked dead so its pending results fail their checks; an
            // existing lease goes to emergency once the lock is released.
            binding?.dead = true
            binding = Binding(++serial, epoch, port)
            token to binding!!.id
        }
        if (old != null) emergency(old)
        return id
    }

    /** A refusal leaves this binding unready. */
    fun connected(
        id: Long,
        accepted: Boolean,
        registrationReason: LightGuardReason = LightGuardReason.REGISTRATION_REFUSED,
        ticket: Recovery? = null,
    ): Boolean {
        val target = synchronized(lock) { binding?.takeIf { it.id == id && !it.dead && !failed } } ?: return false
        val checked = accepted && runCatching {
            // alive is checked on both sides of check so a port dying mid-validation does not
            // pass.
            target.port.alive() && target.port.check("") && target.port.alive()
        }.getOrDefault(false)
        // An unaccepted registration keeps the caller's reason; an accepted one records
        // BINDER_DEAD or the daemon's reason.
        val evidence = if (accepted) {
            if (!runCatching { target.port.alive() }.getOrDefault(false))
                LightGuardReason.BINDER_DEAD else target.port.reason()
        } else registrationReason
        return synchronized(lock) {
            // registering is cleared even when the result is discarded, which lets canRecover
            // treat this binding as settled.
            target.registering = false
            if (binding !== target || target.dead || failed || ticket != recovery ||
                ticket != null && (ticket.authority != fence || now() >= ticket.deadline)) false
            else if (!checked) { refusal(evidence); false }
            else {
                // With a recovery ticket the binding stays unready until
                // commitRecovery publishes it.
                target.checked = true
                target.ready = ticket == null
                reason = if (ticket == null) LightGuardReason.READY else LightGuardReason.RECOVERY_BUSY
                true
            }
        }
    }

    fun lost(
        id: Long,
        why: LightGuardReason = LightGuardReason.BINDER_DEAD,
    ) {
        val token = synchronized(lock) {
            // A stale id changes nothing. A lease on this binding is cancelled and remembered
            // under lock, and emergency runs outside it.
            val target = binding?.takeIf { it.id == id } ?: return
            target.dead = true
            target.ready = false
            refusal(why)
            lease?.takeIf { it.binding === target }?.also {
                it.cancelled = true
                remember(it.token)
            }?.token
        }
        token?.let(::emergency)
    }

    fun epoch(): String? = synchronized(lock) {
        binding?.takeIf { it.ready && !it.dead && !failed }?.epoch
    }

    /** `false` means command authority was lost; the service must fail closed. */
    fun healthy(): Boolean {
        val target = synchronized(lock) { binding?.takeIf { it.ready && !it.dead && !failed } } ?: return false
        // check must confirm the current lease token, if any.
        val expected = synchronized(lock) { lease?.token.orEmpty() }
        val ok = runCatching { target.port.alive() && target.port.check(expected) }.getOrDefault(false)
        if (!ok) {
            // Fence before the next command can cross the same connection, and
            // replace the daemon's generic refusal with the local evidence.
            val reason = if (!runCatching { target.port.alive() }.getOrDefault(false)) {
                LightGuardReason.BINDER_DEAD
            } else target.port.reason()
            // lost cancels any lease on this binding and sends it to emergency, so a failed probe
            // during a lease stops the process.
            lost(target.id, reason)
            return false
        }
        return synchronized(lock) {
            binding === target && !target.dead && !failed
        }
    }

    private fun current(lease: Lease): Boolean =
        this.lease === lease && binding === lease.binding &&
            !lease.binding.dead && !failed && !lease.cancelled && lease.authority == fence

    fun authority(): Long = synchronized(lock) { fence }

    fun canRecover(): Boolean = synchronized(lock) {
        // Recovery needs no lease, failure, stop or outstanding ticket, a binding that is not
        // ready and not mid-registration unless dead, and fewer than 3 attempts; attempts is never
        // reset, so at most three recoveries happen.
        lease == null && !failed && !stopped && recovery == null &&
            ((binding?.ready != true) &&
                (binding?.registering != true || binding?.dead == true) &&
                attempts < 3)
    }

    fun recoveryDelay(): Long? = synchronized(lock) {
        // With retryAt 500 ahead this returns 500; once it has passed, 0; null means beginRecovery
        // would refuse.
        if (!canRecover()) null else maxOf(0L, retryAt - now())
    }

    /** Starts a reconnect under a new authority fence. */
    fun beginRecovery(track: Long): Recovery? {
        synchronized(lock) {
            // track must be at least 1 and must be presented again to commitRecovery.
            if (track < 1L || !canRecover() || now() < retryAt) return null
            // The current binding is retired, so the next connecting must present this ticket.
            fence++
            binding?.apply { ready = false; dead = true }
            attempts++
            return Recovery(++serial, fence, track, now() + RECOVERY_MS).also {
                recovery = it
                reason = LightGuardReason.RECOVERY_BUSY
            }
        }
    }

    fun isRecovery(ticket: Recovery): Boolean = synchronized(lock) {
        recovery === ticket && ticket.authority == fence && !failed && !stopped &&
            lease == null && now() < ticket.deadline
    }

    fun commitRecovery(ticket: Recovery, track: Long): Boolean {
        synchronized(lock) {
            val target = binding
            // Publication needs the ticket still live, the same track, and a live binding that
            // connected has finished and validated.
            if (!isRecovery(ticket) || track != ticket.track || target == null ||
                target.dead || target.registering || !target.checked
            ) return false
            target.ready = true
            recovery = null
            reason = LightGuardReason.READY
        }
        return true
    }

    fun failRecovery(ticket: Recovery, why: LightGuardReason) {
        synchronized(lock) {
            // Only the outstanding ticket is failed; stale tickets are ignored.
            if (recovery !== ticket) return
            binding?.apply { ready = false; dead = true }
            recovery = null
            refusal(why)
            // After the first failed attempt the next waits 500, after the second or third 1000.
            retryAt = now() + if (attempts < 2) 500L else 1_000L
        }
    }

    fun diagnostic(): Map<String, Any> = synchronized(lock) {
        mapOf(
            "reason" to reason.wire,
            "initialReason" to (initialReason?.wire ?: "none"),
            "recoveryAttempts" to attempts,
            "recovering" to (recovery != null),
            "recoveryExhausted" to (attempts >= 3 && binding?.ready != true),
        )
    }

    private fun refusal(value: LightGuardReason) {
        reason = value
        if (value != LightGuardReason.READY && initialReason == null) initialReason = value
    }

    /** Also fences any not-yet-published arm. */
    fun interrupt(): String? {
        val target = synchronized(lock) {
            // Also abandons any outstanding recovery and retires its binding.
            fence++
            if (recovery != null) {
                binding?.apply { ready = false; dead = true }
                recovery = null
                refusal(LightGuardReason.AUTHORITY_CHANGED)
            }
            lease?.let {
                // live is read before cancelling so revoked fires only on the first cancellation.
                // The lease stays published in CLOSING, and off must close it before poll's
                // closing deadline triggers emergency.
                val live = !it.cancelled
                remember(it.token)
                it.cancelled = true
                closing(it)
                it.token to live
            }
        }
        if (target?.second == true) revoked(target.first)
        return target?.first
    }

    private fun beginRpc(lease: Lease): Long? = synchronized(lock) {
        if (!current(lease)) null else {
            // A new id supersedes any earlier call on this lease, and the call must finish within
            // RPC_MS.
            lease.rpc = ++serial
            lease.rpcUntil = now() + RPC_MS
            lease.rpc
        }
    }

    private fun rpc(lease: Lease, action: () -> Boolean): Boolean {
        val id = beginRpc(lease) ?: return false
        val ok = runCatching { lease.binding.port.alive() && action() && lease.binding.port.alive() }
            .getOrDefault(false)
        val admitted = synchronized(lock) {
            // exact means no newer rpc took over; only then is the deadline cleared, so poll stops
            // treating the call as pending. Example: a call started at t that returns at t+950 is
            // refused even if the port succeeded.
            val exact = lease === this.lease && lease.rpc == id
            val granted = exact && now() < lease.rpcUntil && current(lease) && ok
            if (exact) lease.rpcUntil = Long.MAX_VALUE
            if (granted) lease.evidence = now()
            granted
        }
        // If the lease was cancelled meanwhile, the caller only gets false.
        if (!admitted && synchronized(lock) { lease === this.lease && !lease.cancelled }) emergency(lease.token)
        return admitted
    }

    fun arm(
        token: String,
        expectedEpoch: String,
        expectedAuthority: Long = authority(),
    ): Boolean {
        val lease = synchronized(lock) {
            val target = binding
            // expectedAuthority defaults to the fence read before locking, so an interrupt in
            // between makes this refuse.
            if (expectedAuthority != fence ||
                !LightGuardPolicy.validToken(token) || token in cancelled || failed ||
                recovery != null || lease != null || target == null ||
                !target.ready || target.dead || target.registering || target.epoch != expectedEpoch
            ) return false
            Lease(token, target, evidence = now(), authority = fence)
                .also { lease = it }
        }
        // The lease is published as ARMING before the remote arm is attempted.
        if (!rpc(lease) { lease.binding.port.arm(token) && lease.binding.port.check(token) }) return false
        return synchronized(lock) {
            if (current(lease) && lease.phase == "ARMING") {
                lease.phase = "ARMED"
                true
            } else false
        }
    }

    fun beginOn(token: String): Boolean {
        val lease = synchronized(lock) {
            // flight is set before the remote check so off sees a dispatch in progress.
            lease?.takeIf { current(it) && it.token == token && it.phase == "ARMED" }
                ?.also { it.phase = "DISPATCHING"; it.flight = true }
        } ?: return false
        return rpc(lease) { lease.binding.port.check(token) } &&
            synchronized(lock) { current(lease) && lease.flight && lease.phase == "DISPATCHING" }
    }

    fun endOn(token: String): Boolean {
        val lease = synchronized(lock) {
            // flight is cleared first, even if the lease is no longer current or the check fails.
            lease?.takeIf { it.token == token && it.flight }
                ?.also { it.flight = false }
        } ?: return false
        if (!synchronized(lock) { current(lease) }) return false
        if (!rpc(lease) { lease.binding.port.check(token) }) return false
        // The also runs only after current is true, so ON is never set on a stale lease.
        return synchronized(lock) { current(lease) && true.also { lease.phase = "ON" } }
    }

    fun renew(token: String, challenge: String): Boolean {
        // Allowed in any phase; an admitted renewal refreshes evidence, keeping ARMED and
        // DISPATCHING leases within PREPARATION_MS.
        val lease = synchronized(lock) { lease?.takeIf { current(it) && it.token == token } } ?: return false
        return rpc(lease) {
            lease.binding.port.renew(token, challenge) && lease.binding.port.check(token)
        }
    }

    fun permit(token: String, expectedEpoch: String): Boolean = synchronized(lock) {
        val lease = lease
        // Example: with evidence at 1000, an ARMED lease is permitted at 2499 but not at 2500; an
        // ON lease ignores evidence.
        lease != null && current(lease) && lease.token == token &&
            lease.binding.epoch == expectedEpoch &&
            lease.phase in setOf("ARMED", "DISPATCHING", "ON") &&
            (lease.phase == "ON" || now() - lease.evidence < PREPARATION_MS)
    }

    /** Remembered tokens can never be armed again. */
    fun cancel(token: String? = null): Boolean {
        val result = synchronized(lock) {
            // A given token is remembered even when it is not the current lease, and the call then
            // returns false; null cancels whatever lease exists.
            token?.let(::remember)
            val current = lease ?: return false
            if (token != null && current.token != token) return false
            val live = !current.cancelled
            remember(current.token)
            current.cancelled = true
            closing(current)
            current to live
        }
        if (result.second) revoked(result.first.token)
        return true
    }

    fun serviceTrip(id: Long) {
        val token = synchronized(lock) {
            lease?.takeIf { it.binding.id == id }?.token
        } ?: return
        cancel(token)
    }

    fun off(token: String): Boolean {
        val target = synchronized(lock) { lease?.takeIf { it.token == token } } ?: return false
        // During dispatch off does not close: it cancels, asks for a remote abort and leaves the
        // lease published.
        if (synchronized(lock) { target.flight }) {
            cancel(token)
            abortRemote()
            return false
        }
        val id = synchronized(lock) {
            if (lease !== target || binding !== target.binding || target.binding.dead || failed || stopped) return false
            closing(target)
            // Example: CLOSING entered at 0 gives closingUntil 900; off at 600 gets rpcUntil
            // min(1500, 900) = 900; off at 900 or later goes straight to emergency.
            if (now() >= target.closingUntil) {
                null
            } else {
                target.rpc = ++serial
                target.rpcUntil = minOf(now() + RPC_MS, target.closingUntil)
                target.rpc
            }
        } ?: run {
            emergency(token)
            return false
        }
        val ok = runCatching {
            target.binding.port.alive() && target.binding.port.off(token) && target.binding.port.alive()
        }.getOrDefault(false)
        return synchronized(lock) {
            // Only an in-time, confirmed off with no dispatch started meanwhile remembers the
            // token and clears the lease; any other outcome goes to emergency.
            val complete = lease === target && binding === target.binding &&
                target.rpc == id && now() < target.rpcUntil &&
                now() < target.closingUntil && ok && !target.binding.dead &&
                !target.flight && !failed && !stopped
            if (complete) { remember(token); lease = null }
            complete
        }.also { if (!it) emergency(token) }
    }

    fun poll() {
        synchronized(lock) {
            // lock is reentrant, so failRecovery can take it again here.
            recovery?.takeIf { now() >= it.deadline }?.let { failRecovery(it, LightGuardReason.RECOVERY_TIMEOUT) }
        }
        val token = synchronized(lock) {
            val current = lease ?: return
            // A lease survives only while no pending rpc is past rpcUntil and it is CLOSING within
            // closingUntil, ON, or has evidence younger than PREPARATION_MS. Example: an ARMED
            // lease admitted at 0 is cancelled and sent to emergency by a poll at 1500.
            val bypassed = now() < current.rpcUntil &&
                (if (current.phase == "CLOSING") now() < current.closingUntil else current.phase == "ON" ||
                    now() - current.evidence < PREPARATION_MS)
            (!bypassed).takeIf { it }?.let { current.cancelled = true; remember(current.token); current.token }
        } ?: return
        emergency(token)
    }

    /**
     * A cancelled or CLOSING lease still counts until off clears it.
     */
    fun hazard(): Boolean = synchronized(lock) { lease != null }

    fun snapshot(): Map<String, Any> = synchronized(lock) {
        mapOf(
            "phase" to (lease?.phase ?: "IDLE"),
            "flight" to (lease?.flight ?: false),
            "failed" to failed,
            "stopped" to stopped,
            "ready" to (binding?.ready == true && !binding!!.dead && !failed),
            "hazard" to (lease != null),
        )
    }


    companion object {
        /**
         * PREPARATION_MS bounds evidence age before ON, RECOVERY_MS a ticket's life, RPC_MS each
         * remote call and the closing window.
         */
        const val PREPARATION_MS = 1_500L
        const val RECOVERY_MS = 2_000L
        const val RPC_MS = 900L
    }
}
