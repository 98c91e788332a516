/*
 * Holds the shared rules of the preparation exchange: the code alphabet and format, device nonce
 * generation, accepted roles, token format and approval matching.
 */
package com.norrimex.app

import java.security.SecureRandom

object PreparationProtocol {
  const val PURPOSE = "assign-service-role"
  const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

  fun validCode(code: String): Boolean =
    code.length == 6 && code.all { it.code < 128 && Character.toUpperCase(it) in CODE_ALPHABET }

  fun deviceNonce(): String {
    val raw = ByteArray(32)
    SecureRandom().nextBytes(raw)
    // Each byte is masked to 0..255 and zero-padded, so -1 becomes ff and 10 becomes 0a, which
    // gives 64 lowercase hex characters.
    return raw.joinToString("") { (it.toInt() and 255).toString(16).padStart(2, '0') }
  }

  fun allowedRole(wire: String): Assignment? =
    Assignment.entries.firstOrNull { it.wire == wire && it != Assignment.PLAYER }

  fun validDeviceKey(token: String): Boolean =
    Regex("pcd1_[a-f0-9]{64}").matches(token)

  fun validApproval(
    role: String,
    expected: PreparationTicket,
    device: String,
    purpose: String,
    authorized: Boolean,
  ): Boolean =
    authorized && role == expected.role.wire &&
      device == expected.device && purpose == PURPOSE
}
