/*
 * Decides FIPS mode once, at construction, from the JVM's installed security providers, and
 * supplies a Guice module that binds the crypto fallback to the JCA implementation. The platform
 * injector installs that module and uses this instance to answer isFips.
 */
package com.renrilin.service.crypto;

import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.crypto.jce.JcaCryptoFallback;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

import jakarta.inject.Singleton;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;

/**
 * Made before the platform injector, which installs {@link #getModule()} and binds this instance as the
 * {@link CryptoConfigurator}.
 */
public class CryptoConfiguratorImpl implements CryptoConfigurator {

    private final boolean fips;

    public CryptoConfiguratorImpl() {
        // FIPS mode is when the JVM's most preferred provider is a FIPS provider (e.g. SunPKCS11-NSS-FIPS).
        Provider[] providers = Security.getProviders();
        // Only the first and most preferred provider is checked, and with no providers installed
        // the result is false. For example, a first provider named SunPKCS11-NSS-FIPS gives true,
        // while SUN in first place gives false even if a FIPS provider follows it. Locale.ROOT
        // keeps the upper-casing independent of the default locale.
        this.fips = providers.length > 0 && providers[0].getName().toUpperCase(Locale.ROOT).contains("FIPS");
    }

    @Override
    public boolean isFips() {
        return fips;
    }

    /**
     * @return the bindings of the crypto primitives: {@link ICode42CryptoFallback} on the JVM's providers
     */
    public Module getModule() {
        // Each call returns a new module object; only one of them should be installed, because
        // Guice rejects a duplicate binding of the same key.
        return new AbstractModule() {
            @Override
            protected void configure() {
                // The singleton scope means the whole injector shares one JcaCryptoFallback.
                bind(ICode42CryptoFallback.class).to(JcaCryptoFallback.class).in(Singleton.class);
            }
        };
    }
}
