/*
 * Drives MainActivity end to end under Robolectric through JobHost helpers: launching, letting the
 * page handshake over the NorriMexHost message channel, then sending it JSON jobs stamped with the
 * epoch and session taken from the page. Each test checks what the host posts back, the views on
 * screen and the stored prefs. Covered paths include the loading cover and reveal, wake locks tied
 * to the lifecycle, remembered logins, device preparation with organizer codes, media permissions,
 * back handling, renderer and HTTP error recovery, page guards and the microphone test.
 * PreparationServer and PagePart answer for the server and the page scripts.
 */
package com.norrimex.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceResponse
import com.norrimex.app.JobHost.ORIGIN
import com.norrimex.app.JobHost.click
import com.norrimex.app.JobHost.dialog
import com.norrimex.app.JobHost.epoch
import com.norrimex.app.JobHost.idle
import com.norrimex.app.JobHost.last
import com.norrimex.app.JobHost.launch
import com.norrimex.app.JobHost.message
import com.norrimex.app.JobHost.open
import com.norrimex.app.JobHost.page
import com.norrimex.app.JobHost.pending
import com.norrimex.app.JobHost.prefs
import com.norrimex.app.JobHost.received
import com.norrimex.app.JobHost.screen
import com.norrimex.app.JobHost.view
import com.norrimex.app.JobHost.web
import com.norrimex.stubs.PagePart
import com.norrimex.stubs.PreparationServer
import java.io.File
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    /**
     * The smallest valid hello: protocol version 1 and no other keys.
     */
    private val hello = """{"v":1,"type":"hello"}"""

    @Test
    fun startOpensTheSavedOriginBehindTheLoadingCover() {
        val activity = launch().get()
        idle()
        val background = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
        assertEquals(Color.rgb(16, 26, 24), background.data)
        assertNull(activity.actionBar)
        assertEquals(ORIGIN, prefs.getString("origin", null))
        val web = web(activity)!!
        assertEquals(View.INVISIBLE, web.visibility)
        assertTrue(screen(activity).containsAll(listOf("♠ NorriMex", "Подключаемся…")))
        assertEquals("about:blank", shadowOf(web).lastLoadDataWithBaseURL.baseUrl)
        PagePart.answer(web, PagePart::firstScreen)
        assertEquals("$ORIGIN/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun unparsableSavedOriginGivesTheUnavailableScreen() {
        // An origin that carries a path is not accepted, so no WebView is made and the service
        // menu leads to device preparation.
        prefs.edit().putString("origin", "https://play.norrimex.app/lobby").commit()
        val activity = launch().get()
        assertNull(web(activity))
        click(activity, "Служебное меню")
        assertTrue(screen(activity).contains("Подготовка устройства"))
    }

    @Test
    fun handshakeAnswersHelloOnlyFromTheTrustedMainFrame() {
        // After a hello the host posts ready and then media-permissions, with the role and the
        // build's version name and code. Each rejected message below changes one thing: a foreign
        // origin, a call that is not from the main frame, an unknown key, protocol version 2 and
        // an 8_200-character action. None of them adds a reply, while the valid hello adds both
        // replies again, from 2 to 4.
        val web = open(launch().get())
        val ready = received(web).first()
        assertEquals(listOf("ready", "media-permissions"), received(web).map { it.getString("type") })
        assertEquals("player", ready.getString("role"))
        assertEquals("1.0.4", ready.getJSONObject("build").getString("versionName"))
        assertEquals(45, ready.getJSONObject("build").getInt("versionCode"))
        SupportLibReflectionUtil.post(web, "NorriMexHost", hello, "https://other.example", true)
        SupportLibReflectionUtil.post(web, "NorriMexHost", hello, ORIGIN, false)
        page(web, """{"v":1,"type":"hello","extra":true}""")
        page(web, """{"v":2,"type":"hello"}""")
        page(web, """{"v":1,"type":"hello","action":"${"x".repeat(8_200)}"}""")
        assertEquals(2, received(web).size)
        page(web, hello)
        assertEquals(4, received(web).size)
    }

    @Test
    fun surfaceRevealRepeatsTheProbeUntilThePageIsReady() {
        val activity = launch().get()
        idle()
        val web = web(activity)!!
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        PagePart.answer(web, PagePart::firstScreen)
        idle()
        page(web, hello)
        // The page scripts waiting for an answer include the surface install script and the
        // readiness probe for the player role.
        val scripts = pending(web)
        assertTrue(scripts.any { it.source == PlayerSurface.install() })
        // Answering the probe with "false" keeps the cover up through the next 100 ms. The WebView
        // is only shown once the page answers the probe as ready.
        scripts.filter { it.source == PlayerSurface.ready(Assignment.PLAYER) }.forEach { it.callback.onReceiveValue("false") }
        idle(100)
        assertTrue(screen(activity).contains("Подключаемся…"))
        assertEquals(View.INVISIBLE, web.visibility)
        PagePart.answer(web, PagePart::firstScreen)
        idle()
        assertFalse(screen(activity).contains("Подключаемся…"))
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun sessionHoldsTheScreenAwakeAndFollowsTheLifecycle() {
        val controller = launch()
        val activity = controller.get()
        val web = open(activity)
        val epoch = epoch(web)
        // Reads FLAG_KEEP_SCREEN_ON from the window, which the wake job sets.
        fun keptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        // An active, wanted session lets the page take wake lock id 7. A second id is refused
        // while 7 is held, and releasing 7 clears the flag.
        page(web, """{"v":1,"type":"session","epoch":$epoch,"session":1,"active":true,"wanted":true}""")
        page(web, """{"v":1,"type":"wake","epoch":$epoch,"session":1,"id":7}""")
        assertTrue(last(web, "wake-result").getBoolean("held"))
        assertTrue(keptOn())
        page(web, """{"v":1,"type":"wake","epoch":$epoch,"session":1,"id":8}""")
        assertFalse(last(web, "wake-result").getBoolean("held"))
        page(web, """{"v":1,"type":"release","epoch":$epoch,"session":1,"id":7}""")
        assertEquals(7, last(web, "released").getLong("id"))
        assertFalse(keptOn())
        page(web, """{"v":1,"type":"wake","epoch":$epoch,"session":1,"id":9}""")
        // Pausing reports onPause and releases the held wake (id 9) without the page asking.
        // Resuming posts exactly resume and then lifecycle.
        controller.pause()
        assertEquals("onPause", last(web, "lifecycle").getString("event"))
        assertEquals(9, last(web, "released").getLong("id"))
        assertFalse(keptOn())
        val before = received(web).size
        controller.resume()
        assertEquals(listOf("resume", "lifecycle"), received(web).drop(before).map { it.getString("type") })
        assertEquals("onResume", last(web, "lifecycle").getString("event"))
    }

    @Test
    fun rememberedLoginComesBackOnlyWhenBound() {
        val web = open(launch().get())
        val epoch = epoch(web)
        val secret = "s3cret-".repeat(5)
        // Sends one login job and returns the latest login-result, whose id must echo the request.
        fun login(id: Int, type: String, extra: String = "", session: Int = 1): JSONObject {
            page(web, """{"v":1,"type":"$type","epoch":$epoch,"session":$session,"id":$id$extra}""")
            return last(web, "login-result").also { assertEquals(id, it.getInt("id")) }
        }
        page(web, """{"v":1,"type":"session","epoch":$epoch,"session":1,"active":true,"wanted":false}""")
        // A 23-character secret is refused with storage-error. A valid secret saves, with its
        // preferences passed through the same whitelist, so "other" is dropped.
        assertEquals("storage-error", login(1, "login-save", ""","secret":"${"x".repeat(23)}","remember":true""").getString("status"))
        assertEquals("ok", login(2, "login-save", ""","secret":"$secret","remember":true,"preferences":{"mirror":true,"other":1}""").getString("status"))
        // While the session is active, loading answers paused. A new, inactive session (2) is
        // needed for the secret to come back.
        assertEquals("paused", login(3, "login-load").getString("status"))
        page(web, """{"v":1,"type":"session","epoch":$epoch,"session":2,"active":false,"wanted":false}""")
        val loaded = login(4, "login-load", session = 2).getJSONObject("login")
        assertEquals(secret, loaded.getString("secret"))
        assertEquals("""{"mirror":true}""", loaded.getJSONObject("preferences").toString())
        val stored = RuntimeEnvironment.getApplication().getSharedPreferences("remembered_login_encrypted", Context.MODE_PRIVATE)
        // The SharedPreferences blob must not hold the secret in plain text.
        assertFalse(stored.getString("blob", "")!!.contains("s3cret"))
        assertEquals("ok", login(5, "login-forget", session = 2).getString("status"))
        assertFalse(login(6, "login-load", session = 2).getJSONObject("login").has("secret"))
    }

    @Test
    fun preparationRedeemsAnOrganizerCodeAndReopensInItsRole() {
        val server = PreparationServer.start()
        val activity = launch().get()
        idle()
        view(activity, "♠ NorriMex").performLongClick()
        idle()
        val input = JobHost.input(activity)
        input.setText("ABC23")
        click(activity, "Подтвердить код")
        assertTrue(screen(activity).contains("Введите все 6 символов кода оборудования."))
        input.setText(server.issue("cards"))
        click(activity, "Подтвердить код")
        JobHost.await { prefs.getString("assignment", null) == "cards" }
        val web = open(activity)
        assertEquals("cards", last(web, "ready").getString("role"))
        val login = EncryptedLoginStore(activity).load(TrustedOrigin.parse(ORIGIN), Assignment.CARDS)
        assertTrue(login.getString("secret").startsWith("pcd1_"))
        // The reopened cards page pairs with the light guard.
        JobHost.activate(activity, web)
        // The light guard answers a protocol version 2 hello with ok and exactly one reply.
        assertTrue(JobHost.ask(web, """{"v":2,"id":1,"type":"hello"}""").getBoolean("ok"))
        assertEquals(1, JobHost.guardReplies(web).size)
    }

    @Test
    fun preparationRejectsAnUnknownCodeAndOffersCancelOrPlayer() {
        PreparationServer.start()
        val activity = launch("table").get()
        val web = open(activity)
        page(web, """{"v":1,"type":"settings","epoch":${epoch(web)},"session":0,"action":"forget"}""")
        JobHost.input(activity).setText("ABC234")
        click(activity, "Подтвердить код")
        JobHost.await { screen(activity).any { it.startsWith("Код отклонён") } }
        click(activity, "Отмена")
        val reopened = open(activity)
        assertEquals("table", last(reopened, "ready").getString("role"))
        // The role action offers "Использовать как PLAYER"; choosing it saves player and reopens
        // in that role.
        page(reopened, """{"v":1,"type":"settings","epoch":${epoch(reopened)},"session":0,"action":"role"}""")
        click(activity, "Использовать как PLAYER")
        assertEquals("player", prefs.getString("assignment", null))
        assertEquals("player", last(open(activity), "ready").getString("role"))
    }

    @Test
    fun settingsForgetFromAPlayerPageConfirmsAChangeOfPlayer() {
        val activity = launch().get()
        val web = open(activity)
        val epoch = epoch(web)
        page(web, """{"v":1,"type":"session","epoch":$epoch,"session":1,"active":true,"wanted":false}""")
        // Forget is ignored with no dialog while the session is active. In an inactive session it
        // asks "Сменить игрока?" (change player?), and confirming rebuilds the WebView as player.
        page(web, """{"v":1,"type":"settings","epoch":$epoch,"session":1,"action":"forget"}""")
        assertNull(JobHost.dialogOrNull())
        page(web, """{"v":1,"type":"session","epoch":$epoch,"session":2,"active":false,"wanted":false}""")
        page(web, """{"v":1,"type":"settings","epoch":$epoch,"session":2,"action":"forget"}""")
        assertEquals("Сменить игрока?", shadowOf(dialog()).title.toString())
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotSame(web, web(activity))
        assertEquals("player", prefs.getString("assignment", null))
    }

    @Test
    fun pagePermissionAsksTheOsThenGrantsWhatTheRoleAllows() {
        val activity = launch().get()
        val web = open(activity)
        val chrome = shadowOf(web).webChromeClient
        // Requests from another origin are denied without asking Android.
        val foreign = JobHost.Permission("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(foreign)
        idle()
        assertTrue(foreign.denied)
        // Video, audio and MIDI from the trusted origin lead to one runtime request, code 17, for
        // CAMERA and RECORD_AUDIO only. Once both are granted, the page gets video and audio but
        // not MIDI.
        val request = JobHost.Permission(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE, "android.webkit.resource.MIDI_SYSEX")
        chrome.onPermissionRequest(request)
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(17, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(17, asked.requestedPermissions, intArrayOf(0, 0))
        idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)
        // The grant is the newest audit entry posted to the page, and it is also written to
        // webview-permissions.json in filesDir.
        val audit = last(web, "media-permissions").getJSONArray("entries")
        assertEquals("granted", audit.getJSONObject(audit.length() - 1).getString("event"))
        assertTrue(File(activity.filesDir, "webview-permissions.json").readText().contains("\"granted\""))
    }

    @Test
    fun backAsksThePageBeforeOfferingExit() {
        val activity = launch().get()
        val web = open(activity)
        // Presses back and then gives the page's back script the answer.
        fun back(answer: String) {
            activity.onBackPressed()
            PagePart.answer(web) { if (it == PlayerSurface.back) answer else null }
            idle()
        }
        // The JSON value true means the page handled back, so no dialog appears. The string "true"
        // does not count, so the exit dialog "Закрыть NorriMex?" appears.
        back("true")
        assertNull(JobHost.dialogOrNull())
        back("\"true\"")
        assertEquals("Закрыть NorriMex?", message(dialog()))
    }

    @Test
    fun rendererLossRetriesTwiceWithBackOffThenWaitsForTheUser() {
        val activity = launch().get()
        var web = open(activity)
        // A crash detail for a renderer that died, used to trigger renderer-gone handling.
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The first two losses are handled with a "Повторяем попытку…" (retrying) notice. Each one
        // rebuilds the WebView after retry × 1_500 ms, that is 1_500 then 3_000 ms.
        for (retry in 1..2) {
            assertTrue(shadowOf(web).webViewClient.onRenderProcessGone(web, crash))
            idle()
            assertTrue(screen(activity).any { it.endsWith("Повторяем попытку…") })
            idle(retry * 1_500L)
            assertNotSame(web, web(activity))
            web = open(activity)
        }
        // A third loss builds no WebView, even after 10 s, and asks the user to press Повторить
        // (retry). The diagnostics opened by a long click on the title name GONE_CRASH, and
        // Повторить builds a new WebView.
        shadowOf(web).webViewClient.onRenderProcessGone(web, crash)
        idle(10_000)
        assertNull(web(activity))
        assertTrue(screen(activity).any { it.contains("Нажмите «Повторить»") })
        view(activity, "NorriMex").performLongClick()
        assertTrue(message(dialog()).contains("GONE_CRASH"))
        click(activity, "Повторить")
        assertTrue(web(activity) != null)
    }

    @Test
    fun mainFrameHttpErrorIsRecordedRedactedAndRetriedUnderThePolicy() {
        val activity = launch().get()
        val web = open(activity)
        val response = WebResourceResponse("text/html", "utf-8", 503, "Unavailable", mapOf("CF-Ray" to "not-a-ray"), null)
        // An HTTP error on a request that is not the main frame leaves the same WebView in place.
        shadowOf(web).webViewClient.onReceivedHttpError(web, JobHost.Request("$ORIGIN/", main = false), response)
        idle()
        assertTrue(web(activity) === web)
        // A 503 on the main frame shows the load-failure screen with a retry notice.
        shadowOf(web).webViewClient.onReceivedHttpError(web, JobHost.Request("$ORIGIN/private?token=1"), response)
        idle()
        assertTrue(screen(activity).any { it.startsWith("Не удалось загрузить игру.") && it.endsWith("Повторяем попытку…") })
        view(activity, "NorriMex").performLongClick()
        // The confirm button copies diagnostics to the clipboard. They keep the status code,
        // replace the path and query with [redacted], redact the CF-Ray header and never include
        // the token.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val copied = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.contains("statusCode: 503"))
        assertTrue(copied.contains("URL: $ORIGIN/[redacted]"))
        assertTrue(copied.contains("CF-Ray: [redacted]"))
        assertFalse(copied.contains("token"))
        // By 5_400 ms the scheduled retry has replaced the WebView.
        idle(5_400)
        assertNotSame(web, web(activity))
    }

    @Test
    fun pageGuardsConfirmOnlyForTheTrustedPageAndRefuseTheRest() {
        val activity = launch().get()
        val web = open(activity)
        val chrome = shadowOf(web).webChromeClient
        fun result() = JsResult { }
        // A confirm from another origin is consumed with no dialog.
        assertTrue(chrome.onJsConfirm(web, "https://other.example/", "?", result()))
        assertNull(JobHost.dialogOrNull())
        // From the trusted page, the confirm dialog shows at most 250 characters of a
        // 300-character message.
        chrome.onJsConfirm(web, "$ORIGIN/", "x".repeat(300), result())
        assertEquals(250, message(dialog()).length)
        var geolocation: Boolean? = null
        // Geolocation is answered with allow = false, and no new windows are opened.
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, GeolocationPermissions.Callback { _, allow, _ -> geolocation = allow })
        assertEquals(false, geolocation)
        assertFalse(chrome.onCreateWindow(web, false, true, android.os.Message.obtain()))
        // Navigation to another origin is taken from the WebView, while paths on ORIGIN load in
        // place.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, JobHost.Request("https://other.example/")))
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, JobHost.Request("$ORIGIN/table")))
    }

    @Test
    fun microphoneTestRunsTheProbeAndReportsAfterTheNextHello() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every shadow AudioRecord read fills the buffer with 8_192, so the probe sees a steady
        // non-zero signal.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                audioData.fill(8_192, offset, offset + size)
                return size
            }
        })
        val activity = launch().get()
        val web = open(activity)
        val epoch = epoch(web)
        // A microphone-test job without an id opens nothing.
        page(web, """{"v":1,"type":"microphone-test","epoch":$epoch,"session":0}""")
        assertFalse(screen(activity).contains("Вернуться"))
        // With an id, the test screen opens and its "Вернуться" (return) button stays disabled
        // until the probe finishes. Returning reopens the page, and the page then receives the
        // completed result.
        page(web, """{"v":1,"type":"microphone-test","epoch":$epoch,"session":0,"id":1}""")
        assertFalse(view(activity, "Вернуться").isEnabled)
        JobHost.await { idle(100); view(activity, "Вернуться").isEnabled }
        click(activity, "Вернуться")
        val result = last(open(activity), "microphone-result").getJSONObject("result")
        assertEquals("completed", result.getString("status"))
        assertTrue(result.getLong("samplesReceived") > 0)
    }
}
