/*
 * Thin ProbeCapture over an AudioRecord: its properties and start, stop and release forward
 * straight to the recorder, and reads never block. The private constructor means instances come
 * only from create, which checks RECORD_AUDIO and then builds a 48 kHz mono 16-bit microphone
 * recorder.
 */
package com.norrimex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max

internal class AndroidProbeCapture private constructor(private val record: AudioRecord) : ProbeCapture {
    override val state get() = record.state
    override val recordingState get() = record.recordingState
    override val audioSource get() = record.audioSource
    override val sampleRate get() = record.sampleRate
    override val channelCount get() = record.channelCount

    override fun start() = record.startRecording()

    /**
     * A non-blocking read returns at once with whatever samples are available.
     */
    override fun read(buffer: ShortArray) = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)

    override fun stop() = record.stop()

    override fun release() = record.release()

    companion object {
        // Throws SecurityException without microphone permission, and IllegalArgumentException
        // when getMinBufferSize reports zero or an error code for this format.
        fun create(context: Context): AndroidProbeCapture {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("Microphone permission required")
            }
            val channel = AudioFormat.CHANNEL_IN_MONO
            val encoding = AudioFormat.ENCODING_PCM_16BIT
            val sampleRate = 48_000
            val minimum = AudioRecord.getMinBufferSize(sampleRate, channel, encoding)
            if (minimum <= 0) {
                throw IllegalArgumentException("Unsupported PCM format")
            }
            @SuppressLint("MissingPermission")
            val instance = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setChannelMask(channel)
                        .setEncoding(encoding)
                        .build(),
                )
                .setBufferSizeInBytes(max(minimum * 2, sampleRate * 10 / 100 * 2))
                .build()
            return AndroidProbeCapture(instance)
        }
    }
}
