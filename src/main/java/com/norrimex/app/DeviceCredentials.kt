/*
 * Pairs a role with a token, and toString hides the token.
 */
package com.norrimex.app

data class DeviceCredentials(
    val role: Assignment,
    val token: String
) {
    override fun toString() = "DeviceCredentials(role=$role, credentials=REDACTED)"
}
