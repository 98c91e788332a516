/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.norrimex.app

class `ProbeResult$$ExternalSyntheticBackport0`
