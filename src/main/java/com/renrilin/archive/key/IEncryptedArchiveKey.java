package com.renrilin.archive.key;

import java.io.Serializable;

/**
 * An archive key in encrypted form, as an {@link IArchiveKeyEncryptor} made it; only that kind of encryptor with
 * the same secret opens it.
 */
public interface IEncryptedArchiveKey extends Serializable {
}
