/*
 * Maps an architecture name to the audit value, syscall numbers and word size that the filter
 * needs for that ABI.
 */
package com.norrimex.app

// audit is the kernel's AUDIT_ARCH value; the others are syscall numbers for that ABI.
enum class GroupAbi(
    val audit: Int,
    val seccomp: Int,
    val setpgid: Int,
    val setsid: Int,
    val wordBytes: Int,
) {
    ARM(0x40000028, 383, 57, 66, 4),
    /**
     * These audit values are written as negative numbers because their high bit is set.
     */
    ARM64(-0x3fffff49, 277, 154, 157, 8),
    X86(0x40000003, 354, 57, 66, 4),
    X64(-0x3fffffc2, 317, 109, 112, 8);

    companion object {
        /**
         * Matching ignores case; any other name throws PinFailure.
         */
        fun parse(arch: String): GroupAbi = when (arch.lowercase()) {
            "arm", "armv7l", "armv8l" -> ARM
            "arm64", "aarch64" -> ARM64
            "x86", "i386", "i686" -> X86
            "x86_64", "amd64", "x86-64" -> X64
            else -> throw PinFailure("group-abi-unsupported")
        }
    }
}
