/*
 * Keeps one JSON object on disk, encrypted with AES-GCM under an AES key held in the Android
 * keystore, in the app's no-backup directory. save encrypts with a key from key(), writes the IV
 * and ciphertext to a pending file and renames it over the account file. load reads that file
 * back, splits off the IV, decrypts and parses it, and returns null on any failure. clear deletes
 * the file but leaves the keystore key in place.
 */
package com.caltania.cmod.gog

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal object GogAccount {
    /**
     * Returns the key stored under ALIAS, generating it on first use. It is restricted to GCM with
     * no padding, matching the "AES/GCM/NoPadding" transformation used by save and load.
     */
    private fun key(): SecretKey {
        val keyStore =
            KeyStore.getInstance("AndroidKeyStore").apply {
                // The AndroidKeyStore must be loaded, with a null parameter, before entries can be
                // read from it.
                load(null)
            }
        (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
        val spec =
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        generator.init(spec)
        return generator.generateKey()
    }

    fun save(
        context: Context,
        value: JSONObject,
    ) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates its own; cipher.iv is read only after this init
        // call.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val pending = File(context.noBackupFilesDir, "gog-account.pending")
        // Stored as the IV followed by the ciphertext.
        pending.writeBytes(
            cipher.iv + cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8)),
        )
        // The rename replaces the account file only after the pending file has been fully written.
        // A false return makes check throw IllegalStateException.
        check(pending.renameTo(File(context.noBackupFilesDir, "gog-account"))) {
            "Cannot save GOG account"
        }
    }

    /**
     * Any error returns null: a missing file, a missing or different key, a failed tag check, or
     * invalid JSON.
     */
    fun load(context: Context): JSONObject? =
        runCatching {
            val data = File(context.noBackupFilesDir, "gog-account").readBytes()
            Cipher.getInstance("AES/GCM/NoPadding").run {
                // Example: for a 100-byte file, bytes 0–11 are the IV and bytes 12–99 are passed
                // to doFinal, whose last 16 bytes (128 bits) are the tag.
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, data.copyOfRange(0, IV_BYTES)))
                JSONObject(doFinal(data.copyOfRange(IV_BYTES, data.size)).toString(Charsets.UTF_8))
            }
        }.getOrNull()

    fun clear(context: Context) {
        // Deleting a file that does not exist has no effect; the result is ignored.
        File(context.noBackupFilesDir, "gog-account").delete()
    }

    private const val ALIAS = "ludashi-gog"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
}
