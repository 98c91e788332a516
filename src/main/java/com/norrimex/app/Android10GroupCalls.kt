/*
 * Wraps libc process-group calls (getpid, getpgid, getsid, setpgid, kill) and a seccomp install
 * behind LegacyGroupCalls, resolving each symbol once in init. Construction throws PinFailure
 * unless the VM reports Dalvik and the GroupAbi word size matches JNA's long and pointer sizes.
 * Most calls go through value, which clears errno first, treats any negative result as a refusal
 * and attaches the errno. sealAllThreads runs in a fixed order: it sets no-new-privs, installs the
 * GroupFilter program on every thread, then checks that setpgid now fails with EPERM.
 */
package com.norrimex.app

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong

/* Process-group calls through libc, including a seccomp filter installed on
   every thread of the process. */
internal class Android10GroupCalls : LegacyGroupCalls {
    /**
     * Parsed from os.arch; supplies the word size, the seccomp syscall number and the input to
     * GroupFilter.bytes.
     */
    private val abi: GroupAbi
    private val library: NativeLibrary
    private val getpid: Function
    private val getpgid: Function
    private val getsid: Function
    private val setpgid: Function
    private val kill: Function
    private val prctl: Function
    private val syscall: Function

    init {
        if (System.getProperty("java.vm.name") != "Dalvik") {
            throw PinFailure("group-android-runtime-required")
        }
        abi = GroupAbi.parse(System.getProperty("os.arch").orEmpty())
        // The NativeLong syscall arguments and the pointer in the filter header are laid out by
        // JNA's sizes, so a mismatch with the parsed ABI stops construction here.
        if (abi.wordBytes != Native.LONG_SIZE || abi.wordBytes != Native.POINTER_SIZE) {
            throw PinFailure("group-abi-size")
        }
        try {
            library = NativeLibrary.getInstance("c")
            getpid = library.getFunction("getpid")
            getpgid = library.getFunction("getpgid")
            getsid = library.getFunction("getsid")
            setpgid = library.getFunction("setpgid")
            kill = library.getFunction("kill")
            prctl = library.getFunction("prctl")
            syscall = library.getFunction("syscall")
        } catch (failure: Throwable) {
            throw PinFailure("group-library-unavailable")
        }
    }

    private fun errno(): Int? {
        val code = Native.getLastError()
        // Codes outside 1..4095 give null, so a failure with no usable errno still throws but
        // carries no code.
        return code.takeIf { it in 1..4095 }
    }

    private fun value(function: Function, vararg arguments: Any): Int {
        // Clearing first keeps a stale errno from an earlier call from being reported for this
        // one.
        Native.setLastError(0)
        val result = function.invokeInt(arguments)
        if (result < 0) {
            throw PinFailure("group-kernel-refused", errno())
        }
        return result
    }

    override fun pid(): Int {
        return value(getpid)
    }

    override fun group(pid: Int): Int {
        return value(getpgid, pid)
    }

    override fun session(pid: Int): Int {
        return value(getsid, pid)
    }

    override fun moveSelf(group: Int) {
        value(setpgid, 0, group)
    }

    override fun sealAllThreads() {
        // No-new-privs must be set before the filter, since the kernel lets an unprivileged
        // process install a seccomp filter only with that flag on.
        value(
            prctl,
            PR_SET_NO_NEW_PRIVS,
            NativeLong(1),
            NativeLong(0),
            NativeLong(0),
            NativeLong(0),
        )

        val program = GroupFilter.bytes(abi)
        Memory(program.size.toLong()).use { instructions ->
            instructions.write(0, program, 0, program.size)

            // Filter program header: instruction count, then the pointer at its aligned offset.
            val instructionField = if (Native.POINTER_SIZE == 8) 8L else 4L
            // On 64-bit the buffer is 8 + 8 = 16 bytes with the pointer at offset 8; on 32-bit it
            // is 4 + 4 = 8 with the pointer at 4, and clear zeroes the padding after the count.
            Memory(Native.POINTER_SIZE + instructionField).use { parameter ->
                parameter.clear()
                // The count is bytes divided by 8, one per classic BPF instruction, so an 80-byte
                // program gives 10.
                parameter.setShort(0, (program.size / 8).toShort())

                parameter.setPointer(instructionField, instructions)

                Native.setLastError(0)
                val result = syscall.invoke(
                    NativeLong::class.java,
                    arrayOf(
                        NativeLong(abi.seccomp.toLong()),
                        NativeLong(SECCOMP_SET_MODE_FILTER),
                        NativeLong(SECCOMP_FILTER_FLAG_TSYNC),
                        parameter,
                    ),
                ) as NativeLong
                // With TSYNC a positive result names a thread that could not be synchronized, so
                // errno is attached only when the result is negative.
                if (result.toLong() != 0L) {
                    throw PinFailure(
                        "group-tsync-refused",
                        errno().takeIf { result.toLong() < 0 },
                    )
                }
            }
        }

        Native.setLastError(0)
        // setpgid(0, current group) must now return -1 with EPERM; success or any other errno
        // means the filter is not confirmed and throws.
        if (setpgid.invokeInt(arrayOf<Any>(0, group(0))) != -1 || errno() != EPERM) {
            throw PinFailure("group-filter-unconfirmed")
        }
    }

    override fun stopOwnGroup(): Int {
        Native.setLastError(0)
        // kill(0, SIGKILL) targets every process in the caller's own group, this one included; on
        // failure it returns errno, or 1 when none is usable.
        if (kill.invokeInt(arrayOf<Any>(0, SIGKILL)) == 0) {
            return 0
        }
        return errno() ?: 1
    }

    private companion object {
        const val EPERM = 1
        const val PR_SET_NO_NEW_PRIVS = 38
        const val SECCOMP_FILTER_FLAG_TSYNC = 1L
        const val SECCOMP_SET_MODE_FILTER = 1L
        const val SIGKILL = 9
    }
}
