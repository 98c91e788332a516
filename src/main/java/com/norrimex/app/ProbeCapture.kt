/*
 * Describes a sample capture source with its format, its state and its start, read, stop and
 * release operations.
 */
package com.norrimex.app

interface ProbeCapture {
  val channelCount: Int
  val sampleRate: Int
  val audioSource: Int
  val state: Int
  val recordingState: Int
  fun start()
  fun read(buffer: ShortArray): Int
  fun stop()
  fun release()
}
