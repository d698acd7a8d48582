/*
 * Groups the error codes into nested enums by area, and wraps one code with an optional detail in
 * Error. Error.getReauthorizeError scans a set of such codes for the first one that ends this
 * computer's authorization.
 */
package com.ixlatra.common;

import java.io.Serializable;
import java.util.Set;

/**
 * The errors the agent and the authority report, grouped by area. They travel as {@code Enum<?>} values in
 * response error sets.
 */
public final class CPErrors {
    private CPErrors() {
    }

    public enum Global {
        SYSTEM, CPC_UNAVAILABLE, UPGRADING, NOT_AUTHORIZED
    }

    public enum Login {
        CPC_VERSION_NEW,
        AUTO_REGISTER_REQUIRES_REMOTE_DIRECTORY,
        USERNAME_IS_AN_EMAIL,
        INVALID_PASSWORD,
        BLOCKED_REGISTRATION,
        TOO_BUSY,
        DEFERRED_PASSWORD_REQUIRES_EXISTING_USER,
        CLIENTS_BLOCKED,
        REATTEMPT_LOGIN,
        DUPLICATE_GUID,
        SLAVE_CLUSTER
    }

    /** Errors that end this computer's authorization. */
    public enum Reauthorize {
        INVALID_MODEL
    }

    public enum Migration {
        PROACTIVE_MIGRATION_REDIRECT
    }

    public enum Config {
        INVALID_CONFIG, CONFLICTING_CONFIG
    }

    /**
     * One error: its id and an optional detail, such as the address that could not be reached.
     */
    public static class Error implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Typed as any enum, so the constructors also accept constants from outside these groups.
         */
        private final Enum<?> id;
        private final String detail;

        public Error(final Enum<?> id) {
            // An error without detail; toString then prints just the id.
            this(id, null);
        }

        public Error(final Enum<?> id, final String detail) {
            this.id = id;
            this.detail = detail;
        }

        public Enum<?> getId() {
            return id;
        }

        /**
         * The first {@link Reauthorize} error in the set, or null when it holds none.
         */
        public static Reauthorize getReauthorizeError(final Set<Enum<?>> errors) {
            // When the set holds several Reauthorize values, which one comes back depends on the
            // set's iteration order; an empty set gives null.
            for (final Enum<?> error : errors) {
                if (error instanceof Reauthorize reauthorize) {
                    return reauthorize;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Global.SYSTEM with detail "db" prints SYSTEM(db); with no detail it prints just
            // SYSTEM.
            return detail == null ? String.valueOf(id) : id + "(" + detail + ")";
        }
    }
}
