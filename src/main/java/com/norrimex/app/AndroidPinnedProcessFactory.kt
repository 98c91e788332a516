/*
 * Opens a pidfd for a pid on Android 12 and above and returns a PinnedProcess that signals through
 * that descriptor rather than by pid number. open resolves libc symbols in Functions, hands the
 * raw fd to a ParcelFileDescriptor that then owns it, and maps each failure to its own PinFailure
 * code. The returned object serializes probe, stop and close, and answers EBADF once closed.
 */
package com.norrimex.app

import android.os.Build
import android.os.ParcelFileDescriptor
import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.NativeLibrary

class AndroidPinnedProcessFactory : PinnedProcessFactory {
    override fun open(pid: Int): PinnedProcess {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw PinFailure("pin-api-unavailable")
        }
        val functions = try {
            Functions()
        } catch (failure: Throwable) {
            throw PinFailure("pin-library-unavailable")
        }
        val rawFd = functions.open(pid)
        // A negative fd means failure; errno() yields -1 when unusable, which the range check
        // turns into no code.
        if (rawFd < 0) {
            throw PinFailure(
                "pin-open-failed",
                functions.errno().takeIf { it in 1..4095 },
            )
        }
        val fd = try {
            ParcelFileDescriptor.adoptFd(rawFd)
        } catch (failure: Throwable) {
            // adoptFd failed, so the raw descriptor is still unowned and is closed here before
            // throwing.
            functions.close(rawFd)
            throw PinFailure("pin-adopt-failed")
        }
        return object : PinnedProcess {
            private var closed = false

            @Synchronized
            override fun probe() = if (closed) EBADF else functions.signal(fd.fd, 0)

            @Synchronized
            override fun stop() = if (closed) EBADF else functions.signal(fd.fd, SIGKILL)

            @Synchronized
            override fun close() {
                if (!closed) {
                    closed = true
                    runCatching { fd.close() }
                }
            }
        }
    }

    private class Functions {
        private val library = NativeLibrary.getInstance("c")
        private val open: Function = library.getFunction("pidfd_open")
        private val signal: Function = library.getFunction("pidfd_send_signal")
        private val close: Function = library.getFunction("close")

        fun open(pid: Int): Int {
            Native.setLastError(0)
            return open.invokeInt(arrayOf<Any>(pid, 0))
        }

        /**
         * Returns -1 when errno is outside 1..4095, so callers never see 0 for a failed call.
         */
        fun errno(): Int = Native.getLastError().takeIf { it in 1..4095 } ?: -1

        fun signal(descriptor: Int, signal: Int): Int {
            Native.setLastError(0)
            if (this.signal.invokeInt(
                    arrayOf<Any?>(descriptor, signal, null, 0)
                ) == 0
            ) {
                return 0
            }
            return errno()
        }

        fun close(descriptor: Int) {
            close.invokeInt(arrayOf<Any>(descriptor))
        }
    }

    private companion object {
        const val SIGKILL = 9
        const val EBADF = 9
    }
}
