/*
 * Creates, reads and removes the app's keys in one of two places, chosen once in the constructor.
 * If the AndroidKeyStore loads, it is used. Otherwise symmetric keys go to a password-protected
 * key store file, which is loaded once and rewritten after each change. Asymmetric pairs live only
 * in the AndroidKeyStore, so without it the pair lookup returns null. generateDefaultSymmetricKey
 * makes an AES key that neither place stores.
 */
package com.quaravex.nitro.tools.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.quaravex.nitro.tools.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Creates and reads the app's keys in the AndroidKeyStore. Where that key store is absent, the
 * symmetric keys are kept in a key store file of the default type instead, named by
 * defaultKeyStoreName in the app's files folder.
 */
public class KeyStoreWrapper {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String ALGORITHM_AES = "AES";
    private static final String ALGORITHM_RSA = "RSA";

    private final Context context;
    private final File defaultKeyStoreFile;
    private final char[] defaultKeyStorePassword;
    /**
     * This is null when the AndroidKeyStore failed to load. The symmetric methods and the pair
     * lookup test it to pick where keys live.
     */
    private KeyStore androidKeyStore;
    /**
     * getDefaultKeyStore loads this lazily and then keeps it, so saveDefaultKeyStore writes out
     * the entries held in memory.
     */
    private KeyStore defaultKeyStore;

    public KeyStoreWrapper(Context context, String defaultKeyStoreName) {
        this.context = context;
        defaultKeyStoreFile = new File(context.getFilesDir(), defaultKeyStoreName);
        // The file and each of its entries share one password, the package name, so nothing extra
        // has to be stored to open the file again.
        defaultKeyStorePassword = context.getPackageName().toCharArray();
        try {
            androidKeyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // load(null) opens the AndroidKeyStore, which takes no stream and no password.
            androidKeyStore.load(null);
        } catch (GeneralSecurityException | IOException e) {
            LoggerManager.warn(e, "%s is not available, keys are kept in %s", ANDROID_KEY_STORE, defaultKeyStoreFile);
            // The field is reset so that a store which failed to load is never used.
            androidKeyStore = null;
        }
    }

    public SecretKey getAndroidKeyStoreSymmetricKey(String alias) throws GeneralSecurityException, IOException {
        if (androidKeyStore != null) {
            // AndroidKeyStore entries take no password. getKey gives null for an unknown alias,
            // and the cast passes that null through.
            return (SecretKey) androidKeyStore.getKey(alias, null);
        }
        return (SecretKey) getDefaultKeyStore().getKey(alias, defaultKeyStorePassword);
    }

    /**
     * An AES key for CBC with PKCS7 padding, as CipherWrapper.TRANSFORMATION_SYMMETRIC uses it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public SecretKey createAndroidKeyStoreSymmetricKey(String alias) throws GeneralSecurityException, IOException {
        if (androidKeyStore == null) {
            SecretKey key = generateDefaultSymmetricKey();
            // The fallback stores the plain key under the shared password and writes the file at
            // once, so the key survives a restart.
            getDefaultKeyStore().setEntry(alias, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(defaultKeyStorePassword));
            saveDefaultKeyStore();
            return key;
        }
        // A key generated by the AndroidKeyStore provider is stored under the alias as part of
        // generateKey, with no separate save.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return keyGenerator.generateKey();
    }

    public void removeAndroidKeyStoreKey(String alias) throws KeyStoreException {
        if (androidKeyStore != null) {
            androidKeyStore.deleteEntry(alias);
            return;
        }
        try {
            getDefaultKeyStore().deleteEntry(alias);
            saveDefaultKeyStore();
        } catch (GeneralSecurityException | IOException e) {
            // File errors are wrapped as KeyStoreException, the only exception this method
            // declares.
            throw new KeyStoreException(e);
        }
    }

    /**
     * A plain AES key, held by the caller and not stored in any key store.
     */
    public SecretKey generateDefaultSymmetricKey() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM_AES);
        keyGenerator.init(256);
        return keyGenerator.generateKey();
    }

    /**
     * An RSA pair in the AndroidKeyStore, the way devices before Android M create one.
     */
    @SuppressWarnings("deprecation")
    public KeyPair createAndroidKeyStoreAsymmetricKey(String alias) throws GeneralSecurityException {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The pair's self-signed certificate is valid from now for 20 years, with serial 1 and
        // subject CN=<alias>.
        endDate.add(Calendar.YEAR, 20);
        // There is no file fallback here: without the AndroidKeyStore provider, getInstance
        // throws.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM_RSA, ANDROID_KEY_STORE);
        generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(startDate.getTime())
                .setEndDate(endDate.getTime())
                .build());
        return generator.generateKeyPair();
    }

    /**
     * @return null when the AndroidKeyStore has no pair under the alias
     */
    public KeyPair getAndroidKeyStoreAsymmetricKeyPair(String alias) throws GeneralSecurityException {
        if (androidKeyStore == null) {
            return null;
        }
        PrivateKey privateKey = (PrivateKey) androidKeyStore.getKey(alias, null);
        // The public key is read from the certificate stored with the pair.
        Certificate certificate = androidKeyStore.getCertificate(alias);
        // Both halves are needed. If either is missing, the result is null rather than a partial
        // pair.
        if (privateKey == null || certificate == null) {
            return null;
        }
        return new KeyPair(certificate.getPublicKey(), privateKey);
    }

    private KeyStore getDefaultKeyStore() throws GeneralSecurityException, IOException {
        if (defaultKeyStore == null) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // When there is no file, the store starts empty via load(null), and the file is only
            // created by the first save.
            if (defaultKeyStoreFile.exists()) {
                try (InputStream in = new FileInputStream(defaultKeyStoreFile)) {
                    keyStore.load(in, defaultKeyStorePassword);
                }
            } else {
                keyStore.load(null, defaultKeyStorePassword);
            }
            // The store is cached only after a successful load, so a load that failed is tried
            // again on the next call.
            defaultKeyStore = keyStore;
        }
        return defaultKeyStore;
    }

    private void saveDefaultKeyStore() throws GeneralSecurityException, IOException {
        // The whole file is rewritten from the in-memory store, since FileOutputStream truncates
        // what was there.
        try (OutputStream out = new FileOutputStream(defaultKeyStoreFile)) {
            getDefaultKeyStore().store(out, defaultKeyStorePassword);
        }
    }
}
