/*
 * Hosts one web page from a stored origin in a locked-down WebView and acts as the native side of
 * a versioned JSON message channel with that page. onCreate reads the saved origin and role, and
 * openPage calls closePage and then createPage. createPage loads a blank document first, and
 * guardTick loads the real URL only after the renderer answers a probe. The page's "hello" hands
 * over a reply proxy that send() uses for every outbound message. closePage is the single teardown
 * path: it bumps counters and epochs so that late callbacks from an old page, a background code
 * check or a permission request are dropped. recoverPage schedules reopening through retryPage on
 * the shared main-thread handler.
 */
package com.norrimex.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.WebViewRenderProcessClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields are read and written on the main thread. The preparation code check and the microphone
 * probe run in the background and return their results through runOnUiThread.
 */
class MainActivity : Activity() {
    /**
     * Inbound page messages are checked against policy.document (the document epoch) and
     * policy.session. The screen-on window flag follows policy.held.
     */
    private val policy = SessionPolicy()
    /**
     * Set by openPage. closePage does not clear it, so recovery, retry and dialog callbacks can
     * reopen the same origin after teardown.
     */
    private var origin: TrustedOrigin? = null
    internal var assignment = Assignment.PLAYER
    /**
     * The origin retryPage should reopen. openPage and closePage both null it, so any teardown
     * cancels a scheduled retry.
     */
    private var pendingPage: TrustedOrigin? = null
    /**
     * A single main-looper handler runs the guard tick, page retries, the surface probe and the
     * disposer, so all of them run in order with UI callbacks.
     */
    internal val pageRetryHandler = Handler(Looper.getMainLooper())
    /**
     * A retry that fires while paused or during a microphone probe simply returns. onResume
     * reposts it after 1500 ms as long as pendingPage is still set.
     */
    private val retryPage = Runnable {
        val configured = pendingPage ?: return@Runnable
        if (!resumed || probeRunning) return@Runnable
        // automatic = true reaches rendererGuard.begin as false, which separates scheduled retries
        // from user-initiated opens.
        openPage(configured, assignment, automatic = true)
    }
    internal val rendererGuard = RendererGuard()
    private val recoveryDiagnostics by lazy { RecoveryDiagnostics(this) }
    internal val disposer = WebViewDisposer(pageRetryHandler)
    /**
     * The WebView that reported a main-frame network error. The client's ownership check still
     * accepts it while it is being disposed, so its late diagnostics are recorded.
     */
    private var retiredNetworkView: WebView? = null
    /**
     * When non-null, ready() replays it to the page, and probeMayReturn reads its "released" and
     * "initializationState" fields.
     */
    private var probeResult: JSONObject? = null
    /**
     * Timestamp of the previous guard tick. It is used only to measure foreground time between
     * ticks.
     */
    private var lastGuardTick = 0L
    /**
     * Whether the previous tick saw the activity resumed and focused. onResume resets it so the
     * first tick after resuming counts no time.
     */
    private var guardForeground = false
    /**
     * Runs about once a second for the whole life of the activity. It feeds rendererGuard only
     * time spent in the foreground, so pauses and lost focus never count toward a hang.
     */
    private val guardTick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val foreground = resumed && window.decorView.hasWindowFocus()
            // Time counts only when both this tick and the previous one were in the foreground.
            // Example: foreground ticks at 10 000 and 11 000 ms give elapsed 1000; if the earlier
            // tick was in the background, elapsed is 0. max stops the value from going negative.
            val elapsed = if (foreground && guardForeground) max(0L, now - lastGuardTick) else 0L
            lastGuardTick = now
            guardForeground = foreground
            val current = view
            if (current != null) {
                val tick = rendererGuard.poll(elapsed)
                val failure = tick.failure
                if (failure != null) {
                    // A failure reported by the guard goes straight to recovery for the current
                    // origin.
                    origin?.let { recoverPage(it, failure) }
                } else {
                    // The probe script is a plain string literal, so a live renderer echoes it
                    // back. The callback acts only if the same WebView is still current and the
                    // guard accepts the answer for that probe.
                    tick.probe?.let { probe -> evaluateCurrent(current, RendererGuard.PROBE_JS) { result ->
                        if (current == view && rendererGuard.answered(probe, result)) {
                            // The real page URL is loaded only here, after the renderer has
                            // answered on the blank document that createPage loaded.
                            recoveryEvent(RecoveryDiagnostics.Event.LOCAL_OK); origin?.let { current.loadUrl(it.pageUrl) }
                        }
                    } }
                }
            }
            // Reschedules itself until the activity is destroyed. onDestroy also removes the
            // pending tick.
            if (!isDestroyed) pageRetryHandler.postDelayed(this, 1_000)
        }
    }
    /**
     * Bumped by closePage and onDestroy. A background preparation result captured under an older
     * value is discarded.
     */
    private var preparationEpoch = 0L
    /**
     * Bumped by every closePage. Only the completion of the most recent close is allowed to run.
     */
    private var navigationTicket = 0L
    private var probeScreen = false
    private var probeRunning = false
    private var probeBack: Button? = null
    /**
     * Set to true on pause or destroy to ask a running microphone probe to stop.
     */
    private var probeCancelled: AtomicBoolean? = null
    private var probeText: TextView? = null
    /**
     * Reply channel taken from the page's "hello". closePage and invalidatePage null it, so send()
     * cannot reach a replaced document.
     */
    private var reply: JavaScriptReplyProxy? = null
    private val permissionAudit = PermissionAudit()
    /**
     * At most one WebView permission request is in progress at a time. Any other request arriving
     * meanwhile is denied as BUSY.
     */
    private var permissionTicket: PermissionTicket? = null
    private var resumed = false
    /**
     * True from closePage until the next createPage. Script callbacks, permission results and
     * messages check it and stop.
     */
    internal var closed = false
    /**
     * Cleared by closePage. Until it is true, the only message the listener handles is "hello".
     */
    internal var pageTrusted = false
    private var connectionDiagnosticText: TextView? = null
    /**
     * Screen reference that clearConnectionErrorViews drops on every closePage.
     */
    private var nativeConnectionError: NativeConnectionErrorScreen? = null
    private val connectionDiagnostics = ConnectionDiagnosticHistory()
    /**
     * Every screen (page, setup, recovery) replaces the children of this layout.
     */
    internal lateinit var root: FrameLayout
    private var backCallback: OnBackInvokedCallback? = null
    internal var view: WebView? = null
    /**
     * Version name of the WebView package, used in diagnostic reports. It is null when the lookup
     * fails.
     */
    private var diagnosticWebViewVersion: String? = null
    /**
     * The WebView the disposer is still tearing down. It is cleared when disposal completes,
     * unless another view has replaced it.
     */
    internal var retiringView: WebView? = null
    /**
     * Created on the first CARDS page and reused for later pages. closePage detaches it, and
     * onDestroy closes it.
     */
    internal var lightGuard: LightGuardHost? = null
    /**
     * Sticky. After any failed disposal, openPage shows the recovery screen with a recreate action
     * instead of building another WebView.
     */
    private var disposalFailed = false
    private val prefs by lazy { getSharedPreferences("configuration", MODE_PRIVATE) }
    private val loginStore by lazy { EncryptedLoginStore(this) }

    /**
     * Sets up edge-to-edge layout, inset padding, back handling and the guard loop, then opens the
     * saved origin.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing. The insets listener below turns system bars, cutouts and the
        // keyboard into padding on root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(16, 26, 24)) }
        setContentView(root)
        lastGuardTick = SystemClock.elapsedRealtime()
        pageRetryHandler.post(guardTick)
        // Pads root by the combined insets and consumes them, so child views do not apply them a
        // second time.
        root.setOnApplyWindowInsetsListener { _, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and newer, the padding per side covers bars, cutout, gesture areas and the
                // keyboard together.
                val bars = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.systemGestures() or WindowInsets.Type.ime(),
                )
                root.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                WindowInsets.CONSUMED
            } else {
                // Before R, system window insets are used. On Q they are widened per side to the
                // gesture insets: with a bottom bar of 48 px and a gesture area of 60 px, the
                // bottom padding is 60.
                val sideInsets = intArrayOf(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom,
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val gesture = insets.systemGestureInsets
                    sideInsets[0] = maxOf(sideInsets[0], gesture.left)
                    sideInsets[1] = maxOf(sideInsets[1], gesture.top)
                    sideInsets[2] = maxOf(sideInsets[2], gesture.right)
                    sideInsets[3] = maxOf(sideInsets[3], gesture.bottom)
                }
                root.setPadding(sideInsets[0], sideInsets[1], sideInsets[2], sideInsets[3])
                insets.consumeSystemWindowInsets()
            }
        }
        // Android 13 and newer deliver back through this callback. Older versions use the
        // deprecated onBackPressed override below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = OnBackInvokedCallback { handleBack() }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback!!,
            )
        }
        // A missing value falls back to "player" before Assignment.fromWire parses it.
        assignment = Assignment.fromWire(prefs.getString("assignment", "player") ?: "player")
        // On first launch the default origin is written, so later reads in showPreparationEntry
        // find the same value.
        val savedOrigin = prefs.getString("origin", null) ?: run {
            prefs.edit().putString("origin", "https://play.norrimex.app").apply(); "https://play.norrimex.app"
        }
        // An unparsable stored origin leads to the unavailable screen instead of a crash.
        val saved = try { TrustedOrigin.parse(savedOrigin) } catch (_: Exception) { null }
        if (saved == null) showHostUnavailable("Сохранённый адрес недоступен. Обратитесь к организатору.") else openPage(saved, assignment)
    }

    /**
     * Closes the page first, so no WebView, retry or permission ticket outlives this screen.
     */
    private fun showHostUnavailable(text: String, configured: TrustedOrigin? = null) {
        closePage()
        root.removeAllViews()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            addView(TextView(this@MainActivity).apply {
                this.text = text
                textSize = 20f
            })
            // The browser button appears only when an origin is passed, as when the WebView lacks
            // message listener support.
            configured?.let { target ->
                addView(Button(this@MainActivity).apply {
                    this.text = "Открыть в браузере"
                    setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.pageUrl))) }
                })
            }
            addView(Button(this@MainActivity).apply {
                this.text = "Служебное меню"
                setOnClickListener { requestServiceAccess { showAccountSettings() } }
            })
        }
        root.addView(ScrollView(this).apply { addView(content) })
        // Newly added children need the inset padding applied again.
        root.requestApplyInsets()
    }

    private fun showSetup(message: String = "") {
        showPreparationEntry(message)
    }

    /**
     * Full-size cover laid over the WebView while it loads, tagged so it can be found later.
     */
    private fun showLoadingOverlay() {
        root.addView(LinearLayout(this).apply {
            tag = "pc101-loading"
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(16, 26, 24))
            addView(TextView(this@MainActivity).apply {
                text = "♠ NorriMex"
                textSize = 30f
                setTextColor(Color.WHITE)
                // A long press opens device preparation only while no session is active.
                setOnLongClickListener { if (!policy.active) showPreparationEntry(); true }
            })
            addView(TextView(this@MainActivity).apply {
                text = "Подключаемся…"
                textSize = 18f
                setTextColor(Color.WHITE)
            })
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Acts only for the current, trusted WebView. It installs the player surface script and then
     * starts a fresh SurfaceProbe, replacing any earlier one.
     */
    internal fun revealPreparedSurface(owner: WebView) {
        if (owner !== view || !pageTrusted) return
        evaluateCurrent(owner, PlayerSurface.install())
        // Checked again because evaluateCurrent can start recovery synchronously on an exception,
        // which replaces view.
        if (owner !== view) return
        surfaceProbe?.let(pageRetryHandler::removeCallbacks)
        val probe = SurfaceProbe(owner, this).also { surfaceProbe = it }
        pageRetryHandler.post(probe)
    }

    /**
     * closePage removes this pending probe and clears it.
     */
    internal var surfaceProbe: Runnable? = null

    /**
     * Runs a script only on the current open WebView. A throw from evaluateJavascript or from the
     * callback is treated as a renderer hang and starts recovery. A result arriving after the view
     * changed is dropped.
     */
    internal fun evaluateCurrent(owner: WebView, script: String, callback: ((String) -> Unit)? = null) {
        if (owner !== view || closed) return
        val finish = {
            if (owner === view && !closed) origin?.let { recoverPage(it, RendererGuard.Failure.RENDERER_HANG) }
        }
        try {
            owner.evaluateJavascript(script, callback?.let { value ->
                ValueCallback { result ->
                    if (owner !== view || closed) return@ValueCallback
                    runCatching { value(result) }.onFailure { finish() }
                }
            })
        } catch (_: RuntimeException) {
            finish()
        }
    }

    /**
     * Uses the open origin, then the stored one, then the default. closePage runs before the epoch
     * is captured, so results from an earlier code entry are ignored.
     */
    private fun showPreparationEntry(message: String = "") {
        val configured = origin ?: runCatching {
            TrustedOrigin.parse(prefs.getString("origin", "https://play.norrimex.app") ?: "https://play.norrimex.app")
        }.getOrElse { TrustedOrigin.parse("https://play.norrimex.app") }
        closePage()
        val epoch = preparationEpoch
        // A new device nonce is made each time this screen is built and used for the redeem call.
        val nonce = PreparationProtocol.deviceNonce()
        val status = TextView(this).apply { text = message }
        val input = EditText(this)
        PreparationCodeInput.configure(input)
        val confirm = Button(this).apply { text = "Подтвердить код" }
        val cancel = Button(this).apply { text = "Отмена" }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            addView(TextView(this@MainActivity).apply { text = "Подготовка устройства"; textSize = 24f })
            addView(TextView(this@MainActivity).apply {
                text = "Введите 6 букв и цифр с планшета организатора. Код действует пять минут и задаёт одну роль. Буквы O, I и цифры 0, 1 не используются."
            })
            addView(input)
            addView(status)
            addView(confirm)
            confirm.setOnClickListener {
                // Surrounding spaces are trimmed before the format check. A failed check leaves
                // the input enabled.
                val value = input.text.toString().trim()
                if (!PreparationProtocol.validCode(value)) {
                    status.text = "Введите все 6 символов кода оборудования."
                    return@setOnClickListener
                }
                // The code is cleared from the field and both controls are disabled so it cannot
                // be submitted twice while the request runs.
                input.text.clear()
                input.isEnabled = false
                confirm.isEnabled = false
                status.text = "Проверяем подтверждение организатора…"
                // The network exchange (redeem, then consume) runs off the main thread. Any
                // exception becomes a failed result.
                Thread {
                    val result = runCatching {
                        val client = PreparationClient()
                        client.consume(configured, client.redeem(configured, value, nonce))
                    }
                    runOnUiThread {
                        // Dropped if this screen was replaced (epoch moved) or the activity is
                        // going away.
                        if (epoch != preparationEpoch || isDestroyed || isFinishing) return@runOnUiThread
                        result.onSuccess { granted ->
                            runCatching {
                                // The login is saved before the prefs are committed synchronously.
                                // check turns a failed commit into the failure branch, so the page
                                // opens only when both succeed.
                                loginStore.save(configured, granted.role, granted.token, true, null)
                                check(prefs.edit().putString("origin", configured.value)
                                    .putString("assignment", granted.role.wire).commit())
                                assignment = granted.role
                                openPage(configured, granted.role)
                            }.onFailure {
                                status.text = "Не удалось сохранить защищённый вход. Организатор должен выдать новый код замены устройства."
                                input.isEnabled = true
                                confirm.isEnabled = true
                            }
                        }.onFailure {
                            // Only the exact exception message "SERVER_UPDATE_REQUIRED" selects
                            // the server-update text. Every other failure gets the generic
                            // rejection text.
                            status.text = if (it.message == "SERVER_UPDATE_REQUIRED") {
                                "Сервер пока не поддерживает подготовку устройств. Требуется согласованное обновление сервера."
                            } else "Код отклонён, использован, истёк или нет связи. Получите новый код организатора."
                            input.isEnabled = true
                            confirm.isEnabled = true
                        }
                    }
                }.start()
            }
            // The keyboard Done action submits only while confirm is enabled, so a request already
            // running is not repeated.
            input.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (confirm.isEnabled) confirm.performClick()
                    true
                } else false
            }
            addView(cancel)
            // Cancel reopens the page with the role that was active before.
            cancel.setOnClickListener { openPage(configured, assignment) }
            // Offered only for non-player roles. It saves PLAYER and reopens the page.
            if (assignment != Assignment.PLAYER) {
                addView(Button(this@MainActivity).apply {
                    text = "Использовать как PLAYER"
                    setOnClickListener { assignment = Assignment.PLAYER; prefs.edit().putString("assignment", Assignment.PLAYER.wire).apply(); openPage(configured, assignment) }
                })
            }
        }
        root.removeAllViews()
        root.addView(ScrollView(this).apply { addView(content) })
        root.requestApplyInsets()
    }

    /**
     * Cancels any scheduled retry, tears down the page and finishes pending disposals before
     * recording the new origin and role.
     */
    private fun openPage(configured: TrustedOrigin, selected: Assignment, automatic: Boolean = false) {
        pendingPage = null
        pageRetryHandler.removeCallbacks(retryPage)
        closePage()
        disposer.finishAll()
        retiredNetworkView = null
        origin = configured
        assignment = selected
        // After a failed disposal no new WebView is built. The only action offered is recreating
        // the activity.
        if (disposalFailed) {
            NativeRecoveryScreen.show(
                this,
                root,
                RendererGuard.Failure.CREATE_FAILED,
                false,
                ::connectionDiagnosticReport,
            ) { recreate() }
            return
        }
        rendererGuard.begin(!automatic)
        recoveryEvent(RecoveryDiagnostics.Event.START)
        // Any exception while building the page goes through the same recovery path, as
        // CREATE_FAILED.
        runCatching { createPage(configured) }.onFailure {
            recoverPage(configured, RendererGuard.Failure.CREATE_FAILED)
        }
    }

    /**
     * Builds the WebView, hidden at first, then attaches the clients and the message listener, and
     * finally loads a blank document.
     */
    private fun createPage(configured: TrustedOrigin) {
        // Reopens the closed flag for the new page and starts a new connection attempt for
        // diagnostics.
        closed = false
        connectionDiagnostics.beginAttempt()
        val web = WebView(this)
        view = web
        web.visibility = View.INVISIBLE
        diagnosticWebViewVersion = runCatching {
            WebViewCompat.getCurrentWebViewPackage(this)?.versionName
        }.getOrNull()
        web.setBackgroundColor(Color.rgb(16, 26, 24))
        // File and content access, mixed content, pop-up windows, caching, form saving and
        // geolocation are all off. Media may play without a user gesture.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            @Suppress("DEPRECATION") saveFormData = false
            setGeolocationEnabled(false)
        }
        // Autofill is excluded for the WebView and everything inside it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        // A static setting, so it applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        // Only CARDS pages get the light guard. It answers only the trusted page and acts only while
        // the page is resumed, active and open. A failure it reports recovers as RENDERER_GONE.
        if (assignment == Assignment.CARDS) {
            val guard = lightGuard ?: LightGuardHost(
                this,
                TrustedViewPredicate(this),
                { assignment == Assignment.CARDS && resumed && policy.active && !closed },
                { origin?.let { recoverPage(it, RendererGuard.Failure.RENDERER_GONE) } },
            ).also { lightGuard = it }
            guard.attach(web, configured)
        }
        // The client accepts callbacks only from the current view or the view retired after a
        // network error.
        web.webViewClient = MainActivityPageWebViewClient(
            configured,
            this,
            { owner -> owner === view || owner === retiredNetworkView },
            { connectionDiagnostics.hasMainFailure },
            { diagnostic -> recordConnectionDiagnostic(diagnostic, configured) },
        )
        // Render process callbacks are posted to the main handler and only record diagnostics for
        // the current view.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE)) {
            WebViewCompat.setWebViewRenderProcessClient(
                web,
                { action -> pageRetryHandler.post(action) },
                object : WebViewRenderProcessClient() {
                    override fun onRenderProcessUnresponsive(
                        view: WebView,
                        renderer: WebViewRenderProcess?,
                    ) {
                        if (view === this@MainActivity.view) {
                            recoveryEvent(RecoveryDiagnostics.Event.UNRESPONSIVE)
                        }
                    }

                    override fun onRenderProcessResponsive(
                        view: WebView,
                        renderer: WebViewRenderProcess?,
                    ) {
                        if (view === this@MainActivity.view) {
                            recoveryEvent(RecoveryDiagnostics.Event.RESPONSIVE)
                        }
                    }
                },
            )
        }
        web.webChromeClient = object : WebChromeClient() {
            // Moved to the main thread, because ticket state is touched only there.
            override fun onPermissionRequest(request: PermissionRequest) = runOnUiThread {
                receivePermission(web, request)
            }
            // Only cancellation of the current ticket counts. While the OS dialog is open, the
            // ticket is kept so onRequestPermissionsResult can find it and drop it as cancelled.
            override fun onPermissionRequestCanceled(request: PermissionRequest) = runOnUiThread {
                permissionTicket?.takeIf { it.request === request }?.let { ticket ->
                    auditPermission(request, ticket.epoch, PermissionAudit.Event.CANCELLED)
                    ticket.cancelled = true
                    if (!ticket.waitingForOs) permissionTicket = null
                }
            }
            // Confirm dialogs are shown only for the trusted page at the configured origin, with
            // the text cut to 250 characters. Dismissing the dialog cancels. Returning true tells
            // the WebView the dialog is handled.
            override fun onJsConfirm(owner: WebView, url: String, message: String, result: JsResult): Boolean {
                if (!trusted(owner) || !configured.matches(url)) { result.cancel(); return true }
                AlertDialog.Builder(this@MainActivity).setMessage(message.take(250))
                    .setPositiveButton("Да") { _, _ -> result.confirm() }
                    .setNegativeButton("Отмена") { _, _ -> result.cancel() }
                    .setOnCancelListener { result.cancel() }.show()
                return true
            }
            // Geolocation is always refused, and the refusal is not remembered.
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                callback.invoke(origin, false, false)
            }
            override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
            override fun onCreateWindow(owner: WebView, dialog: Boolean, user: Boolean, result: Message): Boolean = false
        }
        // Without a message listener there is no channel to the page, so the view is destroyed and
        // the browser is offered instead.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            web.destroy()
            view = null
            showHostUnavailable(
                "Обновите Android System WebView для приложения или откройте NorriMex в браузере.",
                configured,
            )
            return
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The listener is limited to the configured origin. Each message is also checked for
            // the current view, the main frame, a matching source and URL, an open page and a
            // string payload.
            WebViewCompat.addWebMessageListener(web, "NorriMexHost", setOf(configured.value)) { owner, message, source, main, proxy ->
                if (owner !== view || !main || !configured.matches(source.toString()) || !configured.matches(owner.url ?: "") ||
                    closed || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
                val data = message.data ?: return@addWebMessageListener
                // Payloads over 8192 characters are ignored before parsing.
                if (data.length > 8_192) return@addWebMessageListener
                val json = runCatching { JSONObject(data) }.getOrElse { return@addWebMessageListener }
                // A message with any key outside this list is rejected as a whole. "v" must be the
                // integer 1.
                val allowed = setOf("v", "type", "epoch", "session", "id", "active", "wanted", "secret", "remember", "preferences", "action")
                if (json.keys().asSequence().any { it !in allowed }) return@addWebMessageListener
                if (number(json, "v") != 1L) return@addWebMessageListener
                // "hello" stores the reply proxy. If the page is already trusted, ready() and the
                // surface reveal follow at once.
                if (json.optString("type") == "hello") {
                    reply = proxy
                    if (pageTrusted) { ready(); revealPreparedSurface(web) }
                    return@addWebMessageListener
                }
                // Every other type needs trust, the current document epoch and a numeric session.
                if (!pageTrusted || number(json, "epoch") != policy.document) return@addWebMessageListener
                val session = number(json, "session") ?: return@addWebMessageListener
                when (json.optString("type")) {
                    "session" -> {
                        // Both flags must be real JSON booleans. When update reports a change and
                        // the held wake id changed, the page is told the old id was released.
                        if (json.opt("active") !is Boolean || json.opt("wanted") !is Boolean) return@addWebMessageListener
                        val old = policy.heldId; val oldSession = policy.session
                        val changed = policy.update(policy.document, session, json.getBoolean("active"), json.getBoolean("wanted"))
                        if (changed) {
                            applyWindowFlag()
                            old?.let { if (policy.heldId != it) released(it, oldSession) }
                        }
                    }
                    "wake" -> {
                        // acquire's result is echoed as "held" in a wake-result with the same id
                        // and session.
                        val id = number(json, "id") ?: return@addWebMessageListener
                        val held = policy.acquire(policy.document, session, id)
                        applyWindowFlag()
                        send(JSONObject().put("v", 1).put("type", "wake-result")
                            .put("epoch", policy.document).put("session", session).put("id", id).put("held", held))
                    }
                    "microphone-test" -> {
                        // Accepted only for the current session and with a numeric id.
                        if (session != policy.session || number(json, "id") == null) return@addWebMessageListener
                        startMicrophoneProbe(web)
                    }
                    "release" -> {
                        val id = number(json, "id") ?: return@addWebMessageListener
                        if (policy.release(policy.document, session, id)) { applyWindowFlag(); released(id, session) }
                    }
                    "settings" -> {
                        // Settings actions are accepted only with no active session, the current
                        // session number and no probe running.
                        if (!policy.active && session == policy.session && !probeRunning) {
                            when (json.optString("action")) {
                                "player" -> changePlayer()
                                "role" -> requestServiceAccess { chooseRole() }
                                "forget" -> forgetLogin()
                                "address" -> requestServiceAccess { showSetup() }
                                else -> requestServiceAccess { showAccountSettings() }
                            }
                        }
                    }
                    "login-load", "login-forget", "login-save", "preferences-save" -> {
                        // Storage operations are accepted only for the current session.
                        if (session != policy.session) return@addWebMessageListener
                        handleLoginMessage(web, json)
                    }
                }
            }
        }
        // The WebView is added first and the loading overlay on top of it. The real URL is loaded
        // later by guardTick, after the blank document proves the renderer answers.
        root.removeAllViews()
        root.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        showLoadingOverlay()
        root.requestApplyInsets()
        updateVisible()
        web.loadDataWithBaseURL(
            "about:blank",
            RendererGuard.LOCAL_HTML,
            "text/html",
            "UTF-8",
            null,
        )
    }

    /**
     * Always answers with a login-result that echoes the id and operation. A missing id or an
     * untrusted view gets no answer. Any exception, including a failed require, becomes status
     * "storage-error".
     */
    private fun handleLoginMessage(owner: WebView, json: JSONObject) {
        val id = number(json, "id") ?: return
        if (!trusted(owner)) return
        val response = JSONObject().put("v", 1).put("type", "login-result")
            .put("epoch", policy.document).put("id", id).put("operation", json.optString("type"))
        try {
            val configured = origin ?: return
            when (json.optString("type")) {
                "login-load" -> {
                    // Loading is refused as "paused" while a session is active or the activity is
                    // paused.
                    if (policy.active || !resumed) { send(response.put("status", "paused")); return }
                    response.put("login", loginStore.load(configured, assignment))
                }
                "login-save" -> {
                    // Saving needs an active session and a boolean "remember". A secret of 23
                    // characters, or of any non-string type, throws and is reported as
                    // storage-error.
                    require(policy.active && json.opt("remember") is Boolean)
                    val secret = (json.opt("secret") as? String)?.takeIf { it.length in 24..1_024 }
                        ?: throw IllegalArgumentException("Failed requirement.")
                    loginStore.save(configured, assignment, secret, json.getBoolean("remember"), json.optJSONObject("preferences"))
                    prefs.edit().putString("assignment", assignment.wire).apply()
                }
                "preferences-save" -> loginStore.save(configured, assignment, null, null, json.optJSONObject("preferences"))
                "login-forget" -> loginStore.forget(assignment)
                else -> return
            }
            send(response.put("status", "ok"))
        } catch (_: Exception) {
            send(response.put("status", "storage-error"))
        }
    }

    private fun showAccountSettings() {
        showPreparationEntry()
    }

    /**
     * Each event is stamped with the guard's current phase, its retry count and the role.
     */
    internal fun recoveryEvent(
        event: RecoveryDiagnostics.Event,
        failure: RendererGuard.Failure? = null,
    ) = recoveryDiagnostics.record(
        event,
        rendererGuard.phase,
        rendererGuard.retries,
        assignment,
        failure,
    )

    /**
     * Tears down the failed page and shows the recovery screen at once, while disposal finishes in
     * the background. When disposal succeeds and the guard allows a retry, the retry is scheduled.
     * When disposal fails, the screen offers only recreate.
     */
    internal fun recoverPage(
        configured: TrustedOrigin,
        failure: RendererGuard.Failure,
        disposeExhausted: Boolean = false,
        networkRecovery: Boolean = false,
    ) {
        recoveryEvent(RecoveryDiagnostics.Event.FAILURE, failure)
        // Asked before the teardown, so a retry is counted even if disposal later fails.
        val shouldRetry = rendererGuard.takeRetry(failure, networkRecovery)
        val current = view
        // Kept so diagnostics from the failing view still count during its disposal.
        if (failure == RendererGuard.Failure.NETWORK_ERROR && current != null) retiredNetworkView = current
        // The completion can run synchronously when there is no current view.
        closePage(rendererDead = disposeExhausted, showExhaustedFallback = !disposeExhausted) { disposed ->
            retiredNetworkView = null
            // A network error is retried automatically only if its primary diagnostic qualifies
            // under ConnectionRetryPolicy.
            val retry = disposed && shouldRetry &&
                (
                    failure != RendererGuard.Failure.NETWORK_ERROR ||
                        connectionDiagnostics.primary.let { it != null && ConnectionRetryPolicy.automaticRetry(it) }
                    )
            if (retry) {
                pendingPage = configured
                recoveryEvent(RecoveryDiagnostics.Event.RETRY, failure)
                // Network errors wait 5 s. Other failures back off by retries × 1500 ms, so the
                // third retry waits 4500 ms.
                pageRetryHandler.postDelayed(
                    retryPage,
                    if (failure == RendererGuard.Failure.NETWORK_ERROR) 5_000L else rendererGuard.retries * 1_500L,
                )
            } else if (!disposed) {
                NativeRecoveryScreen.show(
                    this,
                    root,
                    failure,
                    false,
                    ::connectionDiagnosticReport,
                ) { recreate() }
            }
        }
        // Shown right after the teardown starts. Its retry action is enabled only when a retry is
        // allowed and no disposal has failed.
        NativeRecoveryScreen.show(
            this,
            root,
            failure,
            shouldRetry && !disposalFailed,
            ::connectionDiagnosticReport,
        ) {
            if (disposalFailed) recreate() else openPage(configured, assignment)
        }
    }

    /**
     * Joins the connection history report with the recovery event report.
     */
    internal fun connectionDiagnosticReport(): String =
        connectionDiagnostics.text(BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT, diagnosticWebViewVersion) + "\n" +
            recoveryDiagnostics.report(diagnosticWebViewVersion)

    internal fun recordConnectionDiagnostic(
        diagnostic: ConnectionDiagnostic,
        configured: TrustedOrigin,
    ) {
        // Computed before add, because adding a main-frame diagnostic sets hasMainFailure. Only
        // the first main-frame failure of an attempt starts recovery.
        val recoverNow = diagnostic.isForMainFrame && !connectionDiagnostics.hasMainFailure
        connectionDiagnostics.add(diagnostic)
        // Refreshes the visible diagnostic text, if that screen is showing.
        connectionDiagnosticText?.text = connectionDiagnosticReport()
        if (recoverNow) {
            recoverPage(
                configured,
                RendererGuard.Failure.NETWORK_ERROR,
                networkRecovery = connectionDiagnostics.primary?.let(ConnectionRetryPolicy::automaticRetry) ?: false,
            )
        }
        // Later main-frame failures that do not qualify for automatic retry cancel any scheduled
        // retry and show a manual reopen screen.
        if (!recoverNow && diagnostic.isForMainFrame) {
            val automatic = connectionDiagnostics.primary?.let(ConnectionRetryPolicy::automaticRetry) ?: false
            if (!automatic) {
                pageRetryHandler.removeCallbacks(retryPage)
                pendingPage = null
                NativeRecoveryScreen.show(
                    this,
                    root,
                    RendererGuard.Failure.NETWORK_ERROR,
                    false,
                    ::connectionDiagnosticReport,
                ) { openPage(configured, assignment) }
            }
        }
    }

    /**
     * The text view is registered so that recordConnectionDiagnostic can refresh it while it is
     * shown.
     */
    private fun addConnectionDiagnosticControls(form: LinearLayout) {
        form.addView(Button(this).apply {
            text = "Копировать диагностику"
            minimumHeight = dp(48)
            setOnClickListener {
                val clipboard = getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText(
                        "NorriMex — диагностика подключения",
                        connectionDiagnosticReport(),
                    ),
                )
                Toast.makeText(
                    this@MainActivity,
                    "Диагностика скопирована",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        })
        form.addView(TextView(this).apply {
            text = connectionDiagnosticReport()
            textSize = 13f
            setTextColor(Color.WHITE)
            setPadding(0, dp(12), 0, dp(12))
            setTextIsSelectable(true)
        }.also { connectionDiagnosticText = it })
    }

    /**
     * Called by every closePage, so no stale diagnostic screen gets refreshed.
     */
    private fun clearConnectionErrorViews() {
        nativeConnectionError = null
        connectionDiagnosticText = null
    }

    /**
     * Does nothing until a primary diagnostic exists.
     */
    private fun showNativeConnectionError(configured: TrustedOrigin) {
        val diagnostic = connectionDiagnostics.primary ?: return
        nativeConnectionError = NativeConnectionErrorScreen(
            this,
            root,
            ::connectionDiagnosticReport,
            { openPage(configured, assignment) },
            { requestServiceAccess { showAccountSettings() } },
        ).also { it.show(diagnostic) }
    }

    private fun requestServiceAccess(action: () -> Unit) {
        showPreparationEntry()
    }

    /**
     * Confirming closes the page and forgets the stored player login before saving PLAYER. If
     * forgetting fails, the setup screen with an error is shown instead. Cancelling reopens the
     * current page.
     */
    private fun changePlayer() {
        AlertDialog.Builder(this)
            .setTitle("Сменить игрока?")
            .setMessage("Текущий сеанс будет завершён. Для нового игрока потребуется его секрет. Настройки камер других устройств сохранятся.")
            .setPositiveButton("Сменить игрока") { _, _ ->
                closePage()
                runCatching { loginStore.forget(Assignment.PLAYER) }.onFailure {
                    showSetup("Не удалось очистить защищённый вход.")
                    return@setPositiveButton
                }
                assignment = Assignment.PLAYER
                prefs.edit().putString("assignment", assignment.wire).apply()
                // openPage returns Unit, so showSetup runs only when origin is null.
                origin?.let { openPage(it, assignment) } ?: showSetup()
            }
            .setNegativeButton("Отмена") { _, _ -> origin?.let { openPage(it, assignment) } }
            .show()
    }

    private fun chooseRole() {
        showPreparationEntry()
    }

    private fun forgetLogin() {
        // The player role goes through the change-player confirmation. Other roles go to
        // preparation.
        if (assignment == Assignment.PLAYER) { changePlayer(); return }
        showPreparationEntry()
    }

    /**
     * A page that has navigated away from the configured origin loses trust, even in the same
     * WebView.
     */
    internal fun trusted(owner: WebView): Boolean =
        owner === view && !closed && pageTrusted && origin?.matches(owner.url ?: "") == true

    /**
     * Keeps only the camera and microphone permissions the OS has already granted.
     */
    private fun runtimePermissions(): Set<String> =
        setOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).filter {
            checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }.toSet()

    /**
     * Filters the requested resources by role, then denies for an untrusted page or origin, for no
     * allowed resource, or when another ticket is in progress (checked in that order). Otherwise
     * it opens a ticket, asks the OS for missing permissions under code 17, or finishes at once.
     */
    private fun receivePermission(owner: WebView, request: PermissionRequest) {
        val epoch = policy.document
        val requested = request.resources.toList()
        val resources = MediaPermissionPolicy.resources(assignment, requested)
        auditPermission(request, epoch, PermissionAudit.Event.REQUESTED)
        val denial = when {
            !trusted(owner) -> PermissionAudit.Event.DENIED_ORIGIN
            origin?.matches(request.origin.toString()) != true -> PermissionAudit.Event.DENIED_ORIGIN
            resources.isEmpty() -> PermissionAudit.Event.DENIED_RESOURCE
            permissionTicket != null -> PermissionAudit.Event.BUSY
            else -> null
        }
        if (denial != null) {
            respondPermission(request, epoch, denial)
            return
        }
        val granted = runtimePermissions()
        // Resources with no runtime permission are dropped. distinct keeps each permission once.
        val missing = resources.mapNotNull(MediaPermissionPolicy::runtime).filterNot(granted::contains).distinct()
        permissionTicket = PermissionTicket(request, owner, epoch, resources, waitingForOs = missing.isNotEmpty())
        if (missing.isNotEmpty()) {
            auditPermission(request, epoch, PermissionAudit.Event.WAITING_RUNTIME)
            // If the OS request throws, the ticket is dropped and the request is answered as
            // RESPONSE_FAILED.
            runCatching { requestPermissions(missing.toTypedArray(), 17) }.onFailure {
                permissionTicket = null
                respondPermission(request, epoch, PermissionAudit.Event.RESPONSE_FAILED)
            }
        } else finishPermission()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only code 17 belongs to the ticket flow. finishPermission then handles cancelled, stale
        // and paused cases.
        if (requestCode == 17) {
            permissionTicket?.waitingForOs = false
            finishPermission()
        }
    }

    /**
     * The checks run in order. A ticket waiting for the OS returns. A cancelled ticket is dropped
     * without another answer. A ticket from an old epoch, origin or view is answered STALE. While
     * paused it waits, and onResume calls this again.
     */
    private fun finishPermission() {
        val ticket = permissionTicket ?: return
        if (ticket.waitingForOs) return
        if (ticket.cancelled) { permissionTicket = null; return }
        if (ticket.epoch != policy.document || !trusted(ticket.owner) ||
            origin?.matches(ticket.request.origin.toString()) != true || isFinishing || closed
        ) {
            permissionTicket = null
            respondPermission(ticket.request, ticket.epoch, PermissionAudit.Event.STALE)
            return
        }
        if (!resumed) {
            // WAITING_RESUME is audited only once per ticket, however often this runs while
            // paused.
            if (!ticket.resumeNoted) {
                ticket.resumeNoted = true
                auditPermission(ticket.request, ticket.epoch, PermissionAudit.Event.WAITING_RESUME)
            }
            return
        }
        permissionTicket = null
        // Grants only the intersection of the allowed resources and the OS permissions granted
        // now. An empty result is answered as DENIED_RESOURCE.
        val granted = MediaPermissionPolicy.granted(ticket.resources, runtimePermissions())
        respondPermission(
            ticket.request,
            ticket.epoch,
            if (granted.isEmpty()) PermissionAudit.Event.DENIED_RESOURCE else PermissionAudit.Event.GRANTED,
            granted,
        )
    }

    /**
     * The request is granted only for GRANTED with a non-empty list and denied otherwise. If grant
     * or deny throws, it tries to deny and audits RESPONSE_FAILED.
     */
    private fun respondPermission(
        request: PermissionRequest,
        epoch: Long,
        event: PermissionAudit.Event,
        granted: List<String> = emptyList(),
    ) {
        runCatching {
            if (event == PermissionAudit.Event.GRANTED && granted.isNotEmpty()) {
                request.grant(granted.toTypedArray())
            } else request.deny()
            auditPermission(request, epoch, event, granted)
        }.onFailure {
            runCatching { request.deny() }
            auditPermission(request, epoch, PermissionAudit.Event.RESPONSE_FAILED)
        }
    }

    /**
     * Denies the request once. The ticket stays while the OS dialog is open, so the result
     * callback can clear it.
     */
    private fun cancelPermission() {
        permissionTicket?.let { ticket ->
            if (!ticket.cancelled) { ticket.cancelled = true; respondPermission(ticket.request, ticket.epoch, PermissionAudit.Event.CANCELLED) }
            if (!ticket.waitingForOs) permissionTicket = null
        }
    }

    /**
     * Events from an old document epoch are not recorded. The snapshot is written to a file in
     * filesDir, ignoring write failures, and sent to the page only while it is trusted and open.
     */
    private fun auditPermission(request: PermissionRequest, epoch: Long, event: PermissionAudit.Event, granted: List<String> = emptyList()) {
        if (epoch != policy.document) return
        permissionAudit.record(
            epoch, event, assignment, request.resources.toList(), runtimePermissions(),
            origin?.matches(request.origin.toString()) == true && pageTrusted && !closed, resumed, granted,
        )
        permissionDiagnosticJson().also {
            runCatching { File(filesDir, "webview-permissions.json").writeText(it.toString()) }
            if (pageTrusted && !closed) send(it)
        }
    }

    /**
     * Builds the media-permissions message from the audit snapshot and the current permission
     * state.
     */
    private fun permissionDiagnosticJson(): JSONObject {
        val entries = JSONArray().apply {
            permissionAudit.snapshot().forEach { evidence ->
                put(JSONObject()
                    .put("sequence", evidence.sequence)
                    .put("event", evidence.event)
                    .put("role", evidence.role)
                    .put("requested", JSONArray(evidence.requested))
                    .put("unknownResourceCount", evidence.unknownResourceCount)
                    .put("cameraPermission", evidence.cameraPermission)
                    .put("microphonePermission", evidence.microphonePermission)
                    .put("originTrusted", evidence.originTrusted)
                    .put("resumed", evidence.resumed)
                    .put("granted", JSONArray(evidence.granted))
                    .put("denied", JSONArray(evidence.denied)))
            }
        }
        // The WebView package lookup needs O or newer. On older versions the version is null.
        val webView = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage()?.versionName else null
        var nativeVideoCount: Int? = null
        var nativeFrontCandidate: Boolean? = null
        // Cameras are listed only for the TABLE role with camera access. Any failure leaves both
        // values null, which are sent as JSON null.
        if (assignment == Assignment.TABLE && runtimePermissions().contains(Manifest.permission.CAMERA)) {
            runCatching {
                val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val ids = manager.cameraIdList
                nativeVideoCount = ids.size
                nativeFrontCandidate = ids.any { id ->
                    manager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                }
            }
        }
        return JSONObject().put("v", 1).put("type", "media-permissions").put("epoch", policy.document)
            .put("webViewVersion", webView?.takeIf { Regex("""[0-9]+(\.[0-9]+){1,5}""").matches(it) } ?: JSONObject.NULL)
            .put("cameraPermission", runtimePermissions().contains(Manifest.permission.CAMERA))
            .put("microphonePermission", runtimePermissions().contains(Manifest.permission.RECORD_AUDIO))
            .put("nativeVideoCount", nativeVideoCount ?: JSONObject.NULL)
            .put("nativeFrontCandidate", nativeFrontCandidate ?: JSONObject.NULL)
            .put("entries", entries)
    }

    /**
     * Cancels the ticket, moves to a new document epoch, clears the audit and drops the reply
     * proxy. Nothing reaches the page again until its next "hello".
     */
    internal fun invalidatePage() {
        cancelPermission()
        policy.navigate()
        permissionAudit.clear()
        reply = null
        applyWindowFlag()
    }

    /**
     * Sends the role and build info first, then the permission diagnostics, then the last
     * microphone result if one exists.
     */
    internal fun ready() {
        send(JSONObject().put("v", 1).put("type", "ready")
            .put("epoch", policy.document).put("role", assignment.wire)
            .put("mediaPlaybackRequiresUserGesture", view?.settings?.mediaPlaybackRequiresUserGesture ?: true)
            .put("build", JSONObject().put("versionName", BuildConfig.VERSION_NAME)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("debug", BuildConfig.DEBUG)))
        send(permissionDiagnosticJson())
        probeResult?.let { result ->
            send(JSONObject().put("v", 1).put("type", "microphone-result")
                .put("epoch", policy.document).put("result", result))
        }
    }

    /**
     * Nullable probe fields become JSON null. pcmSamplesArriving is true when samplesReceived is
     * above zero.
     */
    private fun probeJson(result: ProbeResult): JSONObject = JSONObject()
        .put("status", result.status)
        .put("initializationState", result.initializationState)
        .put("startRecordingSuccess", result.startRecordingSuccess)
        .put("recordingState", result.recordingState)
        .put("requestedSource", result.requestedSource)
        .put("actualSource", result.actualSource)
        .put("sampleRate", result.sampleRate ?: JSONObject.NULL)
        .put("channels", result.channels ?: JSONObject.NULL)
        .put("encoding", result.encoding)
        .put("readMode", result.readMode)
        .put("samplesReceived", result.samplesReceived)
        .put("nonZeroSamples", result.nonZeroSamples)
        .put("pcmSamplesArriving", result.samplesReceived > 0)
        .put("rms", result.rms)
        .put("peak", result.peak)
        .put("levelDbfs", result.levelDbfs ?: JSONObject.NULL)
        .put("elapsedMs", result.elapsedMs)
        .put("error", result.error ?: JSONObject.NULL)
        .put("released", result.released)
        .put("releaseError", result.releaseError ?: JSONObject.NULL)

    /**
     * Closes the page and runs MicrophoneProbe over the real microphone on a background thread,
     * showing its progress on the probe screen. The result is kept in probeResult, so ready()
     * sends it once the reopened page says hello again.
     */
    private fun startMicrophoneProbe(owner: WebView) {
        closePage()
        val cancelled = AtomicBoolean(false).also { probeCancelled = it }
        probeScreen = true
        probeRunning = true
        probeResult = null
        probeText = TextView(this).apply {
            text = "Проверяем микрофон…"
            textSize = 18f
            setTextColor(Color.WHITE)
        }
        probeBack = Button(this).apply {
            text = "Вернуться"
            isEnabled = false
            setOnClickListener { handleBack() }
        }
        root.removeAllViews()
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            addView(probeText)
            addView(probeBack)
        })
        root.requestApplyInsets()
        Thread {
            // Each pass reads at most 2400 samples, 50 ms at 48 kHz, so the probe waits as long.
            val result = MicrophoneProbe.run(
                { AndroidProbeCapture.create(this) },
                cancelled::get,
                SystemClock::elapsedRealtime,
                { Thread.sleep(50) },
            ) { progress ->
                runOnUiThread { probeText?.text = "Проверяем микрофон… сэмплов: ${progress.samplesReceived}" }
            }
            runOnUiThread {
                probeRunning = false
                probeResult = probeJson(result)
                probeText?.text = "Проверка микрофона: ${result.status}, сэмплов: ${result.samplesReceived}"
                probeBack?.isEnabled = probeMayReturn()
            }
        }.start()
    }

    /**
     * False while a probe runs or before any result exists. Otherwise true once the recorder was
     * released or never created.
     */
    private fun probeMayReturn(): Boolean {
        if (probeRunning) return false
        val result = probeResult ?: return false
        return result.optBoolean("released") || result.optString("initializationState") == "not-created"
    }

    private fun released(id: Long, session: Long) = send(JSONObject().put("v", 1).put("type", "released")
        .put("epoch", policy.document).put("session", session).put("id", id))

    /**
     * Silently does nothing without message listener support or a reply proxy. Errors from
     * postMessage are swallowed.
     */
    private fun send(json: JSONObject) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        runCatching { reply?.postMessage(json.toString()) }
    }

    /**
     * Only Int and Long values count. 1.0 arrives as a Double and gives null, and so does any
     * negative number.
     */
    private fun number(json: JSONObject, key: String): Long? {
        val value = json.opt(key)
        val result = when (value) {
            is Int -> value.toLong()
            is Long -> value
            else -> return null
        }
        return result.takeIf { it in 0 until 9_007_199_254_740_992L }
    }

    private fun applyWindowFlag() {
        if (policy.held) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Visible means resumed, open, having a view and focused. If changing visibility makes the
     * policy drop its held id, the page is told that id was released. A trusted, visible page also
     * gets "resume".
     */
    internal fun updateVisible() {
        val old = policy.heldId
        val visible = resumed && !closed && view != null && window.decorView.hasWindowFocus()
        policy.visible = visible
        applyWindowFlag()
        if (old != null && policy.heldId == null) released(old, policy.session)
        if (visible && pageTrusted) {
            send(JSONObject().put("v", 1).put("type", "resume")
                .put("epoch", policy.document).put("session", policy.session))
        }
    }

    /**
     * Increases across all pages, so lifecycle events stay ordered even after the page is
     * recreated.
     */
    private var playbackLifecycleSequence = 0L

    private fun playbackLifecycle(event: String) {
        if (!pageTrusted || closed || view == null) return
        send(JSONObject()
            .put("v", 1)
            .put("type", "lifecycle")
            .put("epoch", policy.document)
            .put("event", event)
            .put("sequence", ++playbackLifecycleSequence)
            .put("elapsedRealtimeMs", SystemClock.elapsedRealtime())
            .put("visible", resumed)
            .put("mediaPlaybackRequiresUserGesture", view?.settings?.mediaPlaybackRequiresUserGesture ?: true))
    }

    /**
     * resumed is set before updateVisible and finishPermission, so a permission waiting for resume
     * can now finish. A pending retry restarts its 1500 ms delay.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        guardForeground = false
        view?.onResume()
        updateVisible()
        finishPermission()
        playbackLifecycle("onResume")
        if (pendingPage != null) {
            pageRetryHandler.removeCallbacks(retryPage)
            pageRetryHandler.postDelayed(retryPage, 1_500)
        }
    }

    /**
     * resumed is cleared before updateVisible so the screen flag drops and releases are sent. The
     * lifecycle event is sent before the WebView itself is paused.
     */
    override fun onPause() {
        probeCancelled?.set(true)
        lightGuard?.abort()
        resumed = false
        updateVisible()
        playbackLifecycle("onPause")
        view?.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can arrive before onCreate has built root.
        if (::root.isInitialized) updateVisible()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes are handled in place, so insets must be requested again.
        root.requestApplyInsets()
    }

    @Deprecated("Handled by the Android 13 dispatcher on newer devices")
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * On the probe screen, back cancels a running probe, or reopens the page once the probe may
     * return. Otherwise the trusted page gets a chance to handle back.
     */
    private fun handleBack() {
        if (probeScreen) {
            if (probeRunning) probeCancelled?.set(true)
            else if (probeMayReturn()) {
                probeScreen = false
                openPage(origin ?: return, assignment)
            }
            return
        }
        val current = view ?: run { offerExit(); return }
        if (!trusted(current)) { offerExit(); return }
        // evaluateJavascript returns JSON text, so only the literal "true" means the page handled
        // back. Any other result offers exit.
        evaluateCurrent(current, PlayerSurface.back) { result ->
            if (current === view && result != "true") offerExit()
        }
    }

    private fun offerExit() {
        AlertDialog.Builder(this).setMessage("Закрыть NorriMex?")
            .setPositiveButton("Да") { _, _ -> finish() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Teardown used by every screen change. It cancels retries, probes and permission work, ends
     * the session policy and hands the WebView to the disposer. completion receives whether
     * disposal succeeded.
     */
    private fun closePage(
        rendererDead: Boolean = false,
        showExhaustedFallback: Boolean = false,
        completion: (Boolean) -> Unit = {},
    ) {
        lightGuard?.detach()
        // Captured so that completions from older closes are dropped.
        val closeSequence = ++navigationTicket
        rendererGuard.stop()
        clearConnectionErrorViews()
        preparationEpoch++
        surfaceProbe?.let(pageRetryHandler::removeCallbacks)
        // Pending surface probe is removed so it cannot run against a WebView that is closing.
        surfaceProbe = null
        pendingPage = null
        pageRetryHandler.removeCallbacks(retryPage)
        // Runs while the page is still open and trusted, so the CANCELLED audit can still reach
        // it.
        cancelPermission()
        closed = true
        policy.end()
        applyWindowFlag()
        pageTrusted = false
        reply = null
        // With no view, completion reports success unless an earlier disposal has failed.
        val current = view ?: run { completion(!disposalFailed); return }
        view = null
        // Kept reachable while the disposer tears it down asynchronously.
        retiringView = current
        disposer.dispose(current, rendererDead, showExhaustedFallback) { disposed ->
            if (retiringView === current) retiringView = null
            // A single failed disposal stays recorded for the rest of the activity's life.
            disposalFailed = disposalFailed || !disposed
            recoveryEvent(
                if (disposed) {
                    RecoveryDiagnostics.Event.DISPOSED
                } else {
                    RecoveryDiagnostics.Event.DISPOSE_FAILED
                },
            )
            // Only the latest close runs its completion, and never after the activity is
            // destroyed.
            if (closeSequence == navigationTicket && !isDestroyed) completion(disposed)
        }
    }

    /**
     * Stops the light guard, the probe, pending preparation and both handler loops before the
     * final teardown. Disposals still pending are then finished.
     */
    override fun onDestroy() {
        lightGuard?.close()
        lightGuard = null
        probeCancelled?.set(true)
        preparationEpoch++
        pageRetryHandler.removeCallbacks(retryPage)
        pageRetryHandler.removeCallbacks(guardTick)
        closePage()
        disposer.finishAll()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) backCallback?.let {
            // Unregisters the back callback that onCreate registered on Android 13 and newer.
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it)
        }
        super.onDestroy()
    }

    /**
     * Rounds down: 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The single permission request in progress. cancelled and waitingForOs decide when it may be
     * dropped, and resumeNoted keeps the wait-for-resume audit to one entry.
     */
    private data class PermissionTicket(
        val request: PermissionRequest,
        val owner: WebView,
        val epoch: Long,
        val resources: List<String>,
        var cancelled: Boolean = false,
        var waitingForOs: Boolean = false,
        var resumeNoted: Boolean = false,
    )
}
