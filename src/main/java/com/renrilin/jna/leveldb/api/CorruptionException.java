/*
 * Extends IOException, so a caller that catches IOException also catches it, and it keeps the
 * underlying cause.
 */
package com.renrilin.jna.leveldb.api;

import java.io.IOException;

/**
 * The database files are damaged: they cannot be opened as they are.
 */
public class CorruptionException extends IOException {
    public CorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
