/*
 * Keeps one master key and uses it to encrypt and decrypt strings, choosing the scheme by API
 * level on every call. From Android M, an AES key held in the Android KeyStore under MASTER_KEY is
 * used directly. Below M, a generated symmetric key is wrapped with the public half of a KeyStore
 * key pair and stored in private SharedPreferences, then unwrapped with the private half for each
 * operation. The init block creates the master key the first time the object is used.
 */
package com.quaravex.nitro.managers

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.quaravex.nitro.NitroApplication
import com.quaravex.nitro.tools.CheckRootTask
import com.quaravex.nitro.tools.security.CipherWrapper
import com.quaravex.nitro.tools.security.KeyStoreWrapper
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.SecretKey

object SecurityManager {

    private const val MASTER_KEY = "MASTER_KEY"

    private const val ALGORITHM_AES = "AES"
    private const val STORAGE_SETTINGS = "secure_settings"
    private const val STORAGE_ENCRYPTION_KEY = "encryption_key"
    private const val DEFAULT_KEY_STORE_NAME = "default_keystore"

    @JvmStatic
    fun createMasterKey() {
        // From M the KeyStore itself is checked for the key; below M only the wrapped key in
        // settings is checked, so an empty or missing stored value leads to a new pair and key
        // being created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (keyStoreWrapper.getAndroidKeyStoreSymmetricKey(MASTER_KEY) == null) {
                createAndroidSymmetricKey()
            }
        } else if (getEncryptionKey().isBlank()) {
            createDefaultSymmetricKey()
        }
    }

    @JvmStatic
    @Throws(KeyStoreException::class)
    fun removeMasterKey() {
        // The KeyStore entry and any wrapped key saved in settings are deleted. Data
        // encrypted before removal cannot be decrypted with a newly created key.
        keyStoreWrapper.removeAndroidKeyStoreKey(MASTER_KEY)
        settings.edit().remove(STORAGE_ENCRYPTION_KEY).apply()
    }

    @JvmStatic
    fun encrypt(data: String): String {
        // The branch is taken on each call, so encrypt and decrypt pick the same path on a given
        // API level.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            encryptWithAndroidSymmetricKey(data)
        else
            encryptWithDefaultSymmetricKey(data)
    }

    @JvmStatic
    fun decrypt(data: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            decryptWithAndroidSymmetricKey(data)
        else
            decryptWithDefaultSymmetricKey(data)
    }

    private fun createAndroidSymmetricKey() {
        keyStoreWrapper.createAndroidKeyStoreSymmetricKey(MASTER_KEY)
    }

    private fun encryptWithAndroidSymmetricKey(data: String): String {
        val key = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(MASTER_KEY)
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).encrypt(data, key, true)
    }

    private fun decryptWithAndroidSymmetricKey(data: String): String {
        val key = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(MASTER_KEY)
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).decrypt(data, key, true)
    }

    private fun createDefaultSymmetricKey() {
        val key = keyStoreWrapper.generateDefaultSymmetricKey()
        val entry = keyStoreWrapper.createAndroidKeyStoreAsymmetricKey(MASTER_KEY)
        // Only the wrapped form of the symmetric key is saved here, so the pair's private key in
        // the KeyStore is needed to recover it.
        saveEncryptionKey(CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC).wrapKey(key, entry.public))
    }

    private fun encryptWithDefaultSymmetricKey(data: String): String {
        val keyPair = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(MASTER_KEY)
        val encryptedKey = getEncryptionKey()
        // The wrapped key string is read from settings and unwrapped as an AES secret key on each
        // call, then cast to SecretKey for the symmetric cipher.
        val key = CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC).unWrapKey(encryptedKey, ALGORITHM_AES, Cipher.SECRET_KEY, keyPair?.private)
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).encrypt(data, key as SecretKey, true)
    }

    private fun decryptWithDefaultSymmetricKey(data: String): String {
        val keyPair = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(MASTER_KEY)
        val encryptedKey = getEncryptionKey()
        val key = CipherWrapper(CipherWrapper.TRANSFORMATION_ASYMMETRIC).unWrapKey(encryptedKey, ALGORITHM_AES, Cipher.SECRET_KEY, keyPair?.private)
        return CipherWrapper(CipherWrapper.TRANSFORMATION_SYMMETRIC).decrypt(data, key as SecretKey, true)
    }

    /**
     * Kotlin runs property initializers and init blocks in text order, so this and settings must
     * stay above init or they would be unset when createMasterKey runs.
     */
    private val keyStoreWrapper: KeyStoreWrapper = KeyStoreWrapper(NitroApplication.getInstance(), DEFAULT_KEY_STORE_NAME)

    private val settings: SharedPreferences = NitroApplication.getInstance().getSharedPreferences(STORAGE_SETTINGS, Context.MODE_PRIVATE)

    // Ensures the master key exists once the key store and settings are ready
    init {
        createMasterKey()
    }

    private fun saveEncryptionKey(key: String) {
        settings.edit().putString(STORAGE_ENCRYPTION_KEY, key).apply()
    }

    private fun getEncryptionKey(): String {
        // A missing entry yields the empty default, which createMasterKey reads as no key yet.
        return settings.getString(STORAGE_ENCRYPTION_KEY, "") as String
    }

    // region check if current device is rooted

    @JvmStatic
    fun checkDeviceRooted(context: Context, rootTaskCallback: CheckRootTask.RootTaskCallback) {
        // Each call builds a fresh task with the callback and starts it; this method returns
        // nothing, so any outcome can only come through the task.
        val task = CheckRootTask(context, rootTaskCallback)

        task.execute()
    }

    // endregion
}
