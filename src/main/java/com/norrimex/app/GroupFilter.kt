/*
 * Builds the seccomp filter for one ABI, both as a list of instructions and as packed bytes laid
 * out as consecutive 8-byte entries.
 */
package com.norrimex.app

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Seccomp BPF program: fails foreign-arch and x32 calls as well as setpgid and setsid with EPERM, allows the rest.
object GroupFilter {
    const val DENY = 0x0005_0001
    const val ALLOW = 0x7fff_0000

    /**
     * The checks run in this order: wrong arch, x32 bit, setpgid, setsid. On a mismatch each check
     * jumps past its deny, and the final entry allows everything else.
     */
    fun instructions(abi: GroupAbi): List<GroupFilterInstruction> = listOf(
        GroupFilterInstruction(0x20, 0, 0, 4),
        GroupFilterInstruction(0x15, 1, 0, abi.audit),
        GroupFilterInstruction(0x06, 0, 0, DENY),
        GroupFilterInstruction(0x20, 0, 0, 0),
        GroupFilterInstruction(0x45, 0, 1, 0x4000_0000),
        GroupFilterInstruction(0x06, 0, 0, DENY),
        GroupFilterInstruction(0x15, 0, 1, abi.setpgid),
        GroupFilterInstruction(0x06, 0, 0, DENY),
        GroupFilterInstruction(0x15, 0, 1, abi.setsid),
        GroupFilterInstruction(0x06, 0, 0, DENY),
        GroupFilterInstruction(0x06, 0, 0, ALLOW),
    )

    fun bytes(abi: GroupAbi): ByteArray {
        // Eleven instructions take 88 bytes. Each is packed as a 16-bit code, two 8-bit jump
        // offsets and a 32-bit value, in native byte order.
        val out = ByteBuffer.allocate(instructions(abi).size * 8)
            .order(ByteOrder.nativeOrder())
        instructions(abi).forEach { item ->
            out.putShort(item.code.toShort())
            out.put(item.yes.toByte())
            out.put(item.no.toByte())
            out.putInt(item.value)
        }
        return out.array()
    }
}
