/*
 * Drives real request and response round trips from a client peer layer to an in-process authority
 * over loopback. Each test starts the authority on a free port, connects the agent's layer to it
 * and closes both afterwards, so no state carries between tests. Requests go through
 * BlockingRequester with a five-second wait and cover login with registration, config storage with
 * date conflicts, a stopped authority, and an unsolicited login response pushed to the layer's
 * handler.
 */
package com.ixlatra.common.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Requests to the authority stand-in through the agent's peer layer. */
class BlockingRequesterTest {
    private static final long GUID = 7L;
    private static final String USER = "ann@example.com";

    /**
     * JUnit builds a new instance for each test method, so these initializers run per test and
     * accounts or stored configs never carry over.
     */
    private final AuthorityStandIn authority = new AuthorityStandIn("salt", false);
    private final IPeerLayer agentLayer = new ClientPeerLayerFactory().createPeerLayer();
    private RemotePeer cpc;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the authority bind any free port; start returns the port it got, and the
        // connect call uses it with a 5000 ms timeout.
        final int port = authority.start("127.0.0.1", 0);
        cpc = agentLayer.connect(new PeerLocation("127.0.0.1", port), 5000);
    }

    @AfterEach
    void close() {
        agentLayer.close();
        authority.stop();
    }

    private <Q extends IMessage, R extends IMessage> BlockingRequester<Q, R> requester(final Q request) {
        // Generic so each call site fixes its request and response types; every requester waits at
        // most 5000 ms for its answer.
        return new BlockingRequester<Q, R>(cpc, request, MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(5000);
    }

    private CPCLoginResponseMessage login(final String passwordHash, final boolean register) {
        // Only a registering login carries a registration key; a plain login sends null there.
        final CPCLoginMessage request = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL)
            .username(USER).password(passwordHash).register(register).registrationKey(register ? "KEY" : null)
            .guid(GUID).computerName("laptop").address("127.0.0.1").port(0)
            .securityMode(CoreStructure.SecurityMode.NOT_SPECIFIED).build();
        return this.<CPCLoginMessage, CPCLoginResponseMessage>requester(request).sendAndBlock();
    }

    private CPCConfigResponseMessage storeConfig(final long date, final String xml) {
        return this.<CPCStoreConfigMessage, CPCConfigResponseMessage>requester(new CPCStoreConfigMessage(date, xml, false)).sendAndBlock();
    }

    @Test
    void registrationThenLoginComparesThePasswordHash() {
        assertTrue(login("hash-1", true).isSuccess());

        final CPCLoginResponseMessage ok = login("hash-1", false);
        assertTrue(ok.isSuccess());
        assertNotNull(ok.getLicense());
        assertNotNull(ok.getLoginKey());
        // The social data in the response must hold the user under the returned id, with the
        // username that was registered.
        assertEquals(USER, ok.getSocial().getUser(ok.getUserId()).getUsername());

        final CPCLoginResponseMessage wrong = login("hash-2", false);
        assertFalse(wrong.isSuccess());
        // A wrong hash yields exactly one error, the invalid-password code, and not a larger set
        // that merely contains it.
        assertEquals(Set.of(CPErrors.Login.INVALID_PASSWORD), wrong.errorSet());
    }

    @Test
    void storedConfigIsAnsweredWithSuccess() {
        login("hash-1", true);
        final CPCConfigResponseMessage stored = storeConfig(1000L, "<config/>");
        assertTrue(stored.isSuccess());
        assertEquals(1000L, stored.getConfigDate());
    }

    @Test
    void olderConfigGetsAConflictCarryingTheNewerOne() {
        login("hash-1", true);
        storeConfig(2000L, "<newer/>");
        // A date of 1000 is older than the stored 2000, so the authority refuses it and returns
        // its newer date and XML.
        final CPCConfigResponseMessage conflict = storeConfig(1000L, "<older/>");
        assertTrue(conflict.contains(CPErrors.Config.CONFLICTING_CONFIG));
        assertEquals(2000L, conflict.getConfigDate());
        assertEquals("<newer/>", conflict.getConfigXml());
    }

    @Test
    void stoppedAuthorityGivesNoAnswer() {
        login("hash-1", true);
        authority.stop();
        final BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester =
            requester(new CPCStoreConfigMessage(1000L, "<config/>", false));
        // With the authority stopped, no answer arrives within the wait, so sendAndBlock gives
        // null and getResult holds some non-success outcome.
        assertNull(requester.sendAndBlock());
        assertNotEquals(BlockingRequester.Result.SUCCESS, requester.getResult());
        assertNotNull(requester.getResult());
    }

    @Test
    void pushedLoginResponseGoesToTheRegisteredHandler() throws Exception {
        final CompletableFuture<IMessage> pushed = new CompletableFuture<>();
        // The handler is installed before login so that a message the authority pushes, rather
        // than one answering a request, is caught; it completes the future and returns null.
        agentLayer.setMessageHandler((from, message) -> {
            pushed.complete(message);
            return null;
        });
        login("hash-1", true);
        assertTrue(authority.pushLogin(GUID));
        final CPCLoginResponseMessage response = (CPCLoginResponseMessage) pushed.get(5, TimeUnit.SECONDS);
        assertTrue(response.isSuccess());
        // The pushed message must be tied to the very RemotePeer that the connect call returned.
        assertSame(cpc, response.getRemotePeer());
    }
}
