/*
 * Holds at most one armed token plus a trip flag, and refuses tokens already accepted among the
 * last 512.
 */
package com.norrimex.app

class LightGuardPolicy(@Suppress("UNUSED_PARAMETER") now: () -> Long) {
    var token: String? = null
        private set

    var tripped = false
        private set

    private val consumed = linkedSetOf<String>()

    fun arm(value: String): Boolean {
        // Refused while tripped, while another token is armed, when the format is bad, or when the
        // token was used before.
        if (tripped || token != null || !validToken(value) || value in consumed) {
            return false
        }
        consumed += value
        // Keep only the most recent 512 consumed tokens.
        if (consumed.size > 512) consumed -= consumed.first()
        token = value
        return true
    }

    fun off(value: String): Boolean {
        // Releasing the armed token also clears a trip.
        if (token != value) return false
        token = null
        tripped = false
        return true
    }

    /**
     * An empty value asks whether the guard is idle and untripped.
     */
    fun live(value: String): Boolean = if (value.isEmpty()) {
        token == null && !tripped
    } else {
        token == value && !tripped
    }

    fun abort(): Boolean {
        if (token == null || tripped) return false
        tripped = true
        return true
    }

    companion object {
        /**
         * For example, "abc" fails because it is shorter than 8 characters.
         */
        fun validToken(value: String): Boolean = Regex("[A-Za-z0-9_-]{8,80}").matches(value)
    }
}
