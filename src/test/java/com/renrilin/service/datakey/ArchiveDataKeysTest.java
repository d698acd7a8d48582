/*
 * Checks over a real peer connection that the data keys sent with a registration come back in the
 * login response of a second device of the same user. connect() starts AuthorityStandIn on a free
 * loopback port and opens one connection to it from the client peer layer; close() shuts both.
 * login() builds a manual login message from a new data key and its password-encrypted form, sends
 * it on that connection and blocks for the answer.
 */
package com.renrilin.service.datakey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.jce.JcaCryptoFallback;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data keys a registration sends to the authority stand-in come back to a second device of the user. */
class ArchiveDataKeysTest {
    /**
     * Used twice: to encrypt each new data key, and, hashed with StringHasher.C42, as the login
     * password, so both logins match the registered account.
     */
    private static final String PASSWORD = "Secret-pw-1";

    private final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
    private final AuthorityStandIn authority = new AuthorityStandIn(null, false);
    private final IPeerLayer agentLayer = new ClientPeerLayerFactory().createPeerLayer();
    private RemotePeer cpc;

    @BeforeEach
    void connect() throws Exception {
        final int port = authority.start("127.0.0.1", 0);
        // cpc is the only connection, so both devices' logins travel over it.
        cpc = agentLayer.connect(new PeerLocation("127.0.0.1", port), 5000);
    }

    @AfterEach
    void close() {
        agentLayer.close();
        authority.stop();
    }

    /** A manual login with a new data key, as Authorizer builds it. */
    private CPCLoginResponseMessage login(final long guid, final boolean register) {
        // Every call creates its own data key, so the second login sends a key of its own; the
        // test shows the answer carries the key kept from the registration instead.
        final IArchiveKey dataKey = factory.createArchiveKeyFactory().createWithoutMetadata();
        final IEncryptedArchiveKey secureDataKey =
            factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), PASSWORD).encrypt(dataKey);
        final CPCLoginMessage request = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL)
            .username("ann@example.com").password(StringHasher.C42.hash(PASSWORD)).register(register)
            .registrationKey("KEY").guid(guid).computerName("pc" + guid).address("127.0.0.1")
            .dataKey(dataKey).secureDataKey(secureDataKey).securityKeyType(SecurityKeyType.fromKeys(dataKey, secureDataKey))
            .dataKeyChecksum(dataKey.getHash()).build();
        // Sends on cpc and blocks until the matching response arrives or setWaitTime runs out.
        return new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(cpc, request,
            MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(5000).sendAndBlock();
    }

    @Test
    void secondDeviceGetsTheRegisteredKeys() throws Exception {
        // Guid 1 registers the account; guid 2 then logs in without register, so it must match the
        // stored password hash.
        final ArchiveDataKeys registered = ArchiveDataKeys.fromLoginResponse(login(1L, true));
        final CPCLoginResponseMessage second = login(2L, false);
        assertTrue(second.isSuccess());

        final ArchiveDataKeys keys = ArchiveDataKeys.fromLoginResponse(second);
        assertEquals(SecurityKeyType.PrivatePassword, keys.getSecurityKeyType());
        // The second device receives the registration's key hash, not that of the key it sent.
        assertEquals(registered.getDataKey().getHash().getEncoded(), keys.getDataKey().getHash().getEncoded());
        final IArchiveKey opened =
            factory.createPasswordBasedArchiveKeyEncryptor(new JcaCryptoFallback(), PASSWORD).decrypt(keys.getSecureDataKey());
        // Decrypting the returned secure key with the password yields the returned plain key's
        // bytes, so the two keys handed back belong together.
        assertArrayEquals(keys.getDataKey().getEncoded(), opened.getEncoded());
    }
}
