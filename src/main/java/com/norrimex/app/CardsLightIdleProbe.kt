/*
 * Runs a page script that reports the cards camera's torch test, light bridge and native light
 * snapshots, and passes the parsed result to a callback. parse accepts only an object with off
 * true and a whole generation from 1 to 2^53 − 1, and gives null for anything else or on any
 * error.
 */
package com.norrimex.app

import android.webkit.WebView
import org.json.JSONObject

/** Verifies that an inactive cards camera has released hardware light state. */
internal object CardsLightIdleProbe {
    data class Evidence(val generation: Long)

    /**
     * Any missing global, mismatched field or thrown error returns null, which evaluateJavascript
     * delivers as the string "null"; JSONObject then throws and parse yields null.
     */
    val script =
        "(()=>{try{\n" +
            "      if(typeof role==='undefined'||role!=='cards'||typeof cardsTorchTest==='undefined'||\n" +
            "         typeof cardsLightBridge==='undefined'||!cardsLightBridge||typeof nativeCardsLight==='undefined')return null;\n" +
            "      const s=cardsTorchTest.snapshot(),b=cardsLightBridge.snapshot(),n=nativeCardsLight?.snapshot();\n" +
            "      if(s.trackLive!==true||s.settings?.facing!=='environment'||s.settings?.torch!==false||\n" +
            "         s.busy!==false||s.requestedTorch!==false||s.error!==null||b.pending!==false||b.active!==false||\n" +
            "         !n||n.active!==false||!Number.isSafeInteger(s.generation)||s.generation<1)return null;\n" +
            "      return {off:true,generation:s.generation};\n" +
            "    }catch{return null}})()"

    fun parse(raw: String?): Evidence? = try {
        if (raw == null) null
        else {
            val value = JSONObject(raw)
            val generation = (value.opt("generation") as? Number)
                ?.takeIf {
                    // Example: 3 passes; 2.5 fails because toLong gives 2; 0 and 2^53 fail the
                    // range, whose upper end is exclusive.
                    value.opt("off") == true &&
                        it.toDouble() == it.toLong().toDouble() &&
                        it.toLong() in 1L..<(1L shl 53)
                }
                ?.toLong()
            generation?.let(::Evidence)
        }
    } catch (_: Throwable) {
        null
    }

    fun read(web: WebView, result: (Evidence?) -> Unit) {
        try {
            // If evaluateJavascript itself throws, the callback is still called once, with null,
            // before read returns.
            web.evaluateJavascript(script) { result(parse(it)) }
        } catch (_: Throwable) {
            result(null)
        }
    }
}
