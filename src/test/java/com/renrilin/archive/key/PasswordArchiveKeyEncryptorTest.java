/*
 * Round-trips a freshly made V1 data key through password-based encryption. A second encryptor
 * built with the same password, sharing no state with the first, must recover identical key bytes.
 * One built with a different password must fail with a GeneralSecurityException rather than return
 * a wrong key.
 */
package com.renrilin.archive.key;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renrilin.crypto.jce.JcaCryptoFallback;
import java.security.GeneralSecurityException;
import org.junit.jupiter.api.Test;

class PasswordArchiveKeyEncryptorTest {
    private final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);

    @Test
    void dataKeyOpensOnlyWithItsPassword() throws Exception {
        final IArchiveKey dataKey = factory.createArchiveKeyFactory().createWithoutMetadata();
        final IEncryptedArchiveKey secure =
            factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), "correct horse").encrypt(dataKey);

        final IArchiveKey opened =
            factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), "correct horse").decrypt(secure);
        assertArrayEquals(dataKey.getEncoded(), opened.getEncoded());

        final IArchiveKeyEncryptor other = factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), "battery staple");
        assertThrows(GeneralSecurityException.class, () -> other.decrypt(secure));
    }
}
