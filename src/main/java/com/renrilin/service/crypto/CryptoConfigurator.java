package com.renrilin.service.crypto;

/**
 * Tells how the agent's cryptography is set up.
 */
public interface CryptoConfigurator {

    /**
     * @return true when the JVM's cryptography runs in FIPS mode
     */
    boolean isFips();
}
