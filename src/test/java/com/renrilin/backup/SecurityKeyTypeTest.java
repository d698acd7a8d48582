/*
 * Checks how SecurityKeyType.fromKeys classifies the pair of a plain data key and its
 * password-encrypted form, built from the V1 factory.
 */
package com.renrilin.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.crypto.jce.JcaCryptoFallback;
import org.junit.jupiter.api.Test;

class SecurityKeyTypeTest {

    @Test
    void typeFollowsWhichKeysThereAre() {
        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final IArchiveKey dataKey = factory.createArchiveKeyFactory().createWithoutMetadata();
        final IEncryptedArchiveKey secure =
            factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), "pw").encrypt(dataKey);

        // The encrypted key decides: whenever it is present the type is PrivatePassword, even with
        // no plain key beside it.
        assertEquals(SecurityKeyType.PrivatePassword, SecurityKeyType.fromKeys(dataKey, secure));
        assertEquals(SecurityKeyType.PrivatePassword, SecurityKeyType.fromKeys(null, secure));
        // A plain data key alone gives AccountPassword, and with neither key there is no type at
        // all, so callers must be ready for null.
        assertEquals(SecurityKeyType.AccountPassword, SecurityKeyType.fromKeys(dataKey, null));
        assertNull(SecurityKeyType.fromKeys(null, null));
    }
}
