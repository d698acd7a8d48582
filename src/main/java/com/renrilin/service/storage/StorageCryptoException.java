/*
 * Unchecked exception for stored values that cannot be protected or unprotected, and for a failed
 * accessible-flag check.
 */
package com.renrilin.service.storage;

/**
 * Stored data cannot be read with this machine's data protector, e.g. the key changed.
 */
public class StorageCryptoException extends RuntimeException {
    public StorageCryptoException(String message) {
        super(message);
    }

    public StorageCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
