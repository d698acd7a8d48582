package com.renrilin.archive.key;

/**
 * The generations of archive keys, each with its own {@link IArchiveKeyAbstractFactory}.
 */
public enum ArchiveKeyVersion {
    /** 256-bit AES keys; password protection with PBKDF2-HMAC-SHA256 and AES-GCM. */
    V1
}
