/*
 * An immutable holder for a user's archive key set: the key type, the plain data key and two
 * encrypted forms of it. It is built directly from a login response or from the four stored
 * values. Its toString reports only the data key's hash and whether each encrypted form is
 * present, so logging it prints no key material.
 */
package com.renrilin.service.datakey;

import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;

/**
 * The user's archive data key with its protected forms: the secure data key (encrypted with a password) and the
 * one encrypted with the answer to a security question. Any of them may be null. {@link #toString()} shows no
 * key bytes.
 */
public class ArchiveDataKeys {
    /**
     * None of the four fields is checked for null, and each may be absent, for example when a
     * login response leaves a form out.
     */
    private final SecurityKeyType securityKeyType;
    private final IArchiveKey dataKey;
    private final IEncryptedArchiveKey secureDataKey;
    private final IEncryptedArchiveKey secureDataKeyQA;

    public ArchiveDataKeys(final SecurityKeyType securityKeyType, final IArchiveKey dataKey,
                           final IEncryptedArchiveKey secureDataKey, final IEncryptedArchiveKey secureDataKeyQA) {
        this.securityKeyType = securityKeyType;
        this.dataKey = dataKey;
        this.secureDataKey = secureDataKey;
        this.secureDataKeyQA = secureDataKeyQA;
    }

    /**
     * The keys the authority holds for the user, as a login response hands them to this device.
     */
    public static ArchiveDataKeys fromLoginResponse(final CPCLoginResponseMessage msg) {
        // Copies the four values from the message as they are, so a null in the message becomes a
        // null field.
        return new ArchiveDataKeys(msg.getSecurityKeyType(), msg.getDataKey(), msg.getSecureDataKey(),
            msg.getSecureDataKeyQA());
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public IEncryptedArchiveKey getSecureDataKey() {
        return secureDataKey;
    }

    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    @Override
    public String toString() {
        // For example, a set holding only a secure data key prints dataKeyHash=null,
        // secureDataKeyExists=true and secureDataKeyQAExists=false.
        return "ArchiveDataKeys[securityKeyType=" + securityKeyType
            + ", dataKeyHash=" + (dataKey == null ? null : dataKey.getHash())
            + ", secureDataKeyExists=" + (secureDataKey != null)
            + ", secureDataKeyQAExists=" + (secureDataKeyQA != null) + "]";
    }
}
