package com.renrilin.hash;

import java.io.Serializable;

/**
 * A message digest, e.g. the checksum of an archive key; it travels to the authority with a login.
 */
public interface IDigestValue extends Serializable {

    /**
     * @return the digest as lower-case hexadecimal text
     */
    String getEncoded();
}
