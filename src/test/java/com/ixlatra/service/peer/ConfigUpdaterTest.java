/*
 * Tests ConfigUpdater inside a full CPService, started from a custom config that points at an
 * AuthorityStandIn on an OS-chosen port. Before each test the app logs in with registration and is
 * marked authorized. The tests cover a date conflict where the authority holds a newer config, a
 * conflict whose resend fails, a stopped authority, and config pushed from the authority that must
 * persist across a restart. The conf, home and root-install system properties send all files into
 * the JUnit temp dir.
 */
package com.ixlatra.service.peer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ConfigUpdater in the app as main builds it, against the authority stand-in. */
class ConfigUpdaterTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own authority.
     */
    private final AuthorityStandIn authority = new AuthorityStandIn("salt", false);
    private CPService app;
    private long guid;
    private int port;

    @TempDir
    Path tmp;

    @BeforeEach
    void startAppLoggedIn() throws Exception {
        // Port 0 lets the OS choose. The returned port goes into the custom config below.
        port = authority.start("127.0.0.1", 0);
        System.setProperty("c42.app.conf.path", tmp.resolve("conf").toString());
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        System.setProperty("c42.rootInstall", "false");
        Path custom = Files.writeString(tmp.resolve("custom.xml"),
                "<config><servicePeer><authority address=\"127.0.0.1\" port=\"" + port + "\"/></servicePeer></config>");
        app = new CPService(new String[] {"config=" + custom});
        app.start();

        PeerController peer = app.getPeer();
        // The guid the app's injector holds. Login and the own-computer entry use it, so the
        // authority stores config under the same guid that getConfigDate is later asked for.
        guid = DependencyInjectionBridge.getDependency(IdentityInfo.class).getGuid();
        // Registers this guid with the authority over the app's own connection before any config
        // is sent.
        assertTrue(login(peer.connectCPC(true, 5000), true).isSuccess());
        // The model is set to authorized with this computer's guid, as it would be after a real
        // login.
        app.getModel().setAuthorized(true);
        app.getModel().getSocial().setMyComputer(new Computer(guid, "laptop", null, "127.0.0.1", 0, null));
    }

    @AfterEach
    void stop() {
        app.stop();
        authority.stop();
    }

    private CPCLoginResponseMessage login(RemotePeer cpc, boolean register) {
        CPCLoginMessage request = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL)
                .username("ann@example.com").password("hash").register(register).guid(guid).computerName("laptop")
                .address("127.0.0.1").port(0).securityMode(CoreStructure.SecurityMode.NOT_SPECIFIED).build();
        return send(cpc, request);
    }

    /**
     * Blocks for a reply for up to 5000 ms. The reply type R is inferred from the caller's
     * assignment.
     */
    private static <R extends IMessage> R send(RemotePeer cpc, IMessage request) {
        return new BlockingRequester<IMessage, R>(cpc, request, MessageHandlingTelemeter.noOpTelemeter())
                .setWaitTime(5000).sendAndBlock();
    }

    private ServiceConfig config() {
        return app.getConfig();
    }

    @Test
    void aConflictAppliesTheAuthorityConfigAndResendsWithABumpedDate() {
        // The first send stores date 5000 at the authority.
        config().configDateMs.setValue(5000L);
        assertTrue(app.getConfigUpdater().sendAndBlock(5000).isSuccess());

        // The local date 1000 is now older than the authority's 5000, so the next send conflicts.
        // The local useProxy change is dropped for the authority's false, and the config is resent
        // with 5000 + 1 = 5001, which the authority then stores.
        config().configDateMs.setValue(1000L);
        config().servicePeer.useProxy.setValue(true);
        assertTrue(app.getConfigUpdater().sendAndBlock(5000).isSuccess());
        assertFalse(config().servicePeer.useProxy.getValue());
        assertEquals(5001L, config().configDateMs.getValue());
        assertEquals(5001L, authority.getConfigDate(guid));
    }

    @Test
    void aConflictWhoseResendFailsIsNoSuccess() {
        config().configDateMs.setValue(5000L);
        assertTrue(app.getConfigUpdater().sendAndBlock(5000).isSuccess());
        config().configDateMs.setValue(1000L);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Anonymous subclass that counts requests so it can stop the authority just before the
        // resend.
        ConfigUpdater updater = new ConfigUpdater(app, executor) {
            private int sends;

            @Override
            protected BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> getBlockingRequester(
                    RemotePeer cpcPeer, CPCStoreConfigMessage request) {
                // sends++ == 1 holds only on the second call: the first is the original send that
                // meets the conflict, the second is the resend.
                if (sends++ == 1) {
                    authority.stop();
                }
                // A 1000 ms wait lets the failed resend end well inside the 5000 ms given to
                // sendAndBlock.
                return super.getBlockingRequester(cpcPeer, request).setWaitTime(1000);
            }
        };
        // This updater is not built by the app, so its config source is taken from the injector by
        // hand.
        updater.setConfigProvider(DependencyInjectionBridge.getDependency(IServiceConfig.class));
        try {
            assertFalse(updater.sendAndBlock(5000).isSuccess());
        } finally {
            // shutdownNow in finally stops the executor's thread even when the assertion fails.
            executor.shutdownNow();
        }
    }

    @Test
    void aStoppedAuthorityIsNoSuccess() {
        config().configDateMs.setValue(1000L);
        authority.stop();
        ConfigUpdater.Result result = app.getConfigUpdater().sendAndBlock(2000);
        assertFalse(result.isSuccess());
        // Any of the three failure kinds passes. result.toString() is the failure message if none
        // holds.
        assertTrue(result.isDisconnect() || result.isTimeout() || result.isFail(), result.toString());
    }

    @Test
    void configFromTheAuthorityIsAppliedAndPersisted() throws Exception {
        // The replace needs the exact element text; if it were absent, the XML would go through
        // unchanged and the assertion below would fail.
        String xml = config().toXmlString().replace("<useProxy>false</useProxy>", "<useProxy>true</useProxy>");
        // Returns a future; get waits at most 5 s for the config to be applied.
        app.getConfigUpdater().applyConfigFromAuthority(xml, 7000L, "test").get(5, TimeUnit.SECONDS);
        assertTrue(config().servicePeer.useProxy.getValue());

        // Default config from the authority applied later sets useProxy back to false.
        app.getConfigUpdater().applyDefaultConfigFromAuthority(
                xml.replace("<useProxy>true</useProxy>", "<useProxy>false</useProxy>")).get(5, TimeUnit.SECONDS);
        assertFalse(config().servicePeer.useProxy.getValue());
        app.stop();

        // Restarted with no custom config but the same conf path property, so only what was
        // persisted can explain the values checked next.
        app = new CPService(new String[0]);
        app.start();
        assertNotNull(config().configDateMs.getValue());
        assertFalse(config().servicePeer.useProxy.getValue());
    }
}
