/*
 * Maps guard outcomes to wire strings and back, and judges worker liveness from two timestamps.
 */
package com.norrimex.app

/**
 * parse matches exactly against wire, so each wire string must stay distinct.
 */
enum class LightGuardReason(val wire: String) {
    READY("ready"),
    BINDING_MISSING("binding-missing"),
    BIND_FAILED("bind-failed"),
    CALLER_TRANSACTION("caller-transaction-missing"),
    ENDPOINT_LOCAL("endpoint-not-remote"),
    ENDPOINT_PROOF("endpoint-proof-failed"),
    PIN_UNAVAILABLE("process-pin-unavailable"),
    BINDER_DEAD("binder-dead"),
    REGISTRATION_REFUSED("registration-refused"),
    CALLER_UID("caller-uid"),
    CALLER_PID("caller-pid"),
    GENERATION("generation-mismatch"),
    HOST_START_UNAVAILABLE("host-start-unavailable"),
    HOST_START_CHANGED("host-start-changed"),
    HOST_CMDLINE_UNAVAILABLE("host-cmdline-unavailable"),
    HOST_PACKAGE("host-package-mismatch"),
    HOST_UID_UNAVAILABLE("host-uid-unavailable"),
    HOST_UID("host-uid-mismatch"),
    HOST_BINDER_DEAD("host-binder-dead"),
    HOST_DEATH_LINK("host-death-link-failed"),
    WORKER_STARTING("worker-not-started"),
    WORKER_STALE("worker-stale"),
    LEASE_ACTIVE("lease-active"),
    LEASE_NOT_LIVE("lease-not-live"),
    HEALTH_REFUSED("health-refused"),
    RPC_ERROR("rpc-error"),
    RPC_BUSY("rpc-busy"),
    RECOVERY_TIMEOUT("recovery-timeout"),
    RECOVERY_BUSY("recovery-busy"),
    RECOVERY_PAUSE("recovery-pause"),
    RECOVERY_EXHAUSTED("recovery-budget-exhausted"),
    OFF_UNCONFIRMED("off-unconfirmed"),
    AUTHORITY_CHANGED("authority-changed"),
    LIFECYCLE("lifecycle-not-eligible"),
    FAILED("native-failed");

    companion object {
        /**
         * Null or any unknown string becomes RPC_ERROR instead of throwing.
         */
        fun parse(value: String?): LightGuardReason = entries.firstOrNull { it.wire == value } ?: RPC_ERROR

        /**
         * Long.MIN_VALUE marks a worker that has never reported. Otherwise the result is READY
         * only when now is not before last and at most 700 after it: with last 1000, now 1700
         * gives READY, while now 1701 or now 999 gives WORKER_STALE.
         */
        fun worker(now: Long, last: Long): LightGuardReason {
            if (last == Long.MIN_VALUE) return WORKER_STARTING
            return if (now >= last && now - last <= 700L) READY else WORKER_STALE
        }
    }
}
