/*
 * Gives the Robolectric job tests one set of steps on MainActivity. They launch it with an
 * optional role saved first, open the page at the fixed origin, post page and guard messages, and
 * read back what the page and the guard listener received. The main looper only advances when
 * idled, so every post is followed by idle. Work the app finishes on background threads is seen
 * only through await, which polls the looper until a condition holds. The view helpers search only
 * visible views, and Request and Permission let tests hand WebView callbacks inputs of their own.
 */
package com.norrimex.app

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.norrimex.stubs.AndroidKeyStoreStandIn
import com.norrimex.stubs.PagePart
import java.time.Duration
import org.chromium.support_lib_glue.ShadowProviderWebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The Robolectric host as the job tests use it: launch, play the page, read what came back. */
object JobHost {
    const val ORIGIN = "https://play.norrimex.app"
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE)

    fun launch(role: String? = null): ActivityController<MainActivity> {
        AndroidKeyStoreStandIn.register()
        // commit writes the role before the activity is built, so setup already sees it.
        role?.let { prefs.edit().putString("assignment", it).commit() }
        return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    }

    /**
     * 0 runs only tasks already due; any other value advances the looper clock by that many
     * milliseconds and runs what falls due.
     */
    fun idle(ms: Long = 0) = if (ms == 0L) shadowOf(getMainLooper()).idle() else shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun open(activity: MainActivity): WebView = PagePart.open(activity, ORIGIN)

    fun web(activity: MainActivity): WebView? = PagePart.webView(activity)

    fun page(web: WebView, json: String) {
        PagePart.post(web, json, ORIGIN)
        idle()
    }

    fun received(web: WebView) = PagePart.received(web).map(::JSONObject)

    /**
     * last throws when no message of that type arrived, which fails the test; activate copies the
     * ready epoch into its session message.
     */
    fun last(web: WebView, type: String) = received(web).last { it.getString("type") == type }

    fun epoch(web: WebView) = last(web, "ready").getLong("epoch")

    fun guardReplies(web: WebView) =
        SupportLibReflectionUtil.listener(web, "NorriMexLightGuard").replies.map(::JSONObject)

    /** Posts to the app's NorriMexLightGuard and lets its rpc thread answer. */
    fun guard(web: WebView, message: String, origin: String = ORIGIN, main: Boolean = true) {
        SupportLibReflectionUtil.post(web, "NorriMexLightGuard", message, origin, main)
        // A fixed pause, not a condition: a message that gets no reply still costs about 100 ms,
        // which tests that expect silence rely on.
        Thread.sleep(100)
        idle()
    }

    fun ask(web: WebView, message: String): JSONObject {
        // Counting replies first lets await wait for a new one. The newest reply is returned, so
        // any other reply arriving meanwhile would be taken instead.
        val before = guardReplies(web).size
        guard(web, message)
        await { guardReplies(web).size > before }
        return guardReplies(web).last()
    }

    /** The cards page's session turns active, and the light guard's registration lands. */
    fun activate(activity: MainActivity, web: WebView) {
        page(web, """{"v":1,"type":"session","epoch":${epoch(web)},"session":1,"active":true,"wanted":false}""")
        // Returns only once the admission has published an epoch.
        await { activity.lightGuard?.admission?.epoch() != null }
    }

    fun pending(web: WebView) = (shadowOf(web) as ShadowProviderWebView).takePending()

    fun screen(activity: MainActivity): List<String> = PagePart.screen(activity)

    fun view(activity: MainActivity, text: String): TextView =
        find(activity.window.decorView) { it is TextView && it.text.toString() == text } as TextView?
            ?: throw AssertionError("No view shows $text in ${screen(activity)}")

    /**
     * A hidden view cuts off its whole subtree, and the search is depth first, so the first
     * visible match in child order wins.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        view.visibility != View.VISIBLE -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * The cast throws if no visible EditText exists.
     */
    fun input(activity: MainActivity): EditText = find(activity.window.decorView) { it is EditText } as EditText

    fun click(activity: MainActivity, text: String) {
        view(activity, text).performClick()
        idle()
    }

    /**
     * The non-null return type makes a missing dialog throw here, while dialogOrNull lets a test
     * assert that none was shown.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun dialogOrNull(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /** Waits for work that the app runs on a background thread to land on the main thread. */
    fun await(condition: () -> Boolean) {
        // 400 rounds of 25 ms allow roughly ten seconds before failing, and the looper is idled
        // before each check so main-thread posts are seen.
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("Timed out")
    }

    /**
     * Always a GET with no headers, no redirect and no gesture; only the address and the
     * main-frame flag vary.
     */
    class Request(private val address: String, private val main: Boolean = true) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(address)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Records the app's answer rather than granting anything, so tests read granted or denied
     * afterwards.
     */
    class Permission(private val from: String, private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }
}
