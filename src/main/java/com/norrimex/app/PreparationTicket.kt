/*
 * Holds a redeemed permit until consume runs; toString prints only the role.
 */
package com.norrimex.app

data class PreparationTicket(
  val role: Assignment,
  val permit: String,
  val device: String,
  val expiresAt: Long,
) {
  override fun toString() = "PreparationTicket(role=$role, credentials=REDACTED)"
}
