/*
 * Keeps one JSON account per LudashiStore, encrypted with AES-GCM under a per-store Android
 * keystore key and written to the no-backup files directory. save encrypts to a pending file,
 * renames it over the target and then caches the plaintext. load serves the cache first and
 * otherwise decrypts the file. Each public method is synchronized on the object, so cache and file
 * change together.
 */
package com.caltania.cmod.stores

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

object StoreVault {
  /**
   * Plaintext JSON cache per store, filled by save and by successful loads, and emptied per store
   * by clear.
   */
  private val memory = mutableMapOf<LudashiStore, String>()

  @Synchronized
  fun save(context: Context, store: LudashiStore, account: JSONObject) {
    val payload = account.toString()
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, key(store))
    }
    val target = fileFor(context, store)
    // Writing beside the target and renaming means a write that fails partway leaves the existing
    // file in place.
    val temp = File(target.parentFile, target.name + ".pending")
    // The IV is stored ahead of the ciphertext.
    temp.writeBytes(cipher.iv + cipher.doFinal(payload.toByteArray(Charsets.UTF_8)))
    // On failure this throws IllegalStateException before the cache is touched, so the old cached
    // value stays.
    check(temp.renameTo(target)) { "Cannot save store account" }
    memory[store] = payload
  }

  @Synchronized
  fun load(context: Context, store: LudashiStore): JSONObject? {
    memory[store]?.let { return JSONObject(it) }
    // A missing file, data shorter than the IV, a changed key or a failed GCM tag check all give
    // null instead of throwing.
    return runCatching {
      val bytes = fileFor(context, store).readBytes()
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The first 12 bytes are the GCM IV.
      cipher.init(Cipher.DECRYPT_MODE, key(store), GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
      val payload = String(cipher.doFinal(bytes.copyOfRange(12, bytes.size)), Charsets.UTF_8)
      JSONObject(payload).also { memory[store] = payload }
    }.getOrNull()
  }

  @Synchronized
  fun clear(context: Context, store: LudashiStore) {
    memory.remove(store)
    fileFor(context, store).delete()
  }

  private fun fileFor(context: Context, store: LudashiStore) =
    File(context.noBackupFilesDir, store.id + "-account")

  /**
   * Reuses the key under this alias, or creates an AES/GCM key on first use; a newly created key
   * cannot read an older file.
   */
  private fun key(store: LudashiStore): SecretKey {
    val alias = "ludashi-" + store.id + "-account"
    return KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      .getKey(alias, null) as? SecretKey ?: KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
      ).apply {
        init(
          KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        )
      }.generateKey()
  }
}
