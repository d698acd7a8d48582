/*
 * Starts the whole agent against an in-process authority and a temp directory. It then checks the
 * dependency bindings, that a saved config reaches the authority and survives a restart, and how
 * REST requests are addressed both directly and through a fetched PAC file. Setup moves the
 * config, home and install-mode system properties into the temp folder and writes a custom XML
 * that names the authority's port. Teardown stops the agent and the authority, then puts back the
 * system properties copied when the test instance was built.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.rest.requester.RestResponse;
import com.renrilin.service.rest.RestRequestService;
import com.renrilin.service.storage.UniversalStorageService;
import com.lorbetec.service.AgentPaths;
import com.google.common.eventbus.EventBus;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent as main builds it: the platform tier, its stored state, and its outbound connections. */
class CPServiceTest {
    private final AuthorityStandIn authority = new AuthorityStandIn("salt", false);
    private CPService app;
    private int port;

    @TempDir
    Path tmp;

    /**
     * Cloned at construction, which JUnit does once per test, so each teardown restores exactly
     * the properties that were present before that test's setup changed them.
     */
    private final java.util.Properties saved = (java.util.Properties) System.getProperties().clone();

    @BeforeEach
    void start() throws Exception {
        port = authority.start("127.0.0.1", 0);
        System.setProperty("c42.app.conf.path", tmp.resolve("conf").toString());
        // createDirectories returns the path, so the home folder exists before the agent reads
        // user.home.
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        System.setProperty("c42.rootInstall", "false");
        // The authority's port is known only after start, so the XML is written here and handed
        // over as the config= argument.
        Path custom = Files.writeString(tmp.resolve("custom.xml"),
                "<config><servicePeer><authority address=\"127.0.0.1\" port=\"" + port + "\"/></servicePeer></config>");
        app = new CPService(new String[] {"config=" + custom});
        app.start();
    }

    @AfterEach
    void stop() {
        app.stop();
        authority.stop();
        System.setProperties(saved);
    }

    private static <R extends IMessage> R send(RemotePeer cpc, IMessage request) {
        return new BlockingRequester<IMessage, R>(cpc, request, MessageHandlingTelemeter.noOpTelemeter())
                .setWaitTime(5000).sendAndBlock();
    }

    private static IMessage login(long guid) {
        // register(true) has a fresh authority create the account on this first login.
        return new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL).username("ann@example.com")
                .password("hash").register(true).guid(guid).computerName("laptop").address("127.0.0.1").port(0)
                .securityMode(CoreStructure.SecurityMode.NOT_SPECIFIED).build();
    }

    @Test
    void aSavedConfigReachesTheAuthorityAndARestartReadsTheStoredStateBack() throws Exception {
        // Each lookup through DependencyInjectionBridge must return the same object the app
        // exposes, which shows that the app and the injector share one instance.
        assertTrue(DependencyInjectionBridge.getDependency(UniversalStorageService.class).isAvailable());
        assertSame(app.getEventBus(), DependencyInjectionBridge.getDependency(EventBus.class));
        assertSame(app.getConfigUpdater(), DependencyInjectionBridge.getDependency(ConfigUpdater.class));
        assertSame(app.getConfig(), DependencyInjectionBridge.getDependency(IServiceConfig.class).getConfig());
        assertFalse(app.getConfig().serviceBackup.backup.backupSets.isEmpty());

        long guid = app.getMyGuid();
        PeerController peer = new PeerController(new ClientPeerLayerFactory().createPeerLayer(),
                DependencyInjectionBridge.getDependency(IServiceConfig.class));
        app.setPeer(peer);
        // Logs in with the app's own guid, then marks the model authorized and records this
        // computer, all before the config save that is expected to reach the authority.
        send(peer.connectCPC(true, 5000), login(guid));
        app.getModel().setAuthorized(true);
        app.getModel().getSocial().setMyComputer(new Computer(guid, "laptop", null, "127.0.0.1", 0, null));

        app.getConfig().configDateMs.setValue(1000L);
        DependencyInjectionBridge.getDependency(IServiceConfig.class).saveConfig();
        // Polls every 100 ms, for up to about 10 s, until the authority holds a config date for
        // this guid.
        for (int i = 0; i < 100 && authority.getConfigDate(guid) == null; i++) {
            Thread.sleep(100);
        }
        // Setting 1000 and saving yields 1001 at the authority, so saving advances the date by one
        // before the upload.
        assertEquals(1001L, authority.getConfigDate(guid));

        app.stop();
        // There is no config= argument this time: the guid, the saved date and the authority
        // address must all come from the state stored by the first run.
        app = new CPService(new String[0]);
        app.start();
        assertEquals(guid, app.getMyGuid());
        assertEquals(1001L, app.getConfig().configDateMs.getValue());
        assertEquals("127.0.0.1", app.getConfig().servicePeer.authority.getValue().getAddress());
    }

    @Test
    void restRequestsCarryTheAgentsUserAgentAndFollowTheFetchedPacFile() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 picks a free port, and the address is built from the port actually bound.
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // The same server serves the PAC file, which names it as the proxy, so as a proxy it sees the absolute URL.
        byte[] pac = ("function FindProxyForURL(url, host) { return \"PROXY " + address.substring(7) + "\"; }").getBytes();
        server.createContext("/", exchange -> {
            boolean pacFile = exchange.getRequestURI().toString().equals("/p.pac");
            if (!pacFile) {
                seen.add(exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestURI());
            }
            // A length of -1 tells HttpExchange there is no body, so every request other than the
            // PAC file gets an empty 200.
            exchange.sendResponseHeaders(200, pacFile ? pac.length : -1);
            exchange.getResponseBody().write(pacFile ? pac : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            app.getConfig().servicePeer.centralConfig.websiteHost.setValue(address);
            RestRequestService rest = DependencyInjectionBridge.getDependency(RestRequestService.class);
            RestResponse direct = rest.getUnauthenticatedAuthorityRestRequester().get("/api/ping").execute();
            assertEquals(200, direct.getStatus());
            // A direct request reaches the server with the path alone, and its User-Agent header
            // must be the agent's own string.
            assertEquals(RestRequestService.getUserAgent() + " /api/ping", seen.get(0));
            assertTrue(seen.get(0).startsWith("BackupAgent/1.0.0.1 ("));

            Path pacFile = DependencyInjectionBridge.getDependency(AgentPaths.class).getPacFile();
            app.getConfig().servicePeer.useProxy.setValue(true);
            app.getConfig().servicePeer.remotePACFileUrl.setValue(address + "/p.pac");
            DependencyInjectionBridge.getDependency(IServiceConfig.class).saveConfig();
            // The PAC file is fetched after the save rather than during it, so this waits up to
            // about 5 s for the file to appear on disk.
            for (int i = 0; i < 50 && !Files.exists(pacFile); i++) {
                Thread.sleep(100);
            }
            // The .invalid domain is reserved and never resolves, so a 200 here can only come
            // through the proxy the PAC file names.
            app.getConfig().servicePeer.centralConfig.websiteHost.setValue("http://authority.invalid");
            assertEquals(200, rest.getUnauthenticatedAuthorityRestRequester().get("/api/ping").execute().getStatus());
            assertNotNull(seen.get(1));
            assertTrue(seen.get(1).endsWith("http://authority.invalid/api/ping"), seen.get(1));
        } finally {
            server.stop(0);
        }
    }
}
