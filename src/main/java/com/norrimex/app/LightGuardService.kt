/*
 * Exposes a binder interface that identifies each caller through peer() and passes the request to
 * a BinderGuardCore built in onCreate, turning core results into booleans or wire strings.
 * Registration has two phases: prepare issues a ticket, the callback is asked to attest a nonce,
 * and finish gives the verdict. A worker HandlerThread runs core.tick every 50 ms until onDestroy
 * stops it, while binder calls arrive on other threads.
 */
package com.norrimex.app

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.Log

class LightGuardService : Service() {
    private lateinit var core: BinderGuardCore
    private lateinit var worker: HandlerThread
    private lateinit var handler: Handler
    /**
     * Set only on Android 10 when the group-based factory builds; otherwise it stays null, and
     * legacyGroupTarget then answers 0.
     */
    private var legacyGroups: LegacyGroupPinnedFactory? = null
    private var logCount = 0

    private val binder = object : ILightGuard.Stub() {
        // True only when the registration status equals the READY wire value; any other reason
        // string gives false.
        override fun registerHost(
            owner: IBinder,
            target: ILightGuardCallback,
            generation: String,
        ): Boolean = register(owner, target, generation) == LightGuardReason.READY.wire

        override fun registerHostStatus(
            owner: IBinder,
            target: ILightGuardCallback,
            generation: String,
        ): String = register(owner, target, generation)

        override fun proveEndpoint(
            owner: IBinder,
            generation: String,
            challenge: String,
        ): Boolean = core.prove(peer(), owner, generation, challenge)

        override fun healthStatus(owner: IBinder, generation: String, token: String): String =
            core.health(peer(), owner, generation, token).wire

        override fun arm(owner: IBinder, generation: String, token: String): Boolean =
            core.arm(peer(), owner, generation, token)

        override fun renew(
            owner: IBinder,
            generation: String,
            token: String,
            challenge: String,
        ): Boolean = false

        override fun check(owner: IBinder, generation: String, token: String): Boolean =
            core.health(peer(), owner, generation, token) == LightGuardReason.READY

        override fun confirmedOff(owner: IBinder, generation: String, token: String): Boolean =
            core.off(peer(), owner, generation, token)

        override fun abort(owner: IBinder, generation: String, token: String) {
            core.abort(peer(), owner, generation, token)
        }

        override fun legacyGroupTarget(): Int {
            val who = peer()
            // Answers 0 unless the device runs Android 10 and the caller is another process with
            // this same uid, excluding pids 0 and 1; a null factory or any exception also yields
            // 0.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.Q || !who.incoming || who.uid != Process.myUid() ||
                who.pid <= 1 || who.pid == Process.myPid()
            ) return 0
            return runCatching { legacyGroups?.target() ?: 0 }
                .getOrNull() ?: 0
        }
    }

    override fun onCreate() {
        super.onCreate()
        // On Android 10 the group-based factory is tried; if building it throws, the failure stage
        // or a generic stage is logged and the fallback factory fails every pin request with
        // group-unavailable, so the service still starts.
        val pinFactory = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            runCatching {
                LegacyGroupPinnedFactory(Android10GroupCalls()).also { legacyGroups = it }
            }.getOrElse { error ->
                val stage = (error as? PinFailure)?.stage ?: "group-init-failed"
                diagnostic(stage)
                PinnedProcessFactory { throw PinFailure("group-unavailable") }
            }
        } else {
            AndroidPinnedProcessFactory()
        }
        core = BinderGuardCore(
            ownUid = Process.myUid(),
            ownPid = Process.myPid(),
            now = { SystemClock.elapsedRealtime() },
            pins = pinFactory,
            diagnostic = ::diagnostic,
            notifyTrip = { target, generation -> (target as Endpoint).target.trip(binder, generation) },
        )
        worker = HandlerThread("NorriMexBinderGuard").also(HandlerThread::start)
        handler = Handler(worker.looper)
        // Starts the tick loop; the runnable reposts itself until onDestroy clears the handler
        // queue.
        handler.post(tick)
        diagnostic("service-created")
    }

    override fun onBind(intent: Intent): IBinder {
        diagnostic("service-bound")
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        core.close(false)
        diagnostic("service-unbound")
        return false
    }

    override fun onDestroy() {
        core.close()
        handler.removeCallbacksAndMessages(null)
        worker.quitSafely()
        diagnostic("service-destroyed")
        super.onDestroy()
    }

    private fun register(owner: IBinder, target: ILightGuardCallback, generation: String): String {
        // The owner token must be the callback's own binder; otherwise registration is refused
        // without touching the core.
        if (owner != target.asBinder()) {
            return LightGuardReason.ENDPOINT_PROOF.wire
        }
        val begun = core.prepare(peer(), Endpoint(target), generation)
        val ticket = begun.ticket
        if (ticket == null) {
            return begun.reason.wire.also(::diagnostic)
        }
        // Attest failures are swallowed; finish decides from the ticket whatever the callback did.
        runCatching { target.attest(binder, generation, ticket.nonce) }
        return core.finish(ticket).wire.also(::diagnostic)
    }

    private val tick = object : Runnable {
        override fun run() {
            core.tick()
            handler.postDelayed(this, 50)
        }
    }

    private fun peer(): BinderGuardCore.Peer {
        var secure = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Outside a binder transaction this throws and marks the peer insecure; below Android
            // 10, a call from the service's own pid is treated as insecure instead.
            runCatching { Binder.getCallingUidOrThrow() }.onFailure { secure = false }
        } else {
            secure = Binder.getCallingPid() != Process.myPid()
        }
        return BinderGuardCore.Peer(Binder.getCallingUid(), Binder.getCallingPid(), secure)
    }

    @Synchronized
    private fun diagnostic(reason: String, errno: Int? = null) {
        // Only the first 96 calls log (counts 0 to 95); later calls return early, which caps log
        // volume.
        if (logCount++ >= 96) return
        val cause = if (errno == null) "" else " errno=$errno"
        Log.i("NorriMexBinderGuard", "reason=$reason$cause")
    }

    private inner class Endpoint(val target: ILightGuardCallback) : BinderGuardCore.Endpoint {
        override val key: IBinder = target.asBinder()
        /**
         * A local Binder instance means the callback lives in this process; proxies from other
         * processes are not Binder subclasses.
         */
        override val remote: Boolean = key !is Binder
        private var death: IBinder.DeathRecipient? = null
        override fun alive(): Boolean = key.isBinderAlive

        @Synchronized
        override fun link(action: () -> Unit): Boolean {
            val value = IBinder.DeathRecipient { action() }
            // Kept so that unlink can detach this same recipient; it is stored even when
            // linkToDeath fails, and the later unlink failure is caught.
            death = value
            return runCatching { key.linkToDeath(value, 0) }.isSuccess
        }

        @Synchronized
        override fun unlink() {
            val value = death
            if (value != null) {
                runCatching { key.unlinkToDeath(value, 0) }
            }
            death = null
        }
    }
}
