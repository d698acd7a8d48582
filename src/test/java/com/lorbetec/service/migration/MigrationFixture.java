/*
 * Builds the shared environment for the migration tests. It sets system properties so AgentPaths
 * resolves under the temporary folder, and opens a UniversalStorageService there. It starts the
 * authority's peer and HTTP sides on free ports, connects a client peer, and points a
 * ServiceConfig's website host at the HTTP port. Order matters: the properties must be set before
 * AgentPaths is created, and the authority must listen before the connect. close undoes all of it
 * and puts back the original property values.
 */
package com.lorbetec.service.migration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.lorbetec.io.FilePermissionService;
import com.lorbetec.service.AgentPaths;
import com.renrilin.io.AgentFileUtilityService;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.service.storage.LevelDbObfuscator;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.SystemPropertiesService;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The agent's paths and UDB in a temporary folder, the authority stand-in with its HTTP side, and a service config
 * pointing at it, for the migration tests.
 */
final class MigrationFixture implements AutoCloseable {
    /**
     * Started in the constructor and stopped in close.
     */
    final AuthorityStandIn authority = new AuthorityStandIn(null, false);
    final AgentPaths paths;
    final UniversalStorageService udb;
    final ServiceConfig config;
    /** The IServiceConfig methods called other than getConfig, such as the saves. */
    final List<String> configCalls = new CopyOnWriteArrayList<>();
    final IServiceConfig serviceConfig;
    /**
     * Original values of the properties this fixture sets, with null where a property was absent.
     */
    private final Map<String, String> saved = new HashMap<>();
    private final IPeerLayer agentLayer = new ClientPeerLayerFactory().createPeerLayer();
    /**
     * Peer connection to the authority; every login goes over it.
     */
    private final RemotePeer cpc;

    MigrationFixture(Path tmp) throws Exception {
        set("c42.app.conf.path", tmp.resolve("app/conf").toString());
        set("user.home", tmp.resolve("home").toString());
        set("c42.rootInstall", "false");
        // Created only after the properties are set, so its directories fall under the temporary
        // folder.
        paths = new AgentPaths();
        udb = new UniversalStorageService(new LevelDbObfuscator(new byte[32]), paths,
                new FilePermissionService(new AgentFileUtilityService(), new SystemPropertiesService()));
        udb.startAsync().awaitRunning();
        // Port 0 lets the system pick a free port, and start returns the bound one. The connect
        // waits up to 5000 ms.
        cpc = agentLayer.connect(new PeerLocation("127.0.0.1", authority.start("127.0.0.1", 0)), 5000);
        config = new ServiceConfig(null, paths.getConfDirectory(), "LorbeTec");
        config.servicePeer.centralConfig.websiteHost.setValue("http://127.0.0.1:" + authority.startHttp("127.0.0.1", 0));
        // getConfig returns the live config so tests can inspect what the code changed. Every
        // other call returns null and is appended to configCalls in order.
        serviceConfig = fake(IServiceConfig.class, name -> {
            if (name.equals("getConfig")) {
                return config;
            }
            configCalls.add(name);
            return null;
        });
    }

    private void set(String key, String value) {
        // putIfAbsent keeps the first original value if a key is set twice.
        saved.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Function<String, Object> answer) {
        // Answers by method name alone, ignoring arguments. toString gives the interface's simple
        // name, so printing a proxy never reaches the answer function.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("toString") ? type.getSimpleName() : answer.apply(method.getName()));
    }

    /**
     * Logs the device in as ann (registering her first when asked), completing the migration when one is given;
     * returns the answer, which carries the device's REST token.
     */
    CPCLoginResponseMessage login(long guid, boolean register, String deviceMigrationGuid) {
        // The same test user and password every time. register is true only for the first login,
        // and deviceMigrationGuid is null for an ordinary login.
        CPCLoginMessage request = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL)
                .username("ann@example.com").password("hash").register(register).guid(guid).computerName("pc-" + guid)
                .address("127.0.0.1").port(0).securityMode(CoreStructure.SecurityMode.NOT_SPECIFIED)
                .deviceMigrationGuid(deviceMigrationGuid).build();
        // Blocks up to 5000 ms for the authority's answer.
        CPCLoginResponseMessage response = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(cpc, request,
                MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(5000).sendAndBlock();
        // An unsuccessful login fails the test, with the answer's text as the message.
        assertTrue(response.isSuccess(), response.toString());
        return response;
    }

    /** The device's REST token after a login. */
    String token(long guid, boolean register) {
        // An ordinary login with no migration, keeping only its REST token.
        return login(guid, register, null).getProperty(AuthorityStandIn.REST_TOKEN_PROPERTY);
    }

    @Override
    public void close() {
        // The peer layer closes before the authority stops, then the udb is stopped.
        agentLayer.close();
        authority.stop();
        udb.stopAsync().awaitTerminated();
        // Properties that were absent before are cleared rather than set, so later tests see the
        // original environment.
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }
}
