/*
 * Keeps remembered login profiles in one private preferences entry, as a Base64 blob encrypted
 * with an AES-GCM key held in the Android keystore. Every public method decrypts the whole JSON
 * document with read(), edits it, and writes it back with write(), so each change rewrites the
 * entire blob. The document holds one bound origin and a profiles map keyed by role.wire. Each
 * profile carries a remember flag, an optional secret and filtered preferences. save() refuses a
 * different origin, so moving to a new address must go through trustAddress() first.
 */
package com.norrimex.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

class EncryptedLoginStore(context: Context) {
    private val prefs = context.getSharedPreferences("remembered_login_encrypted", Context.MODE_PRIVATE)
    private val alias = "NorriMex.remembered.login.v1"

    /**
     * Fetches the AES key stored under alias, or creates a 256-bit GCM key with no padding on
     * first use. Later calls and later runs of the process reuse that same key, so blobs written
     * earlier can still be decrypted.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generated = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generated.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generated.generateKey()
    }

    private fun read(): JSONObject {
        // With no blob stored yet, the result is an empty document, so first use needs no setup.
        val encoded = prefs.getString("blob", null) ?: return JSONObject()
        val plaintext = LoginCipher.decrypt(key(), Base64.decode(encoded, Base64.NO_WRAP))
        return try {
            JSONObject(String(plaintext, UTF_8))
        } finally {
            plaintext.fill(0)
        }
    }

    private fun write(data: JSONObject) {
        val plaintext = data.toString().toByteArray(UTF_8)
        val encoded = try {
            Base64.encodeToString(LoginCipher.encrypt(key(), plaintext), Base64.NO_WRAP)
        } finally {
            plaintext.fill(0)
        }
        // commit() writes synchronously. If it returns false, check() throws IllegalStateException
        // rather than quietly keeping the old blob.
        check(prefs.edit().putString("blob", encoded).commit())
    }

    fun load(origin: TrustedOrigin, role: Assignment): JSONObject {
        val root = read()
        val profiles = root.optJSONObject("profiles")
        val profile = profiles?.optJSONObject(role.wire) ?: JSONObject()
        val secret = profile.optString("secret")
        // LoginBinding.mayRestore alone decides whether the secret is handed back, using the
        // stored origin, the caller's origin, the role, the remember flag and the secret.
        // role.wire fills two of its parameters.
        val include = LoginBinding.mayRestore(
            root.optString("origin"),
            origin.value,
            role.wire,
            role.wire,
            profile.optBoolean("remember"),
            secret,
        )
        // The result always carries remember and filtered preferences. The secret appears only
        // when include is true, and remember reports include rather than the stored flag.
        return JSONObject()
            .put("remember", include)
            .put("preferences", safePreferences(profile.optJSONObject("preferences")))
            .also { if (include) it.put("secret", secret) }
    }

    fun save(origin: TrustedOrigin, role: Assignment, secret: String?, remember: Boolean?, preferences: JSONObject?) {
        val root = read()
        // A document bound to another origin makes this throw IllegalArgumentException. A document
        // with no origin accepts any origin and is bound to it further down.
        require(!root.has("origin") || root.optString("origin") == origin.value)
        val profiles = root.optJSONObject("profiles") ?: JSONObject()
        val profile = profiles.optJSONObject(role.wire) ?: JSONObject()
        // A null remember leaves both the flag and the secret untouched. true requires a secret of
        // 24 to 1024 characters; false deletes any stored secret.
        remember?.let {
            profile.put("remember", it)
            if (it) {
                require(secret != null && secret.length in 24..1024)
                profile.put("secret", secret)
            } else {
                profile.remove("secret")
            }
        }
        // Null preferences keep the stored ones. Otherwise the stored preferences are replaced
        // wholesale by the filtered copy.
        preferences?.let { profile.put("preferences", safePreferences(it)) }
        profiles.put(role.wire, profile)
        root.put("profiles", profiles).put("origin", origin.value)
        write(root)
    }

    fun forget(role: Assignment? = null) {
        val root = read()
        val profiles = root.optJSONObject("profiles") ?: JSONObject()
        // A null role clears every role. Roles with no profile are skipped, and the document is
        // rewritten even when nothing changed.
        Assignment.entries.forEach { item ->
            if (role == null || item == role) profiles.optJSONObject(item.wire)?.apply {
                remove("secret")
                put("remember", false)
            }
        }
        write(root.put("profiles", profiles))
    }

    fun resetUnreadable() {
        // Drops the blob without decrypting it, so the next read() starts from an empty document.
        // The keystore key stays in place.
        check(prefs.edit().remove("blob").commit())
    }

    fun trustAddress(origin: TrustedOrigin, carryLogin: Boolean) {
        val root = read()
        // Without carryLogin, every role loses its secret and its remember flag but keeps its
        // preferences. The origin is replaced without comparing it to the old one.
        if (!carryLogin) root.optJSONObject("profiles")?.let { profiles ->
            Assignment.entries.forEach { role ->
                profiles.optJSONObject(role.wire)?.apply { remove("secret"); put("remember", false) }
            }
        }
        write(root.put("origin", origin.value))
    }

    companion object {
        /**
         * Copies only known keys that have valid types and values, so the input can never add
         * other fields.
         */
        fun safePreferences(input: JSONObject?): JSONObject {
            val out = JSONObject()
            input ?: return out
            listOf("mirror", "selfPreview", "keepScreen", "localPreview").forEach {
                if (input.opt(it) is Boolean) out.put(it, input.getBoolean(it))
            }
            // cardsAngle must be a number equal to 0, 90, 180 or 270 and is stored as an Int. For
            // example, 90.0 becomes 90 and 45 is dropped.
            input.opt("cardsAngle").let { if (it is Number && it.toDouble() in listOf(0.0, 90.0, 180.0, 270.0)) out.put("cardsAngle", it.toInt()) }
            if (input.optString("mainTableView") in listOf("table", "overhead")) out.put("mainTableView", input.getString("mainTableView"))
            if (input.optString("cardsCamera") in listOf("user", "environment")) out.put("cardsCamera", input.getString("cardsCamera"))
            val zooms = JSONObject()
            listOf("cards", "table", "overhead").forEach { name ->
                input.optJSONObject("zooms")?.optJSONObject(name)?.let { zoom ->
                    val values = listOf(zoom.optDouble("scale"), zoom.optDouble("x"), zoom.optDouble("y"))
                    // optDouble gives NaN for a missing or non-numeric field, and NaN fails
                    // isFinite. For example, scale 2 and x 0.5 with no y drops that zoom, and
                    // scale 0.5 fails the 1 to 5 range.
                    if (values.all { it.isFinite() } && values[0] in 1.0..5.0 && values[1] in -5.0..5.0 && values[2] in -5.0..5.0) {
                        zooms.put(name, JSONObject().put("scale", values[0]).put("x", values[1]).put("y", values[2]))
                    }
                }
            }
            // An empty zooms object is left out entirely.
            if (zooms.length() > 0) out.put("zooms", zooms)
            return out
        }
    }
}
