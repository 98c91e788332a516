/*
 * Seals remembered-login bytes with AES-GCM under a fixed associated-data label and wraps them in
 * a versioned envelope; decrypt checks the envelope header before the GCM tag authenticates both
 * the ciphertext and the label.
 */
package com.norrimex.app

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object LoginCipher {
    private val aad = "NorriMex remembered login v1".encodeToByteArray()

    // Envelope layout: version byte, IV length, IV, ciphertext with tag.
    fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(plaintext)
        return ByteBuffer.allocate(2 + cipher.iv.size + encrypted.size)
            .put(1.toByte())
            .put(cipher.iv.size.toByte())
            .put(cipher.iv)
            .put(encrypted)
            .array()
    }

    fun decrypt(key: SecretKey, envelope: ByteArray): ByteArray {
        require(envelope.size in 30..65536 && envelope[0] == 1.toByte())
        val ivSize = envelope[1].toInt()
        // With a 12-byte IV the envelope must exceed 30 bytes, so the ciphertext part holds the
        // 16-byte tag plus at least one plaintext byte; for example, 31 bytes leave 17 for
        // doFinal.
        require(ivSize == 12 && envelope.size > 18 + ivSize)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, envelope.copyOfRange(2, 2 + ivSize)),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(envelope, 2 + ivSize, envelope.size - 2 - ivSize)
    }
}
