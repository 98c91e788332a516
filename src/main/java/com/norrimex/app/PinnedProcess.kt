/*
 * Process handle with two Int-returning calls and a close call.
 */
package com.norrimex.app

interface PinnedProcess {
    fun probe(): Int
    fun stop(): Int
    fun close()
}
