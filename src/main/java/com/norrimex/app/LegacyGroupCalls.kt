/*
 * Process id, group and session calls used by LegacyGroupPinnedFactory, which passes 0 for its own
 * process.
 */
package com.norrimex.app

interface LegacyGroupCalls {
    fun pid(): Int
    fun group(pid: Int): Int
    fun session(pid: Int): Int
    fun moveSelf(group: Int)
    fun sealAllThreads()
    fun stopOwnGroup(): Int
}
