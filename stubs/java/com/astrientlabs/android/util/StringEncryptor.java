/*
 * Stand-in for the com.astrientlabs.android.util library: the password-based encryption the app
 * uses for objects it posts to its backend (tags-add, tags-delete). The stand-in backend server
 * reads them back with decryptToString.
 */
package com.astrientlabs.android.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding with the key SHA-256(password as UTF-8) and a random 16-byte IV. The
 * text form is URL-safe Base64 (no padding) of IV followed by the cipher text.
 */
public class StringEncryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecureRandom random = new SecureRandom();

    /** Encrypts data with password and returns the text form. */
    public String encryptToString(String password, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(password), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(data);
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    /** Reads back text made by encryptToString with the same password, as UTF-8 text. */
    public String decryptToString(String password, String data) throws GeneralSecurityException {
        byte[] all = Base64.getUrlDecoder().decode(data.trim());
        if (all.length < 32) {
            throw new GeneralSecurityException("encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(password), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String password) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
