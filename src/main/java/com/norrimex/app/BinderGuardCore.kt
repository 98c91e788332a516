package com.norrimex.app

import java.util.UUID

/**
 * Holds at most one pending and one active ticket under a single lock. A ticket moves from prepare
 * through prove to finish. After that, health, arm, off and abort act only for a caller that
 * matches the active ticket. Endpoint death, tick or close revokes it. Slow calls such as pin
 * open, probe, link and callbacks mostly run outside the lock, and every state change is rechecked
 * after them.
 */
class BinderGuardCore(
    private val ownUid: Int,
    private val ownPid: Int,
    private val now: () -> Long,
    private val pins: PinnedProcessFactory,
    private val diagnostic: (String, Int?) -> Unit = { _, _ -> },
    private val notifyTrip: (Endpoint, String) -> Unit = { _, _ -> }
) {
    data class Peer(val uid: Int, val pid: Int, val incoming: Boolean)
    interface Endpoint {
        val key: Any
        val remote: Boolean
        fun link(death: () -> Unit): Boolean
        fun unlink()
        fun alive(): Boolean
    }
    // The identity fields never change. pin, proved and dead are read and written only while
    // holding lock.
    class Ticket(
        internal val endpoint: Endpoint,
        internal val peer: Peer,
        internal val generation: String,
        internal val nonce: String,
        internal val deadline: Long
    ) {
        /**
         * Attached only while the ticket is still pending. dispose swaps it to null under the
         * lock, so only one caller closes the process.
         */
        internal var pin: PinnedProcess? = null
        internal var proved = false
        /**
         * One-way flag. Once it is set, isPendingLocked fails and checked treats the ticket as
         * lost.
         */
        internal var dead = false
    }

    data class Prepared(val reason: LightGuardReason, val ticket: Ticket? = null)

    private val lock = Any()
    private val policy = LightGuardPolicy(now)
    private var active: Ticket? = null
    private var pending: Ticket? = null
    // Last tick time. Health and arm defer to LightGuardReason.worker on this value, and it stays
    // at MIN_VALUE until the first tick.
    private var workerAt = Long.MIN_VALUE
    // Deadline for off confirmation after an accepted abort. MAX_VALUE means none, and a
    // successful arm or off resets it.
    private var abortAt = Long.MAX_VALUE
    // Nothing in this class clears closed or stopped, so either one makes every later prepare
    // return FAILED.
    private var closed = false
    private var stopped = false
    // Insertion order makes first() the oldest generation. After 513 distinct values the first is
    // evicted and would be accepted again.
    private val generations = LinkedHashSet<String>()
    // Volatile so snapshot callers and others can read it without the lock.
    @Volatile var stopErrno: Int? = null
        private set

    private fun emit(reason: String, errno: Int? = null) {
        runCatching { diagnostic(reason, errno) }
    }

    // Check order decides the reason. A non-incoming caller with a wrong uid reports
    // CALLER_TRANSACTION, not CALLER_UID.
    private fun validPeer(peer: Peer): LightGuardReason = when {
        !peer.incoming -> LightGuardReason.CALLER_TRANSACTION
        peer.uid != ownUid -> LightGuardReason.CALLER_UID
        peer.pid <= 0 || peer.pid == ownPid -> LightGuardReason.CALLER_PID
        else -> LightGuardReason.READY
    }

    // On READY the caller must still call prove, with the ticket's nonce, and then finish before
    // the deadline. Every failure path retires the ticket so it is unlinked and its pin closed.
    fun prepare(peer: Peer, endpoint: Endpoint, generation: String): Prepared {
        val previous: Ticket?
        val ticket: Ticket
        synchronized(lock) {
            // Peer validation comes before the closed check, so a bad caller gets its specific
            // reason even after close.
            validPeer(peer).takeIf { it != LightGuardReason.READY }?.let { return Prepared(it) }
            if (stopped || closed) return Prepared(LightGuardReason.FAILED)
            if (!endpoint.remote) return Prepared(LightGuardReason.ENDPOINT_LOCAL)
            if (!LightGuardPolicy.validToken(generation) || generation in generations)
                return Prepared(LightGuardReason.GENERATION)
            if (pending != null) return Prepared(LightGuardReason.RPC_BUSY)
            if (policy.token != null) return Prepared(LightGuardReason.LEASE_ACTIVE)
            // The whole handshake must complete within 2_000 units of now(). isPendingLocked
            // enforces this.
            ticket = Ticket(endpoint, peer, generation, UUID.randomUUID().toString(), now() + 2_000)
            generations.add(generation)
            // Keep only the most recent generations.
            if (generations.size > 512) generations.remove(generations.first())
            // Any active session is replaced. It is marked dead under the lock and disposed
            // without fallback, so no stop is sent. A later revoke on it returns early and sends
            // no notifyTrip.
            previous = active
            active = null
            previous?.dead = true
            pending = ticket
        }
        previous?.let { dispose(it, false) }
        // Linking happens outside the lock. The death callback may fire at any moment and goes
        // through revoke.
        val linked = runCatching { endpoint.link { died(ticket) } }.getOrDefault(false)
        if (!linked) { retire(ticket); return Prepared(LightGuardReason.HOST_DEATH_LINK) }
        // Rechecks because death or the deadline may have happened during link.
        if (!isPending(ticket)) { retire(ticket); return Prepared(LightGuardReason.HOST_BINDER_DEAD) }
        val process = try { pins.open(peer.pid) } catch (failure: PinFailure) {
            emit(failure.stage, failure.number); retire(ticket); return Prepared(LightGuardReason.PIN_UNAVAILABLE)
        } catch (_: Throwable) {
            emit("pin-open-exception"); retire(ticket); return Prepared(LightGuardReason.PIN_UNAVAILABLE)
        }
        var pinAttached = false
        synchronized(lock) {
            // If the ticket stopped being pending while the pin was opening, no ticket owns the
            // process, so it is closed right here.
            if (isPendingLocked(ticket)) { ticket.pin = process; pinAttached = true }
        }
        if (!pinAttached) {
            runCatching { process.close() }
            retire(ticket)
            return Prepared(LightGuardReason.HOST_BINDER_DEAD)
        }
        // An exception counts as -1. Only codes 1..4095 are forwarded to the diagnostic, otherwise
        // null.
        val probe = runCatching { process.probe() }.getOrDefault(-1)
        if (probe != 0) {
            emit("pin-probe-failed",
                probe.takeIf { code -> code in 1..4095 })
            retire(ticket)
            return Prepared(LightGuardReason.PIN_UNAVAILABLE)
        }
        return if (isPending(ticket)) Prepared(LightGuardReason.READY, ticket)
        else { retire(ticket); Prepared(LightGuardReason.ENDPOINT_PROOF) }
    }

    // Caller must hold lock. The deadline check is strict, so now() equal to deadline already
    // fails.
    private fun isPendingLocked(t: Ticket): Boolean =
        pending === t && !t.dead && !stopped && !closed && now() < t.deadline

    private fun isPending(t: Ticket): Boolean = synchronized(lock) { isPendingLocked(t) }

    // Single use. A second prove, a wrong nonce or a ticket without an attached pin returns false.
    fun prove(peer: Peer, key: Any, generation: String, nonce: String): Boolean = synchronized(lock) {
        val t = pending ?: return false
        if (!isPendingLocked(t) || t.proved || !same(t, peer, key, generation) ||
            t.nonce != nonce || t.pin == null) return false
        t.proved = true
        true
    }

    fun finish(t: Ticket): LightGuardReason {
        val ready = synchronized(lock) {
            // alive and probe run while holding the lock. An exception counts as not ready.
            val endpointReady = runCatching { t.endpoint.alive() && t.pin?.probe() == 0 }
                .getOrDefault(false)
            if (!isPendingLocked(t) || !t.proved || !endpointReady) false else {
                pending = null
                active = t
                true
            }
        }
        if (!ready) { retire(t); return LightGuardReason.ENDPOINT_PROOF }
        emit("binder-session-ready")
        return LightGuardReason.READY
    }

    // Revalidates the caller each time, so a peer that fails validPeer never matches even with
    // correct key and generation.
    private fun same(t: Ticket, peer: Peer, key: Any, generation: String): Boolean =
        validPeer(peer) == LightGuardReason.READY && t.peer.uid == peer.uid &&
            t.peer.pid == peer.pid && t.endpoint.key == key && t.generation == generation

    private fun retire(t: Ticket) = synchronized(lock) {
        if (pending === t) pending = null
        if (active === t) active = null
        t.dead = true
    }.also { dispose(t, false) }

    // With fallback, a missing process yields 9 and an exception yields -1. For example, -1 sets
    // stopErrno to null and emits pinned-stop-failed, while a result of 3 sets stopErrno to 3 and
    // emits pinned-host-stopped.
    private fun dispose(t: Ticket, fallback: Boolean) {
        val process: PinnedProcess?
        synchronized(lock) { process = t.pin; t.pin = null }
        val stopResult = fallback.takeIf { it }?.let {
            runCatching { process?.stop() ?: 9 }.getOrElse { -1 }
        }
        runCatching { process?.close() }
        // Unlinking comes after close, and any exception is ignored.
        runCatching { t.endpoint.unlink() }
        stopResult?.let {
            stopErrno = it.takeIf { code -> code in 0..4095 }
            emit(if (it == 0 || it == 3) "pinned-host-stopped" else "pinned-stop-failed",
                it.takeIf { code -> code in 0..4095 })
        }
    }

    // Returns early if the ticket is already dead and detached, so repeated death signals notify
    // once. Fallback stop happens only for the active ticket while the policy holds a token. That
    // also aborts the policy and sets stopped.
    private fun revoke(t: Ticket, why: String) {
        val fallback = synchronized(lock) {
            if (t.dead && active !== t && pending !== t) return
            val own = active === t && policy.token != null
            if (active === t) active = null
            if (pending === t) pending = null
            t.dead = true
            if (own) { policy.abort(); stopped = true }
            own
        }
        dispose(t, fallback)
        emit(why)
        runCatching { notifyTrip(t.endpoint, t.generation) }
    }

    private fun died(t: Ticket) = revoke(t, "host-endpoint-died")

    // On mismatch, only a uid difference reports CALLER_UID. A wrong pid, key or generation all
    // report GENERATION. A failed liveness check revokes the session.
    private fun checked(peer: Peer, key: Any, generation: String): Pair<Ticket?, LightGuardReason> {
        val current = synchronized(lock) { active } ?: return null to LightGuardReason.BINDING_MISSING
        if (!same(current, peer, key, generation)) return null to
            if (peer.uid != ownUid) LightGuardReason.CALLER_UID else LightGuardReason.GENERATION
        val alive = synchronized(lock) {
            active === current && !current.dead && !stopped &&
                runCatching { current.endpoint.alive() && current.pin?.probe() == 0 }.getOrDefault(false)
        }
        if (!alive) { revoke(current, "host-identity-lost"); return null to LightGuardReason.HOST_BINDER_DEAD }
        return current to LightGuardReason.READY
    }

    fun health(peer: Peer, key: Any, generation: String, token: String): LightGuardReason {
        val (ticket, reason) = checked(peer, key, generation)
        // State is checked again because it may have changed between checked and this lock.
        return ticket?.let { synchronized(lock) {
            when {
                active !== it || it.dead || stopped -> LightGuardReason.HOST_BINDER_DEAD
                // worker is evaluated twice with separate now() reads.
                LightGuardReason.worker(now(), workerAt) != LightGuardReason.READY ->
                    LightGuardReason.worker(now(), workerAt)
                !policy.live(token) -> LightGuardReason.LEASE_NOT_LIVE
                else -> LightGuardReason.READY
            }
        } } ?: reason
    }

    // Unlike off, arm also requires the worker reason to be READY.
    fun arm(peer: Peer, key: Any, generation: String, token: String): Boolean {
        val current = checked(peer, key, generation).first ?: return false
        return synchronized(lock) {
            if (active !== current || current.dead || stopped ||
                LightGuardReason.worker(now(), workerAt) != LightGuardReason.READY ||
                !policy.arm(token)
            ) false else { abortAt = Long.MAX_VALUE; true }
        }
    }

    fun off(peer: Peer, key: Any, generation: String, token: String): Boolean {
        val current = checked(peer, key, generation).first ?: return false
        return synchronized(lock) {
            if (active !== current || current.dead || stopped || !policy.off(token)) false
            else { abortAt = Long.MAX_VALUE; true }
        }
    }

    // Token must equal the policy's current token. For example, an abort accepted at 10_000 sets
    // abortAt to 10_900. A tick at or after 10_900 with the token still held revokes with a
    // fallback stop.
    fun abort(peer: Peer, key: Any, generation: String, token: String) {
        val current = checked(peer, key, generation).first ?: return
        val accepted = synchronized(lock) {
            if (active !== current) false
            else if (token != policy.token) false
            else if (!policy.abort()) false
            else { abortAt = now() + 900; true }
        }
        if (accepted) emit("off-confirmation-pending")
    }

    // Decides under the lock and acts outside it. Each tick refreshes workerAt.
    fun tick() {
        val expired: Ticket?
        val missed: Ticket?
        val lost: Ticket?
        synchronized(lock) {
            workerAt = now()
            expired = pending?.takeIf { now() >= it.deadline }
            missed = active?.takeIf { policy.token != null && now() >= abortAt }
            // Independent liveness is polled only while a token is held and no confirmation
            // timeout fired. Otherwise loss is seen through the death callback or checked.
            lost = if (missed != null || policy.token == null) null else active
                ?.takeIf { !runCatching { it.endpoint.alive() && it.pin?.probe() == 0 }.getOrDefault(false) }
        }
        expired?.let { retire(it); emit("endpoint-proof-timeout") }
        missed?.let { revoke(it, "native-off-confirmation-timeout") }
        lost?.let { revoke(it, "independent-identity-loss") }
    }

    // A non-permanent close clears both tickets but leaves later prepare allowed unless a fallback
    // set stopped. Only the active ticket gets the fallback stop, never the pending one.
    fun close(permanent: Boolean = true) {
        val tickets = synchronized(lock) {
            if (permanent) closed = true
            val own = active
            val fallback = active != null && policy.token != null
            val all = listOfNotNull(pending, active).distinct()
            pending = null; active = null; all.forEach { it.dead = true }
            if (fallback) { policy.abort(); stopped = true }
            all.map { it to (fallback && it === own) }
        }
        tickets.forEach { (t, fallback) ->
            dispose(t, fallback)
            emit("service-closed")
            runCatching { notifyTrip(t.endpoint, t.generation) }
        }
    }

    // ready is false once stopped is set, even while active is non-null.
    fun snapshot(): Map<String, Any?> = synchronized(lock) {
        mapOf(
            "ready" to (active != null && !stopped), "pending" to (pending != null),
            "hazard" to (policy.token != null), "stopped" to stopped,
            "stopErrno" to stopErrno
        )
    }
}
