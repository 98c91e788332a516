/*
 * Covers the remembered-login path: LoginBinding decides whether a secret may be restored,
 * LoginCipher seals bytes into a versioned AES-GCM envelope, and EncryptedLoginStore keeps one
 * encrypted record per trusted origin and role. The store tests run under Robolectric so it can
 * use the application context and SharedPreferences. safePreferences is checked on its own for the
 * whitelist it applies to saved preferences.
 */
package com.norrimex.app

import com.norrimex.stubs.AndroidKeyStoreStandIn
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val home = TrustedOrigin.parse("https://play.norrimex.app")
    private val other = TrustedOrigin.parse("https://other.example")
    /**
     * 24 characters is the shortest secret accepted; one less is refused below.
     */
    private val secret = "a".repeat(24)

    /**
     * Registers AndroidKeyStoreStandIn before each EncryptedLoginStore is built on the Robolectric
     * application.
     */
    private fun store(): EncryptedLoginStore {
        AndroidKeyStoreStandIn.register()
        return EncryptedLoginStore(RuntimeEnvironment.getApplication())
    }

    @Test
    fun aSecretIsRestoredOnlyForTheSameOriginRoleAndAValidLength() {
        val origin = home.value
        // Restoring needs equal origins, equal roles, remember set and a secret of valid length;
        // changing any one of these refuses it.
        assertTrue(LoginBinding.mayRestore(origin, origin, "cards", "cards", true, secret))
        assertFalse(LoginBinding.mayRestore(origin, origin, "cards", "cards", false, secret))
        assertFalse(LoginBinding.mayRestore(origin, other.value, "cards", "cards", true, secret))
        assertFalse(LoginBinding.mayRestore(origin, origin, "cards", "table", true, secret))
        // The "judge" role is refused even when both sides match.
        assertFalse(LoginBinding.mayRestore(origin, origin, "judge", "judge", true, secret))
        assertFalse(LoginBinding.mayRestore(origin, origin, "cards", "cards", true, secret.drop(1)))
        // 1_025 characters is over the upper bound.
        assertFalse(LoginBinding.mayRestore(origin, origin, "cards", "cards", true, "a".repeat(1_025)))
    }

    @Test
    fun theCipherRefusesTamperedEnvelopesAndOtherAssociatedData() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val envelope = LoginCipher.encrypt(key, "login".toByteArray())
        // The envelope starts with version byte 1 and then the IV length, 12, followed by the IV
        // from offset 2 to 14.
        assertEquals(1.toByte(), envelope[0])
        assertEquals(12.toByte(), envelope[1])
        assertArrayEquals("login".toByteArray(), LoginCipher.decrypt(key, envelope))
        val tampered = envelope.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { LoginCipher.decrypt(key, tampered) }
        // A version byte other than 1 is refused before any decryption is tried.
        assertThrows(IllegalArgumentException::class.java) { LoginCipher.decrypt(key, envelope.copyOf().also { it[0] = 2 }) }
        // 29 bytes is one short of the 2-byte header, 12-byte IV and 16-byte GCM tag.
        assertThrows(IllegalArgumentException::class.java) { LoginCipher.decrypt(key, envelope.copyOf(29)) }
        val iv = envelope.copyOfRange(2, 14)
        // Same key and IV but different associated data, so the failed tag shows that LoginCipher
        // authenticates its own associated data.
        val foreign = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD("another AAD".toByteArray())
            byteArrayOf(1, 12) + iv + doFinal("login".toByteArray())
        }
        assertThrows(AEADBadTagException::class.java) { LoginCipher.decrypt(key, foreign) }
    }

    @Test
    fun theStoreIsBoundToOneOriginUntilTheAddressIsTrusted() {
        val logins = store()
        logins.save(home, Assignment.CARDS, secret, true, JSONObject().put("cardsAngle", 90))
        assertEquals(secret, logins.load(home, Assignment.CARDS).getString("secret"))
        assertFalse(logins.load(home, Assignment.TABLE).getBoolean("remember"))
        assertFalse(logins.load(other, Assignment.CARDS).has("secret"))
        // Saving under another origin throws until that origin is trusted, and a too-short secret
        // throws as well.
        assertThrows(IllegalArgumentException::class.java) { logins.save(other, Assignment.CARDS, secret, true, null) }
        assertThrows(IllegalArgumentException::class.java) { logins.save(home, Assignment.CARDS, "short", true, null) }
        // With carryLogin = false, trusting a new address moves the preferences but not the
        // secret.
        logins.trustAddress(other, carryLogin = false)
        val moved = logins.load(other, Assignment.CARDS)
        assertFalse(moved.has("secret"))
        assertEquals(90, moved.getJSONObject("preferences").getInt("cardsAngle"))
        logins.save(other, Assignment.CARDS, secret, true, null)
        // Saving with a null secret and remember off erases the stored secret.
        logins.save(other, Assignment.CARDS, null, false, null)
        assertFalse(logins.load(other, Assignment.CARDS).has("secret"))
        // After resetUnreadable the store accepts fresh saves again.
        logins.resetUnreadable()
        logins.save(home, Assignment.PLAYER, secret, true, null)
        assertTrue(logins.load(home, Assignment.PLAYER).getBoolean("remember"))
    }

    @Test
    fun onlyKnownPreferencesWithValidValuesAreKept() {
        // Dropped here: selfPreview (not a boolean), cardsAngle 45, cardsCamera, unknown key
        // "other", the table zoom with scale 0.5 and the overhead zoom that has no y.
        val input = JSONObject("""{"mirror":true,"selfPreview":"yes","cardsAngle":45,"mainTableView":"overhead",
            "cardsCamera":"front","zooms":{"cards":{"scale":2,"x":0.5,"y":-1},"table":{"scale":0.5,"x":0,"y":0},
            "overhead":{"scale":2,"x":0.5}},"other":1}""")
        assertEquals("""{"mirror":true,"mainTableView":"overhead","zooms":{"cards":{"scale":2,"x":0.5,"y":-1}}}""",
            EncryptedLoginStore.safePreferences(input).toString())
        // A whole-number double such as 270.0 is kept and comes back as the Int 270.
        assertEquals(270, EncryptedLoginStore.safePreferences(JSONObject("""{"cardsAngle":270.0}""")).get("cardsAngle"))
        // A zooms object with nothing left in it is removed entirely.
        assertEquals("{}", EncryptedLoginStore.safePreferences(JSONObject("""{"zooms":{}}""")).toString())
    }
}
