/*
 * Gives one RSA key pair per instance, made lazily. The first get reads both halves from the
 * storage service as Base64 strings. If either half is missing or fails to decode, it makes a new
 * 2048-bit pair and writes both halves back. Later calls return the cached pair. get is
 * synchronized, so two first callers cannot make two different pairs.
 */
package com.renrilin.service.transportkeys;

import com.renrilin.service.storage.UniversalStorageService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;

/**
 * The device's transport key pair, whose public half goes to the authority at login. It is made once and kept
 * in the UDB.
 */
@Singleton
public class TransportKeyRepository {
    /**
     * Storage keys for the two halves, each stored as Base64 text: the public half in X.509
     * encoding and the private half in PKCS#8 encoding.
     */
    static final String PUBLIC_KEY = "transportKeys.public";
    static final String PRIVATE_KEY = "transportKeys.private";
    private static final String ALGORITHM = "RSA";

    private final UniversalStorageService storage;
    private KeyPair keyPair;

    @Inject
    public TransportKeyRepository(UniversalStorageService storage) {
        this.storage = storage;
    }

    public synchronized KeyPair get() {
        if (keyPair == null) {
            // load runs first, and create runs only when load returns empty.
            keyPair = load().orElseGet(this::create);
        }
        return keyPair;
    }

    private Optional<KeyPair> load() {
        Optional<String> publicKey = storage.getPropertyString(PUBLIC_KEY);
        Optional<String> privateKey = storage.getPropertyString(PRIVATE_KEY);
        if (publicKey.isEmpty() || privateKey.isEmpty()) {
            return Optional.empty();
        }
        try {
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            return Optional.of(new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.get()))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.get())))));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad Base64 (IllegalArgumentException) and a bad key encoding are both treated as
            // absence, so create makes a new pair that overwrites the stored halves.
            return Optional.empty();
        }
    }

    private KeyPair create() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(2048);
            KeyPair created = generator.generateKeyPair();
            // The public half is written before the private half. If the second write fails, the
            // next load finds only one half and makes a new pair.
            storage.setPropertyString(PUBLIC_KEY, Base64.getEncoder().encodeToString(created.getPublic().getEncoded()));
            storage.setPropertyString(PRIVATE_KEY, Base64.getEncoder().encodeToString(created.getPrivate().getEncoded()));
            return created;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to make the transport keys", e);
        }
    }
}
