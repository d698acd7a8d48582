/*
 * Immutable pair of flags that ConfigGroup.readXml consults: fromAuthority decides whether
 * local-only fields are skipped, and strict decides whether a failed child read is rethrown.
 * Instances come only from the nested Builder, because the constructor is private.
 */
package com.renrilin.config;

/**
 * Says how an XML source is merged into a config: where it comes from (a local file or the authority) and
 * whether a value that cannot be read fails the whole read (strict) or is logged and skipped.
 */
public final class ConfigProperties {
    private final boolean fromAuthority;
    private final boolean strict;

    private ConfigProperties(boolean fromAuthority, boolean strict) {
        this.fromAuthority = fromAuthority;
        this.strict = strict;
    }

    /**
     * True for the authority's XML, which does not touch local-only items.
     */
    public boolean isFromAuthority() {
        return fromAuthority;
    }

    public boolean isStrict() {
        return strict;
    }

    @Override
    public String toString() {
        return "ConfigProperties[fromAuthority=" + fromAuthority + ", strict=" + strict + "]";
    }

    /**
     * A plain factory with no state; one Builder can make any number of instances.
     */
    public static class Builder {
        /**
         * For a local XML (the default file, a custom file, the stored copy).
         */
        public ConfigProperties buildLoadFromDisk(boolean strict) {
            // Never marks the source as the authority, so local-only fields are read; the caller
            // picks strictness.
            return new ConfigProperties(false, strict);
        }

        /**
         * For XML from the authority; strict, so a bad value fails the update.
         */
        public ConfigProperties buildAuthorityUpdate() {
            return new ConfigProperties(true, true);
        }
    }
}
