package com.quaravex.nitro.tools.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts text, and wraps keys, with one Cipher transformation. Results are Base64
 * text; with an initialization vector the text is the Base64 IV, IV_SEPARATOR, then the Base64
 * cipher text.
 */
public class CipherWrapper {

    /**
     * For AES keys, such as the AndroidKeyStore master key (created with CBC and PKCS7 padding).
     */
    public static final String TRANSFORMATION_SYMMETRIC = "AES/CBC/PKCS7Padding";
    /**
     * For the RSA key pair that wraps the AES key.
     */
    public static final String TRANSFORMATION_ASYMMETRIC = "RSA/ECB/PKCS1Padding";

    private static final String IV_SEPARATOR = ":";

    private final Cipher cipher;

    public CipherWrapper(String transformation) throws GeneralSecurityException {
        cipher = Cipher.getInstance(transformation);
    }

    /**
     * With useInitializationVector the cipher picks a fresh IV, which is kept in the result.
     */
    public String encrypt(String data, Key key, boolean useInitializationVector) throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        String encrypted = Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (useInitializationVector) {
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + IV_SEPARATOR + encrypted;
        }
        return encrypted;
    }

    public String decrypt(String data, Key key, boolean useInitializationVector) throws GeneralSecurityException {
        String encrypted = data;
        if (useInitializationVector) {
            int separator = data.indexOf(IV_SEPARATOR);
            byte[] iv = Base64.decode(data.substring(0, separator), Base64.NO_WRAP);
            encrypted = data.substring(separator + IV_SEPARATOR.length());
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key);
        }
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public String wrapKey(Key keyToBeWrapped, Key keyToWrapWith) throws GeneralSecurityException {
        cipher.init(Cipher.WRAP_MODE, keyToWrapWith);
        return Base64.encodeToString(cipher.wrap(keyToBeWrapped), Base64.NO_WRAP);
    }

    public Key unWrapKey(String wrappedKeyData, String algorithm, int wrappedKeyType, Key keyToUnWrapWith) throws GeneralSecurityException {
        cipher.init(Cipher.UNWRAP_MODE, keyToUnWrapWith);
        return cipher.unwrap(Base64.decode(wrappedKeyData, Base64.NO_WRAP), algorithm, wrappedKeyType);
    }
}
