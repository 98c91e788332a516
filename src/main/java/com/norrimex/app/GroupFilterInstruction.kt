/*
 * One filter instruction: the opcode, the jump offsets for a match and for a mismatch, and the
 * operand.
 */
package com.norrimex.app

data class GroupFilterInstruction(val code: Int, val yes: Int = 0, val no: Int = 0, val value: Int)
