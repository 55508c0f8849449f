/*
 * Encrypts and decrypts strings with an AES/GCM key kept in the Android Keystore under one alias,
 * created on first use. Both methods get the key through klyuch and exchange Base64 text whose
 * first 12 bytes are the IV, followed by the ciphertext and tag.
 */
package ru.valrevia.dengi

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// Шифрование строк ключом из Android Keystore (AES/GCM)
object Shifr {

    private const val KLYUCH = "dengi_pochta"

    //найдём в хранилище телефона ключ шифрования или создадим его
    private fun klyuch(): SecretKey {
        // load(null) must run before the Android keystore can be queried; reusing an existing
        // entry keeps earlier ciphertext readable.
        val hranilishe = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (hranilishe.getEntry(KLYUCH, null) as? KeyStore.SecretKeyEntry)
            ?.let { return it.secretKey }

        val svoystva = KeyGenParameterSpec.Builder(
            KLYUCH,KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ) .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        ).apply { init(svoystva) }.generateKey()
    }
    fun zashifrovat(s: String): String {
        val shifr = Cipher.getInstance("AES/GCM/NoPadding")
        shifr.init(Cipher.ENCRYPT_MODE, klyuch())
        val zashifr = shifr.doFinal(s.toByteArray(Charsets.UTF_8))
        // Блок инициализации (iv) кладём перед шифртекстом: без него не расшифруем.
        return Base64.encodeToString(shifr.iv + zashifr, Base64.NO_WRAP)
    }

    fun rasshifrovat(s: String): String? = try {
        val byte = Base64.decode(s, Base64.NO_WRAP)
        val dekod = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits; bytes 0 to 11 are the IV.
        dekod.init(Cipher.DECRYPT_MODE, klyuch(), GCMParameterSpec(128, byte, 0, 12))
        dekod.doFinal(byte, 12, byte.size - 12).toString(Charsets.UTF_8)
    } catch (e: Exception) {
        // Bad Base64, input under 12 bytes or a tag mismatch all return null.
        null
    }
}
