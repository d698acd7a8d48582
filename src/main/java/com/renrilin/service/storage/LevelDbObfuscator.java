/*
 * Implements the data protector with AES-GCM. protect draws a new nonce from the SecureRandom on
 * every call, encrypts, and returns the nonce followed by the ciphertext and tag in one array.
 * unprotect splits that array at the nonce length and decrypts the rest. A wrong key or a changed
 * byte makes doFinal throw, and PropertiesVirtualTable turns that into StorageCryptoException.
 */
package com.renrilin.service.storage;

import com.renrilin.crypto.IProtectData;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects local database values with AES-GCM under a key made from the machine (see LevelDbKeyProvider).
 * Each value is stored as a random 12-byte nonce followed by the ciphertext and its tag, so a value made
 * under another key fails to unprotect.
 */
public class LevelDbObfuscator implements IProtectData {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public LevelDbObfuscator(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    @Override
    public byte[] protect(byte[] data) throws GeneralSecurityException {
        byte[] nonce = new byte[NONCE_BYTES];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        byte[] sealed = cipher.doFinal(data);
        // Layout example: a 5-byte value becomes 12 nonce bytes, 5 ciphertext bytes and 16 tag
        // bytes, 33 bytes in all.
        return ByteBuffer.allocate(NONCE_BYTES + sealed.length).put(nonce).put(sealed).array();
    }

    @Override
    public byte[] unprotect(byte[] protectedData) throws GeneralSecurityException {
        // The shortest valid input is 12 nonce bytes plus the 16-byte tag (128 / 8), which is 28
        // bytes for an empty value. Anything shorter is refused before a cipher is built.
        if (protectedData.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new GeneralSecurityException("Protected value is too short, length=" + protectedData.length);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The nonce is read from the first 12 bytes of the input, and only the bytes after it go
        // to doFinal.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, protectedData, 0, NONCE_BYTES));
        return cipher.doFinal(protectedData, NONCE_BYTES, protectedData.length - NONCE_BYTES);
    }
}
