/*
 * Exchanges a six-character preparation code for device credentials in two POST steps. redeem
 * checks the inputs, posts them and turns the reply into a PreparationTicket that lasts at most 90
 * seconds. consume must follow before that ticket expires: it sends the permit back and returns
 * DeviceCredentials only if the server echoes the same role, device and purpose with authorized
 * set. Both calls go through post, and every mismatch throws instead of returning null.
 */
package com.norrimex.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class PreparationClient {
  private fun post(
    origin: TrustedOrigin,
    path: String,
    body: JSONObject,
  ): JSONObject {
    // post only connects to this exact origin string; any other value fails require before a
    // connection is opened.
    require(origin.value == "https://play.norrimex.app")
    val url = URL(origin.value + path)
    val connection = url.openConnection() as HttpURLConnection
    try {
      // Redirects are not followed, so a 3xx reply reaches the non-200 check and throws
      // PREPARATION_DENIED.
      connection.instanceFollowRedirects = false
      connection.requestMethod = "POST"
      connection.connectTimeout = 8000
      connection.readTimeout = 8000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Origin", origin.value)
      connection.setRequestProperty("Cache-Control", "no-store")
      val payload = body.toString().toByteArray(Charsets.UTF_8)
      connection.setFixedLengthStreamingMode(payload.size)
      connection.outputStream.use { it.write(payload) }
      // A 404 is reported as SERVER_UPDATE_REQUIRED, separately from every other failure.
      if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
        throw IllegalStateException("SERVER_UPDATE_REQUIRED")
      }
      if (connection.responseCode != HttpURLConnection.HTTP_OK ||
        !(connection.contentType ?: "").startsWith("application/json")
      ) {
        throw IllegalStateException("PREPARATION_DENIED")
      }
      val raw = ByteArrayOutputStream()
      connection.inputStream.use { input ->
        val buffer = ByteArray(512)
        while (true) {
          val count = input.read(buffer)
          if (count < 0) break
          // The body is capped at 4096 bytes: after 3800 bytes, a further 512-byte read gives
          // 4312, which throws before anything is written.
          if (raw.size() + count > 4096) throw IllegalStateException("RESPONSE_INVALID")
          raw.write(buffer, 0, count)
        }
      }
      return JSONObject(raw.toByteArray().toString(Charsets.UTF_8))
    } finally {
      connection.disconnect()
    }
  }

  fun redeem(
    origin: TrustedOrigin,
    code: String,
    device: String,
  ): PreparationTicket {
    // device must be 64 lowercase hex characters, which is the form
    // PreparationProtocol.deviceNonce produces.
    require(PreparationProtocol.validCode(code) && Regex("[a-f0-9]{64}").matches(device))
    val response = post(
      origin,
      "/api/device/preparation/redeem",
      JSONObject()
        .put("code", code.uppercase(Locale.ROOT))
        .put("device", device)
        .put("purpose", PreparationProtocol.PURPOSE),
    )
    // allowedRole returns null for unknown roles and for PLAYER, so neither can end up in a
    // ticket.
    val role = PreparationProtocol.allowedRole(response.optString("role"))
      ?: throw IllegalStateException("RESPONSE_INVALID")
    val permit = response.optString("permit")
    val expiresAt = response.optLong("expiresAt")
    if (!Regex("[a-f0-9]{64}").matches(permit) ||
      response.optString("device") != device ||
      response.optString("purpose") != PreparationProtocol.PURPOSE ||
      expiresAt <= System.currentTimeMillis() ||
      expiresAt > System.currentTimeMillis() + 90_000
    ) {
      throw IllegalStateException("Check failed.")
    }
    return PreparationTicket(role, permit, device, expiresAt)
  }

  fun consume(
    origin: TrustedOrigin,
    ticket: PreparationTicket,
  ): DeviceCredentials {
    // An expired ticket is refused locally, without a network call.
    if (ticket.expiresAt <= System.currentTimeMillis()) {
      throw IllegalStateException("Check failed.")
    }
    val response = post(
      origin,
      "/api/device/preparation/consume",
      JSONObject()
        .put("permit", ticket.permit)
        .put("device", ticket.device)
        .put("role", ticket.role.wire)
        .put("purpose", PreparationProtocol.PURPOSE),
    )
    if (!PreparationProtocol.validApproval(
        role = response.optString("role"),
        expected = ticket,
        device = response.optString("device"),
        purpose = response.optString("purpose"),
        authorized = response.optBoolean("authorized"),
      )
    ) {
      throw IllegalStateException("Check failed.")
    }
    val token = response.optString("token")
    check(PreparationProtocol.validDeviceKey(token))
    return DeviceCredentials(ticket.role, token)
  }
}
