/*
 * Checks the architecture-name parsing of GroupAbi. It runs GroupFilter's program through a small
 * interpreter, so the asserts prove what the program returns for each case rather than how it is
 * laid out; only the last asserts read the raw bytes.
 */
package com.norrimex.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GroupFilterTest {
    @Test
    fun architectureNamesMapToTheirAbi() {
        assertEquals(GroupAbi.ARM64, GroupAbi.parse("AArch64"))
        assertEquals(GroupAbi.X64, GroupAbi.parse("amd64"))
        assertEquals(GroupAbi.ARM, GroupAbi.parse("armv8l"))
        assertEquals(GroupAbi.X86, GroupAbi.parse("i686"))
        assertEquals("group-abi-unsupported", assertThrows(PinFailure::class.java) { GroupAbi.parse("riscv64") }.stage)
        assertEquals(0xC00000B7.toInt(), GroupAbi.ARM64.audit)
        assertEquals(0xC000003E.toInt(), GroupAbi.X64.audit)
    }

    @Test
    fun theFilterDeniesForeignArchX32SetpgidAndSetsidAndAllowsTheRest() {
        val abi = GroupAbi.X64
        // Handles only the four opcodes the program uses. 0x20 loads arch when its operand is 4
        // and number otherwise, 0x15 and 0x45 jump by yes or no on equality or on a bit test, and
        // 0x06 returns. Jumps are relative to the next instruction because of the pc++ that
        // follows.
        fun run(arch: Int, number: Int): Int {
            val program = GroupFilter.instructions(abi)
            var pc = 0
            var accumulator = 0
            while (true) {
                val op = program[pc]
                when (op.code) {
                    0x20 -> accumulator = if (op.value == 4) arch else number
                    0x15 -> { pc += if (accumulator == op.value) op.yes else op.no }
                    0x45 -> { pc += if (accumulator and op.value != 0) op.yes else op.no }
                    0x06 -> return op.value
                }
                pc++
            }
        }
        assertEquals(GroupFilter.DENY, run(GroupAbi.X86.audit, 1))
        // The same number with bit 0x4000_0000 set is denied, although the plain 39 is allowed
        // below.
        assertEquals(GroupFilter.DENY, run(abi.audit, 0x4000_0000 or 39))
        assertEquals(GroupFilter.DENY, run(abi.audit, abi.setpgid))
        assertEquals(GroupFilter.DENY, run(abi.audit, abi.setsid))
        assertEquals(GroupFilter.ALLOW, run(abi.audit, 39))
        val bytes = ByteBuffer.wrap(GroupFilter.bytes(abi)).order(ByteOrder.nativeOrder())
        // 88 bytes are 11 eight-byte records. Offset 8 starts the second record, a compare-equal
        // whose byte at 10 is its yes-offset of 1 and whose int at 12 is the ABI's audit value.
        assertEquals(88, bytes.capacity())
        assertEquals(0x15.toShort(), bytes.getShort(8))
        assertEquals(1.toByte(), bytes.get(10))
        assertEquals(abi.audit, bytes.getInt(12))
    }
}
