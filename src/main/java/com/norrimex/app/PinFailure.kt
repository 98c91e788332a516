/*
 * Exception holding a failed stage name and an optional number.
 */
package com.norrimex.app

class PinFailure(val stage: String, val number: Int? = null) : Exception()
