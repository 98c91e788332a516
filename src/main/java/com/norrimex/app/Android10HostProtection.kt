package com.norrimex.app

/**
 * Both calls go to one shared confinement that builds its group calls lazily through the lambda.
 */
internal object Android10HostProtection : LegacyHostProtection {
    private val confinement = LegacyHostConfinement { Android10GroupCalls() }

    override fun prepare(group: Int) = confinement.prepare(group)

    override fun readyFor(group: Int) = confinement.readyFor(group)
}
