/*
 * Connects a WebView page to a bound guard service so the page can request light control through
 * versioned JSON messages, with all admission state held in a LightGuardAdmission instance. attach
 * binds the service and installs a message listener; receive validates each message on the main
 * thread, runs the admission call on the rpc thread, then answers through the page's reply proxy
 * back on the main thread. GuardConnection authenticates each binding, registers a callback with
 * the guard and reports connection, loss and trips to admission. After a loss, requestRecovery
 * probes the page for idle evidence, rebinds under a recovery ticket and either commits or fails
 * it.
 */
package com.norrimex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Binds the LightGuardService guard and relays the page's light requests to LightGuardAdmission over the
// WebMessage bridge.
class LightGuardHost internal constructor(
  private val context: Context,
  private val trusted: (WebView) -> Boolean,
  private val mayArm: () -> Boolean,
  private val unsafe: () -> Unit,
  private val stopOwnProcess: () -> Unit = { Process.killProcess(Process.myPid()) },
  scheduleWatch: Boolean = true,
  private val now: () -> Long = { SystemClock.elapsedRealtime() },
  private val idleProbe: (WebView, (CardsLightIdleProbe.Evidence?) -> Unit) -> Unit = CardsLightIdleProbe::read,
  private val legacyProtection: LegacyHostProtection = Android10HostProtection,
) {
  // Reply delivery, recovery scheduling and the recovering, scheduled and probing flags are
  // handled on the main looper.
  private val main = Handler(Looper.getMainLooper())
  // Binder calls into the guard are blocking transactions, so they run on this thread instead of
  // the main thread.
  private val worker = HandlerThread("LightGuardRPC").apply { start() }
  private val rpc = Handler(worker.looper)
  // Runs the polling tick, separate from the rpc thread, so a slow guard call does not delay
  // polling.
  private val monitor = HandlerThread("LightGuardAdmission").apply { start() }
  private val watch = Handler(monitor.looper)
  // Polls every 100 ms; a recovery ticket that is no longer valid counts as a recovery timeout.
  private val tick = object : Runnable { override fun run() {
    // Runs on the monitor thread; the recovery check below is posted to main because recovering is
    // only touched there.
    admission.poll()
    main.post {
      recovering?.takeIf { ticket ->
        !admission.isRecovery(ticket)
      }?.let { ticket ->
        finishFailure(ticket, LightGuardReason.RECOVERY_TIMEOUT)
      }
    }
    // Polling continues after close while admission reports a hazard; the monitor thread, and the
    // rpc thread that close kept for the hazard, only quit once both are clear.
    if (!closed || admission.hazard()) watch.postDelayed(this, 100)
    else { monitor.quitSafely(); worker.quitSafely() }
  } }
  @Volatile private var current: WebView? = null
  // Set to a fresh random id on attach and detach; closures capture it so work for an older page
  // is dropped.
  @Volatile private var document = ""
  // Proxy of the last accepted message; postEvent sends unsolicited events through it.
  private var reply: JavaScriptReplyProxy? = null
  // Highest accepted message id; ids must strictly increase and the count restarts at 0 on each
  // attach.
  private var requestId = 0L
  // True while a registration call is queued or running on the rpc thread; recovery and further
  // registrations back off while it is set.
  private val registrationBusy = AtomicBoolean(false)
  private var lastDiagnostic = ""
  // Binding id returned by admission.connecting, or 0 when there is none; guardLost ignores any
  // other id.
  @Volatile private var bindingId: Long = 0L
  // Records whether bindService returned true, so unbind only calls unbindService after a
  // successful bind.
  private var bound = false
  @Volatile private var closed = false
  // Ticket of the recovery in progress; cleared when it is committed or fails.
  private var recovering: LightGuardAdmission.Recovery? = null
  // scheduled marks a pending delayed recovery attempt and probing an outstanding idle probe;
  // either one blocks new recovery requests.
  private var scheduled = false
  private var probing = false
  // Admission receives the clock, a callback that sends the page a revoked event carrying the
  // token, and the process-stop action.
  internal val admission = LightGuardAdmission(now, { postEvent(JSONObject().put("type", "revoked").put("token", it)) }, stopOwnProcess)
  // With scheduleWatch false no tick runs, so the tick never quits the threads.
  init { if (scheduleWatch) watch.post(tick) }

  // Callbacks compare themselves against this by identity, so those from a replaced connection do
  // nothing.
  @Volatile private var connection: GuardConnection = GuardConnection(null)
  // One instance per bind; ticket is non-null only when the bind belongs to a recovery attempt.
  private inner class GuardConnection(val ticket: LightGuardAdmission.Recovery?) : ServiceConnection {
    // delivered makes a second onServiceConnected on the same instance count as a loss; linked and
    // recipient keep the death link so unlink can undo it.
    private var delivered = false; private var recipient: IBinder.DeathRecipient? = null; private var linked: IBinder? = null
    fun unlink() { recipient?.let { r -> linked?.let { runCatching { it.unlinkToDeath(r, 0) } } }; linked = null; recipient = null }
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      // Drops the callback when this connection was replaced, the host is closed, or admission no
      // longer holds the recovery ticket.
      if (connection !== this || closed || ticket?.let(admission::isRecovery) == false) return
      // The component must be LightGuardService and the binder's descriptor must match; a
      // descriptor query that throws counts as a mismatch.
      if (name != ComponentName(context, LightGuardService::class.java) || runCatching { service.interfaceDescriptor != "com.norrimex.app.ILightGuard" }.getOrDefault(true)) { diagnose(LightGuardReason.ENDPOINT_PROOF); return }
      // A reconnect on the same instance is not registered again; it is handled as a loss followed
      // by a recovery request.
      if (delivered) { guardLost(bindingId); diagnose(); requestRecovery(); return }
      delivered = true
      val guard = ILightGuard.Stub.asInterface(service)
      // pairing goes with every guard call and is checked by authentic; owner is the binding epoch
      // given to admission and sent to the page as bindingEpoch.
      val pairing = UUID.randomUUID().toString()
      val owner = UUID.randomUUID().toString()
      // The port's methods read callback only when called; it is assigned below, once connecting
      // returns a nonzero binding.
      lateinit var callback: ILightGuardCallback
      val port = object : LightGuardAdmission.Port {
        private var lastReason = LightGuardReason.HEALTH_REFUSED
        override fun alive() = service.isBinderAlive
        override fun check(token: String): Boolean {
          // Stores the parsed status so reason() can report why the last check failed; before any
          // check it reports HEALTH_REFUSED.
          lastReason = LightGuardReason.parse(guard.healthStatus(callback.asBinder(), pairing, token))
          return lastReason == LightGuardReason.READY
        }
        override fun reason() = lastReason
        override fun arm(token: String) = guard.arm(callback.asBinder(), pairing, token)
        override fun renew(token: String, challenge: String) = false
        override fun off(token: String) = guard.confirmedOff(callback.asBinder(), pairing, token)
        override fun abort(token: String) = guard.abort(callback.asBinder(), pairing, token)
      }
      // Admission returns 0 to refuse this binding, and then nothing further is done here.
      val nextBinding = admission.connecting(port, owner, ticket)
      if (nextBinding == 0L) return
      bindingId = nextBinding
      callback = object : ILightGuardCallback.Stub() {
        // A callback counts only when it names this service binder and pairing, the binding and
        // connection are still current, the host is open, and the caller runs under this app's
        // uid.
        private fun authentic(binder: IBinder, guardId: String) =
          binder == service && guardId == pairing && bindingId == nextBinding && connection === this@GuardConnection && !closed &&
            Binder.getCallingUid() == Process.myUid()
        override fun attest(binder: IBinder, guardId: String, challenge: String): Boolean {
          if (!authentic(binder, guardId) || !LightGuardPolicy.validToken(challenge)) return false
          // On Android 10 (API 29), attestation also requires legacy protection to be ready for
          // the calling process.
          if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !legacyProtection.readyFor(Binder.getCallingPid())) return false
          return guard.proveEndpoint(asBinder(), pairing, challenge)
        }
        override fun challenge(binder: IBinder, guardId: String, token: String, value: String) {
          // The page receives a challenge only for a token admission permits under this binding's
          // owner.
          if (!authentic(binder, guardId) || !admission.permit(token, owner)) return
          postEvent(JSONObject().put("type", "challenge").put("token", token).put("challenge", value).put("bindingEpoch", owner))
        }
        override fun trip(binder: IBinder, guardId: String) {
          if (!authentic(binder, guardId)) return
          // The hazard state is read before guardLost changes admission; the main-thread step then
          // calls unsafe when a hazard was reported and otherwise tries recovery.
          val hazard = admission.hazard(); guardLost(nextBinding)
          main.post { if (current == null || bindingId != nextBinding || connection !== this@GuardConnection) return@post
            if (hazard) { unsafe(); return@post }; diagnose(); requestRecovery() }
        }
      }
      // Death of the service binder marks this binding lost; once bindingId has moved on,
      // guardLost ignores it.
      val hostRecipient = IBinder.DeathRecipient { guardLost(nextBinding) }
      val linkedGuard = runCatching { service.linkToDeath(hostRecipient, 0) }.isSuccess
      // If the death link cannot be made, the binding is reported lost and any recovery ticket
      // fails as BINDER_DEAD.
      if (!linkedGuard) { admission.lost(nextBinding); ticket?.let { finishFailure(it, LightGuardReason.BINDER_DEAD) }; return }
      linked = service; recipient = hostRecipient
      // Only one registration may run at a time; a concurrent one is reported to admission as
      // RPC_BUSY.
      if (!registrationBusy.compareAndSet(false, true)) {
        admission.connected(nextBinding, false, LightGuardReason.RPC_BUSY, ticket)
        ticket?.let { finishFailure(it, LightGuardReason.RPC_BUSY) }; return
      }
      rpc.post {
        val registered = try {
          // The state may have changed between post and run, so it is checked again; the finally
          // block clears the busy flag on every path.
          if (closed || connection !== this || (ticket != null && !admission.isRecovery(ticket))) false
          else {
            val outcome = runCatching {
              // On Android 10, legacy protection is prepared for the guard's group target before
              // registering.
              if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                legacyProtection.prepare(guard.legacyGroupTarget())
              }
              LightGuardReason.parse(guard.registerHostStatus(callback.asBinder(), callback, pairing))
            }
            // A PinFailure is logged with its stage and maps to PIN_UNAVAILABLE; any other
            // exception maps to RPC_ERROR. The binding is registered only when the reason is
            // READY.
            outcome.getOrElse {
              if (it is PinFailure) Log.i("NorriMexLightReady", "reason=${it.stage}")
              if (it is PinFailure) LightGuardReason.PIN_UNAVAILABLE else LightGuardReason.RPC_ERROR
            }.let { reason -> admission.connected(nextBinding, reason == LightGuardReason.READY, reason, ticket) }
          }
        } finally { registrationBusy.set(false) }
        // Without a ticket, a failure only requests recovery; with a ticket, a failure uses
        // admission's diagnostic reason and a success goes on to a second idle check.
        main.post {
          if (connection !== this || closed) return@post
          diagnose()
          if (ticket == null) { if (!registered) requestRecovery() }
          else if (!registered) finishFailure(ticket, LightGuardReason.parse(admission.diagnostic()["reason"] as? String))
          else verifyAndCommit(ticket)
        }
      }
    }
    // A disconnect or a dead binding is handled like a trip, but without the hazard check.
    override fun onServiceDisconnected(name: ComponentName) { if (connection === this) { guardLost(bindingId); diagnose(); requestRecovery() } }
    override fun onBindingDied(name: ComponentName) { if (connection === this) { guardLost(bindingId); diagnose(); requestRecovery() } }
    // A null binder marks the binding lost; a recovery ticket fails as BIND_FAILED, and
    // finishFailure may then schedule another attempt.
    override fun onNullBinding(name: ComponentName) { if (connection === this) { admission.lost(bindingId); diagnose(); ticket?.let { finishFailure(it, LightGuardReason.BIND_FAILED) } } }
  }

  // detach releases the previous page's listener and binding first, so bound is false again and a
  // fresh bind follows.
  fun attach(web: WebView, origin: TrustedOrigin) {
    if (current != null) detach()
    current = web; document = UUID.randomUUID().toString(); reply = null; requestId = 0
    val pageDocument = document
    // A bindService call that throws counts as not bound.
    if (!bound && !closed) { connection = GuardConnection(null); bound = runCatching { context.bindService(Intent(context, LightGuardService::class.java), connection, Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY) }.getOrDefault(false) }
    // Without listener support the service stays bound, but the page gets no bridge.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { return }
    WebViewCompat.addWebMessageListener(web, "NorriMexLightGuard", setOf(origin.value)) { view, message, source, isMainFrame, proxy -> receive(view, message, source.toString(), isMainFrame, proxy, origin, pageDocument) }
  }

  // Accepts only string messages from the main frame of the current document at the trusted origin.
  internal fun receive(view: WebView, message: WebMessageCompat, source: String, mainFrame: Boolean, target: JavaScriptReplyProxy, origin: TrustedOrigin, doc: String) {
    // The listener is already limited to the origin, but the origin is checked again here along
    // with trust, frame and document.
    if (view != current || document != doc || !mainFrame || !origin.matches(source) || !trusted(view) || message.type != WebMessageCompat.TYPE_STRING) return
    val raw = message.data ?: return
    // Messages over 512 characters are rejected before JSON parsing.
    if (raw.length > 512) return
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return
    // Any unexpected key rejects the message, and v must parse as the integer 2, so 2.0 or "2"
    // fail.
    if (json.keys().asSequence().any { it !in setOf("v", "id", "type", "token", "challenge", "bindingEpoch") } || json.opt("v") != 2) return
    val id = json.opt("id") as? Number ?: return
    // For example, 3.5 fails because 3.0 != 3.5, and after 7 is accepted, a replayed 7 is dropped.
    if (id.toDouble() != id.toLong().toDouble() || id.toLong() <= requestId || id.toLong() > 1_000_000_000L) return
    // reply changes only after a message passes these checks, so events go to the latest valid
    // sender.
    requestId = id.toLong(); reply = target
    val type = json.optString("type")
    val token = json.optString("token")
    val epoch = json.optString("bindingEpoch")
    // These types need eligibility at receipt and the same authority snapshot before and after the
    // rpc hop.
    val secretControl = type in setOf("hello", "arm", "renew", "begin-on")
    val eligible = mayArm()
    val authority = admission.authority()
    // Abort cancels locally right away on the main thread, ahead of the remote abort queued below;
    // an invalid token is passed as null.
    if (type == "abort") admission.cancel(if (LightGuardPolicy.validToken(token)) token else null)
    rpc.post {
      val ok = runCatching { when {
        // Any exception thrown by admission becomes false through getOrDefault.
        !valid(view, doc) || (secretControl && (!eligible || authority != admission.authority())) -> false
        type == "arm" -> admission.arm(token, epoch, authority)
        type == "renew" -> false
        type == "hello" -> admission.healthy()
        // Commands bound to an epoch need bindingEpoch to equal admission's current epoch.
        type == "begin-on" -> epoch == admission.epoch() && admission.beginOn(token)
        type == "end-on" -> epoch == admission.epoch() && admission.endOn(token)
        type == "off" -> epoch == admission.epoch() && admission.off(token)
        // Abort is answered with ok false even after the remote abort is sent.
        type == "abort" -> { if (LightGuardPolicy.validToken(token)) admission.abortRemote(token); false }
        else -> false
      } }.getOrDefault(false)
      main.post {
        if (!valid(view, doc) || !trusted(view)) return@post
        // The result is checked again on main: if mayArm became false after arm succeeded on the
        // rpc thread, the reply is false.
        val result = ok && (!secretControl || authority == admission.authority())
        val finalResult = when (type) {
          "hello" -> result && mayArm() && admission.epoch() != null
          "arm", "renew", "begin-on", "end-on" -> result && mayArm() && admission.permit(token, epoch)
          else -> result
        }
        val response = JSONObject().put("v", 2).put("guardVersion", 2).put("lightMode", "manual").put("bindingEpoch", admission.epoch() ?: "").put("type", "result").put("id", id.toLong()).put("ok", finalResult)
        // A failed hello reports diagnostics, with LIFECYCLE when the page was not eligible at
        // receipt, and requests recovery.
        if (type == "hello") { response.put("diagnostics", diagnose(LightGuardReason.LIFECYCLE.takeIf { !eligible })); if (!finalResult) requestRecovery() }
        // Uses the proxy that came with this message, not the reply field.
        runCatching { target.postMessage(response.toString()) }
      }
    }
  }

  // The view and document are captured now, and the event is dropped on main if the page changed;
  // v is added to the event itself.
  private fun postEvent(event: JSONObject) {
    val target = current ?: return; val pageDocument = document
    main.post { if (current != target || document != pageDocument || !trusted(target)) return@post
      runCatching { reply?.postMessage(event.put("v", 2).toString()) } }
  }
  // Events from this path carry no token, unlike those sent by admission.
  private fun guardLost(id: Long) { if (id != bindingId) return; admission.lost(id); postEvent(JSONObject().put("type", "revoked")) }
  // The death link is removed before unbinding, and errors from unbindService are ignored.
  private fun unbind() { connection.unlink(); if (bound) runCatching { context.unbindService(connection) }; bound = false }
  // Adds trust and mayArm to the checks in valid.
  private fun eligible(target: WebView, pageDocument: String) = !closed && current === target && document == pageDocument && trusted(target) && mayArm()
  private fun valid(target: WebView, pageDocument: String) = current === target && document == pageDocument && !closed

  // admission.interrupt supplies the token to abort remotely; the remote call runs on the rpc
  // thread.
  fun abort() { val target = admission.interrupt(); if (target != null) rpc.post { admission.abortRemote(target) } }
  // abort runs first while bindingId still names the live binding; the fresh document id makes
  // pending replies for the old page fail valid(). The listener leaves the view, so attaching it
  // again can add it anew.
  fun detach() { abort(); current?.let { if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(it, "NorriMexLightGuard") }; current = null; document = UUID.randomUUID().toString(); reply = null; admission.lost(bindingId, LightGuardReason.LIFECYCLE); unbind(); bindingId = 0 }
  // The rpc thread is kept alive while a hazard is reported; the tick quits it once that clears.
  fun close() { detach(); closed = true; unbind(); if (!admission.hazard()) worker.quitSafely() }
  // Merges admission's diagnostic with an optional reason override and logs only when the encoded
  // text differs from the last one, so a repeated state is logged once.
  private fun diagnose(reason: LightGuardReason? = null): JSONObject {
    val value = JSONObject(admission.diagnostic()).apply { reason?.let { put("reason", it.wire) } }
    val encoded = value.toString()
    if (encoded != lastDiagnostic) { lastDiagnostic = encoded; Log.i("NorriMexLightReady", encoded) }
    return value
  }
  private fun requestRecovery() {
    // At most one attempt is pending at a time: it returns while closed, scheduled, probing,
    // recovering or registering.
    if (closed || scheduled || probing || recovering != null || registrationBusy.get()) return
    // Admission decides the delay; null means no recovery is attempted.
    val delay = admission.recoveryDelay() ?: return; scheduled = true
    main.postDelayed({
      scheduled = false; val target = current ?: return@postDelayed; val pageDocument = document
      // The page and admission may have changed during the delay, so they are checked again.
      if (!eligible(target, pageDocument) || registrationBusy.get() || !admission.canRecover()) return@postDelayed
      probing = true; readIdle(target, pageDocument) { evidence ->
        probing = false
        if (evidence == null || !eligible(target, pageDocument) || registrationBusy.get()) { diagnose(LightGuardReason.OFF_UNCONFIRMED); return@readIdle }
        // The ticket comes from the idle generation; if admission declines, nothing happens.
        val ticket = admission.beginRecovery(evidence.generation) ?: return@readIdle
        // The old binding is released before a new connection carrying the ticket is bound; its
        // registration leads on to verifyAndCommit.
        recovering = ticket; unbind(); connection = GuardConnection(ticket)
        bound = runCatching { context.bindService(Intent(context, LightGuardService::class.java), connection, Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY) }.getOrDefault(false)
        diagnose(); if (!bound) finishFailure(ticket, LightGuardReason.BIND_FAILED)
      }
    }, delay)
  }
  // A second idle read must succeed while the page stays eligible before admission commits the
  // ticket with the new generation.
  private fun verifyAndCommit(ticket: LightGuardAdmission.Recovery) {
    val target = current; val pageDocument = document
    if (target == null || !eligible(target, pageDocument) || !admission.isRecovery(ticket)) { finishFailure(ticket, LightGuardReason.LIFECYCLE); return }
    readIdle(target, pageDocument) { evidence ->
      if (evidence == null || !eligible(target, pageDocument) ||
        !admission.commitRecovery(ticket, evidence.generation)) finishFailure(ticket, LightGuardReason.OFF_UNCONFIRMED)
      else { recovering = null; diagnose() }
    }
  }
  private fun finishFailure(ticket: LightGuardAdmission.Recovery, reason: LightGuardReason) {
    // Unbinds only when the current connection belongs to this ticket, so a newer binding is kept.
    admission.failRecovery(ticket, reason); if (recovering === ticket) { recovering = null; if (connection.ticket === ticket) unbind() }
    // Every failure is followed by a new request, which the guards in requestRecovery may ignore.
    diagnose(); requestRecovery()
  }
  // No answer within 250 ms, or a changed page, counts as no evidence.
  private fun readIdle(target: WebView, pageDocument: String, callback: (CardsLightIdleProbe.Evidence?) -> Unit) {
    // completed is read and set only on the main thread, so the callback runs exactly once, either
    // with the timeout's null or with the probe's result.
    val started = now(); var completed = false
    main.postDelayed({ if (!completed) { completed = true; callback(null) } }, 250)
    // Latency is measured when the answer reaches main; an answer at 300 ms finds the timeout
    // already fired and is ignored.
    idleProbe(target) { evidence -> main.post { if (!completed) { completed = true; val latency = now() - started
      callback(evidence.takeIf { latency in 0..250 && eligible(target, pageDocument) }) } } }
  }
}
