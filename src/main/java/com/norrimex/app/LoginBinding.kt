/*
 * Permits restoring a saved login only when it is remembered, origin and role match, the role is a
 * known Assignment, and the secret holds 24 to 1024 characters.
 */
package com.norrimex.app

object LoginBinding {
    fun mayRestore(
        savedOrigin: String,
        currentOrigin: String,
        savedRole: String,
        currentRole: String,
        remember: Boolean,
        secret: String,
    ): Boolean = remember &&
        savedOrigin == currentOrigin &&
        savedRole == currentRole &&
        Assignment.entries.any { it.wire == savedRole } &&
        secret.length in 24..1024
}
