/*
 * Runs the light guard end to end under Robolectric. A cards-role activity opens the page, the
 * session turns active, and guard messages then travel through the page's message listener to the
 * guard and come back as replies. The tests cover a full hello, arm, begin-on, end-on, off cycle,
 * attaching the same page again, a trip caused by abort without off, the rules under which the
 * bridge drops a message unanswered, and the service's admission checks called straight through
 * its binder with Robolectric's calling uid and pid.
 */
package com.norrimex.app

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.webkit.WebView
import com.norrimex.app.JobHost.ORIGIN
import com.norrimex.app.JobHost.activate
import com.norrimex.app.JobHost.ask
import com.norrimex.app.JobHost.await
import com.norrimex.app.JobHost.guard
import com.norrimex.app.JobHost.guardReplies
import com.norrimex.app.JobHost.idle
import com.norrimex.app.JobHost.launch
import com.norrimex.app.JobHost.open
import com.norrimex.stubs.GuardProcess
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LightGuardJobsTest {
    private fun cardsPage(activity: MainActivity = launch("cards").get()): WebView =
        open(activity).also { activate(activity, it) }

    @Test
    fun cardsPagePairsWithTheGuardAndRunsOneLightCycle() {
        val web = cardsPage()
        // The listener accepts messages only from the trusted origin.
        assertEquals(listOf(ORIGIN), SupportLibReflectionUtil.listener(web, "NorriMexLightGuard").rules.toList())
        // A version given as the string "2" gets no reply at all.
        guard(web, """{"v":"2","id":1,"type":"hello"}""")
        assertTrue(guardReplies(web).isEmpty())
        val hello = ask(web, """{"v":2,"id":2,"type":"hello"}""")
        assertEquals("result", hello.getString("type"))
        assertEquals(2, hello.getLong("id"))
        assertTrue(hello.getBoolean("ok"))
        assertEquals("ready", hello.getJSONObject("diagnostics").getString("reason"))
        val epoch = hello.getString("bindingEpoch")
        // An arm that names an outdated binding epoch is refused.
        assertFalse(ask(web, """{"v":2,"id":3,"type":"arm","token":"token-0001","bindingEpoch":"$epoch-old"}""").getBoolean("ok"))
        var id = 4
        // Each step of the cycle is asked in order under the current epoch and must succeed.
        for (type in listOf("arm", "begin-on", "end-on", "off")) {
            val result = ask(web, """{"v":2,"id":${id++},"type":"$type","token":"token-0001","bindingEpoch":"$epoch"}""")
            assertTrue(type, result.getBoolean("ok"))
        }
        assertTrue(ShadowLog.getLogsForTag("NorriMexBinderGuard").any { it.msg == "reason=binder-session-ready" })
    }

    @Test
    fun theSamePageAttachedAgainIsAnsweredAnew() {
        val activity = launch("cards").get()
        val web = cardsPage(activity)
        ask(web, """{"v":2,"id":5,"type":"hello"}""")
        activity.lightGuard!!.attach(web, TrustedOrigin.parse(ORIGIN))
        // The guard binds again, so whether this hello is ok depends on its restart; the ids begin anew.
        assertEquals(1, ask(web, """{"v":2,"id":1,"type":"hello"}""").getLong("id"))
    }

    @Test
    fun abortWithoutOffTripsTheGuardWhichStopsThePageProcess() {
        val web = cardsPage()
        // The page that recovers from the trip is detached, and its listener goes with it.
        val listener = SupportLibReflectionUtil.listener(web, "NorriMexLightGuard")
        val epoch = ask(web, """{"v":2,"id":1,"type":"hello"}""").getString("bindingEpoch")
        assertTrue(ask(web, """{"v":2,"id":2,"type":"arm","token":"token-0002","bindingEpoch":"$epoch"}""").getBoolean("ok"))
        guard(web, """{"v":2,"id":3,"type":"abort","token":"token-0002"}""")
        // Advancing the main looper one second lets the off-confirmation deadline pass.
        await { ShadowLog.getLogsForTag("NorriMexBinderGuard").any { it.msg == "reason=off-confirmation-pending" } }
        idle(1_000)
        await { ShadowLog.getLogsForTag("NorriMexBinderGuard").any { it.msg == "reason=native-off-confirmation-timeout" } }
        assertTrue(ShadowLog.getLogsForTag("NorriMexBinderGuard").any { it.msg.startsWith("reason=pinned-host-stopped") })
        await { !GuardProcess.pageAlive() }
        // The final revoked reply carries no token.
        await { listener.replies.map(::JSONObject).any { it.getString("type") == "revoked" && !it.has("token") } }
    }

    @Test
    fun guardMessagesFollowTheBridgeRules() {
        val web = cardsPage()
        guard(web, """{"v":2,"id":5,"type":"hello"}""")
        await { guardReplies(web).size == 1 }
        // A repeated id, a fractional id, an unknown field, another origin, a subframe and a
        // 600-character token each go unanswered, so the count stays at 1.
        guard(web, """{"v":2,"id":5,"type":"hello"}""")
        guard(web, """{"v":2,"id":6.5,"type":"hello"}""")
        guard(web, """{"v":2,"id":7,"type":"hello","extra":1}""")
        guard(web, """{"v":2,"id":8,"type":"hello"}""", origin = "https://other.example")
        guard(web, """{"v":2,"id":9,"type":"hello"}""", main = false)
        guard(web, """{"v":2,"id":10,"type":"hello","token":"${"a".repeat(600)}"}""")
        assertEquals(1, guardReplies(web).size)
        guard(web, """{"v":2,"id":11,"type":"arm","token":"token-0001","bindingEpoch":"x"}""")
        await { guardReplies(web).size == 2 }
        // A refusal carries no diagnostics, unlike the hello reply.
        assertFalse(guardReplies(web).last().getBoolean("ok"))
        assertFalse(guardReplies(web).last().has("diagnostics"))
    }

    @Test
    fun guardServiceAdmitsOnlyAnotherProcessOfTheAppWithARemoteEndpoint() {
        val service = Robolectric.setupService(LightGuardService::class.java)
        val guard = ILightGuard.Stub.asInterface(service.onBind(Intent()))
        val callback = object : ILightGuardCallback.Stub() {
            override fun attest(binder: IBinder, generation: String, challenge: String) = false
            override fun challenge(binder: IBinder, generation: String, token: String, challenge: String) = Unit
            override fun trip(binder: IBinder, generation: String) = Unit
        }
        // A plain local Binder fails the endpoint proof, and the callback's binder without a
        // calling transaction is refused next.
        assertEquals("endpoint-proof-failed", guard.registerHostStatus(Binder(), callback, "generation-1"))
        assertEquals("caller-transaction-missing", guard.registerHostStatus(callback.asBinder(), callback, "generation-2"))
        ShadowBinder.setCallingUid(Process.myUid())
        ShadowBinder.setCallingPid(Process.myPid())
        // The test's own pid is refused as the caller. A different pid then passes, but the
        // callback is a local stub, so its endpoint is not remote.
        assertEquals("caller-pid", guard.registerHostStatus(callback.asBinder(), callback, "generation-3"))
        ShadowBinder.setCallingPid(Process.myPid() + 1)
        assertEquals("endpoint-not-remote", guard.registerHostStatus(callback.asBinder(), callback, "generation-4"))
        assertFalse(guard.registerHost(callback.asBinder(), callback, "generation-5"))
        // No registration succeeded, so health finds no binding.
        assertEquals("binding-missing", guard.healthStatus(callback.asBinder(), "generation-4", ""))
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        assertEquals("caller-uid", guard.registerHostStatus(callback.asBinder(), callback, "generation-6"))
        // Here legacyGroupTarget reports 0 and renew is refused.
        assertEquals(0, guard.legacyGroupTarget())
        assertFalse(guard.renew(callback.asBinder(), "generation-4", "token-0001", "challenge"))
    }
}
