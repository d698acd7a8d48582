/*
 * Drives CPService's HTTPS UI endpoints with java.net.http, the way the login UI would. An
 * AuthorityStandIn serves both the peer port and an HTTP site. Before each test, the conf and home
 * system properties go into the temp dir, a free port is picked for the agent's HTTP server, and
 * agent.xml is written with the authority's address and websiteHost. Then the agent starts and a
 * client is built that trusts the agent's keystore. The tests cover registration rules, login
 * tokens, re-login after a restart, restore queueing, the deploy delay and two device-migration
 * paths. In both migration paths an old device first registers directly at the authority.
 */
package com.ixlatra.service.ui.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.lorbetec.service.restore.RestoreLocationSettingKeys;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.peer.ClientPeerLayerFactory;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.backup.WakeupCode;
import com.renrilin.service.storage.AuthorizedService;
import com.renrilin.service.ui.http.KeystoreService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Injector;
import com.google.inject.Key;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Login and registration as the desktop UI drives them, over the agent's HTTPS server, against the stand-in. */
class LoginFlowTest {
    /**
     * The guid and user home the old device registers with in registerOldDevice, expected on this
     * agent after migration.
     */
    private static final long OLD_GUID = 111L;
    private static final String OLD_HOME = "/home/ann-old";
    /**
     * JSON prefix with no closing brace: callers append more fields, or just "}".
     */
    private static final String ANN = "{\"username\":\"ann@example.com\",\"password\":\"secret-pass-1\"";

    /**
     * A snapshot taken at construction and restored in stop, so properties set by a test do not
     * leak into later ones.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private final AuthorityStandIn authority = new AuthorityStandIn("salt", false);
    private CPService app;
    private HttpClient client;
    private String base;
    private int peerPort;

    @TempDir
    Path tmp;

    @BeforeEach
    void start() throws Exception {
        peerPort = authority.start("127.0.0.1", 0);
        int httpPort = authority.startHttp("127.0.0.1", 0);
        System.setProperty("c42.app.conf.path", tmp.resolve("conf").toString());
        System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
        System.setProperty("c42.rootInstall", "false");
        // A ServerSocket on port 0 finds a free port. It closes at the end of the try, leaving
        // that port for the agent's HTTP server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("httpServer-port", Integer.toString(free.getLocalPort()));
        }
        base = "https://127.0.0.1:" + System.getProperty("httpServer-port");
        Files.writeString(tmp.resolve("agent.xml"), "<config><servicePeer><authority address=\"127.0.0.1\" port=\""
                + peerPort + "\"/><centralConfig><websiteHost>http://127.0.0.1:" + httpPort
                + "</websiteHost></centralConfig></servicePeer></config>");
        startAgent();
    }

    /**
     * Also used to restart the agent on the same files, which rebuilds the client against the
     * keystore the new run holds.
     */
    private void startAgent() throws Exception {
        app = new CPService(new String[] {"config=" + tmp.resolve("agent.xml")});
        app.start();
        // The trust store is the agent's own keystore, read from the injector once the app has
        // started, so the client accepts the agent's certificate. init with null key managers
        // sends no client certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(DependencyInjectionBridge.getDependency(KeystoreService.class).getKeystore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
    }

    @AfterEach
    void stop() {
        app.stop();
        authority.stop();
        System.setProperties(saved);
    }

    /**
     * A null token sends no Authorization header, which is how unauthenticated calls are made.
     * Otherwise the header is "token <value>".
     */
    private HttpResponse<String> post(String path, String token, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            request.header("Authorization", "token " + token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Login posts to the v0 endpoint without a token and parses the whole body as a JSON object.
     */
    private JsonObject login(String body) throws Exception {
        return JsonParser.parseString(post("/v0/LoginRequestMessage", null, body).body()).getAsJsonObject();
    }

    /**
     * The id of the first entry in "errors". Fails with an exception if that array is empty.
     */
    private static String error(JsonObject response) {
        return response.getAsJsonArray("errors").get(0).getAsJsonObject().get("id").getAsString();
    }

    /**
     * True while the injector has a binding for AuthorizedService; getExistingBinding returns null
     * when there is none. Registration makes it appear and deauthorize removes it.
     */
    private static boolean authorizedTierRuns() {
        return DependencyInjectionBridge.getDependency(Injector.class).getExistingBinding(Key.get(AuthorizedService.class)) != null;
    }

    @Test
    void registrationAndLoginFollowTheAuthoritysRules() throws Exception {
        // LoginSetup needs no token. Before any login it reports not authenticated, along with the
        // agent's guid.
        JsonObject status = JsonParser.parseString(post("/v1/LoginSetup", null, "").body()).getAsJsonObject();
        assertFalse(status.get("authenticated").getAsBoolean());
        assertEquals(app.getMyGuid(), status.get("guid").getAsLong());

        // Registration rejects a username that is not an email. The next line rejects a password
        // that is too short.
        assertEquals("USERNAME_IS_AN_EMAIL", error(login("{\"username\":\"ann\",\"password\":\"secret-pass-1\",\"register\":true,\"registrationKey\":\"K\"}")));
        assertEquals("INVALID_PASSWORD", error(login("{\"username\":\"ann@example.com\",\"password\":\"short\",\"register\":true,\"registrationKey\":\"K\"}")));
        // A valid registration returns no errors and an httpToken. It also brings up the
        // authorized tier, sets the user and sends this device's config to the authority, which
        // then has a config date for its guid.
        JsonObject registered = login(ANN + ",\"register\":true,\"registrationKey\":\"K\",\"firstName\":\"Ann\"}");
        assertEquals(0, registered.getAsJsonArray("errors").size());
        assertNotNull(registered.get("httpToken"));
        assertTrue(authorizedTierRuns());
        assertEquals("ann@example.com", app.getMyUser().getUsername());
        assertNotNull(authority.getConfigDate(app.getMyGuid()));
        // Registering the same username again is refused.
        assertEquals("BLOCKED_REGISTRATION", error(login(ANN + ",\"register\":true,\"registrationKey\":\"K\"}")));

        // A wrong password gives an error and no token.
        JsonObject wrong = login("{\"username\":\"ann@example.com\",\"password\":\"wrong-pass-1\"}");
        assertEquals("INVALID_PASSWORD", error(wrong));
        assertNull(wrong.get("httpToken"));
        String token = login(ANN + "}").get("httpToken").getAsString();
        // AddRestore without a token is refused with 401. With the token and an empty body it gets
        // 400, so the token was accepted and only the request was rejected.
        assertEquals(401, post("/v1/AddRestore", null, "{}").statusCode());
        assertEquals(400, post("/v1/AddRestore", token, "{}").statusCode());

        // After a restart the same token is still accepted and the authorized tier comes back.
        app.stop();
        startAgent();
        assertTrue(authorizedTierRuns());
        assertEquals(400, post("/v1/AddRestore", token, "{}").statusCode());
        // Polls up to 50 times at 100 ms, about 5 s, for the agent to authenticate again on its
        // own.
        for (int i = 0; i < 50 && !app.getModel().isAuthenticated(); i++) {
            Thread.sleep(100);
        }
        assertTrue(app.getModel().isAuthenticated(), "logged in again by itself with the stored login key");

        // Deauthorizing removes the authorized tier's binding and clears the model's
        // authorization.
        app.deauthorize(null, "test");
        assertFalse(authorizedTierRuns());
        assertFalse(app.getModel().isAuthorized());
    }

    @Test
    void addRestoreQueuesTheJob() throws Exception {
        String token = login(ANN + ",\"register\":true,\"registrationKey\":\"K\"}").get("httpToken").getAsString();
        // The source is this agent's own guid. One file from backup set 1 is selected.
        String request = "{\"userId\": 1, \"sourceId\": " + app.getMyGuid() + ", \"targetId\": 1, \"includeDeleted\": false,"
                + " \"numBytesToRestore\": 10, \"numFilesToRestore\": 1, \"existingFilesRestoreStrategy\": \"SKIP_IF_NEWER\","
                + " \"clientRestoreSubType\": \"STANDARD\", \"useOsUids\": true,"
                + " \"files\": {\"/home/u/a.txt\": {\"backupSetId\": 1, \"timestamp\": 5, \"isFolder\": false, \"selected\": true}}}";
        BackupController backup = app.getBackupController();
        // The 100 ms wait takes any wakeup already due, so the 5000 ms wait after the post is for
        // the one this request causes.
        backup.awaitSelectorWakeup(100);
        HttpResponse<String> response = post("/v1/AddRestore", token, request);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals(WakeupCode.RESTORE_QUEUE_CHANGED, backup.awaitSelectorWakeup(5000));
    }

    @Test
    void loginSetupAsksToWaitWhileADeploymentRuns() throws Exception {
        // The agent is stopped so deploy.properties can be written before it starts again. The
        // "\\n" becomes a newline when the properties are read, so the Linux user script runs
        // "sleep 3", then an echo.
        app.stop();
        Files.writeString(tmp.resolve("conf/deploy.properties"), "userScript.linux=sleep 3\\necho AGENT_USERNAME=ann\n");
        startAgent();
        HttpResponse<String> response = post("/v1/LoginSetup", null, "");
        // While that script runs, LoginSetup answers 503 with DELAY_LOGIN instead of the setup
        // status.
        assertEquals(503, response.statusCode());
        assertTrue(response.body().contains("DELAY_LOGIN"), response.body());
    }

    /** Registers ann with an old device at the authority, as her other computer did; returns its REST token. */
    private String registerOldDevice() throws Exception {
        // A separate client peer layer connects straight to the authority's peer port, as another
        // computer would. It is closed in finally.
        IPeerLayer layer = new ClientPeerLayerFactory().createPeerLayer();
        try {
            RemotePeer cpc = layer.connect(new PeerLocation("127.0.0.1", peerPort), 5000);
            // The password is hashed with the same "salt" the authority was built with, so a later
            // agent login with the plain password matches it.
            CPCLoginMessage register = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL)
                    .username("ann@example.com").password(StringHasher.C42.hash("secret-pass-1", "salt")).register(true)
                    .guid(OLD_GUID).computerName("old").address("127.0.0.1").port(0)
                    .securityMode(CoreStructure.SecurityMode.NOT_SPECIFIED).build();
            CPCLoginResponseMessage answer = new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(cpc, register,
                    MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(5000).sendAndBlock();
            // The old device synced its config, with its own user home, as every authorized device does.
            String oldConfig = app.getConfig().toXmlString().replace("<destinations/>",
                    "<destinations><destination id=\"2\"/></destinations>").replaceFirst("<config version=\"1\">",
                    "<config version=\"1\"><userHome>" + OLD_HOME + "</userHome>");
            // Stored at date 1000 as the old device's config, which is where the migrated login
            // later reads the old user home.
            new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(cpc, new CPCStoreConfigMessage(1000L,
                    oldConfig, false), MessageHandlingTelemeter.noOpTelemeter()).setWaitTime(5000).sendAndBlock();
            // The REST token from the registration answer; the self-service tests pass it as
            // ssoAuthToken.
            return answer.getProperty(AuthorityStandIn.REST_TOKEN_PROPERTY);
        } finally {
            layer.close();
        }
    }

    private void awaitMigratedOntoTheOldDevice() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, until this agent has taken the old guid and
        // is authenticated. The asserts after the loop make a timeout fail plainly.
        for (int i = 0; i < 100 && !(app.getMyGuid() == OLD_GUID && app.getModel().isAuthenticated()); i++) {
            Thread.sleep(100);
        }
        assertEquals(OLD_GUID, app.getMyGuid());
        assertTrue(app.getModel().isAuthenticated());
    }

    @Test
    void authorizedMigrationTakesOverTheOldDevice() throws Exception {
        registerOldDevice();
        String token = login(ANN + "}").get("httpToken").getAsString();
        // A GET on the same endpoint lists the candidate devices, and the old guid must be among
        // them.
        HttpResponse<String> candidates = client.send(HttpRequest.newBuilder(URI.create(base + "/v1/DeviceMigrationAuthorized"))
                .header("Authorization", "token " + token).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(candidates.body().contains(Long.toString(OLD_GUID)), candidates.body());
        // A missing or non-numeric sourceComputerGuid gets 400. A numeric guid the authority does
        // not know gets FLAG_FAILED in the body.
        assertEquals(400, post("/v1/DeviceMigrationAuthorized", token, "{}").statusCode());
        assertEquals(400, post("/v1/DeviceMigrationAuthorized", token, "{\"sourceComputerGuid\":\"abc\"}").statusCode());
        assertTrue(post("/v1/DeviceMigrationAuthorized", token, "{\"sourceComputerGuid\":\"42\"}").body().contains("FLAG_FAILED"));

        assertEquals("{\"success\":true}", post("/v1/DeviceMigrationAuthorized", token,
                "{\"sourceComputerGuid\":\"" + OLD_GUID + "\"}").body());
        awaitMigratedOntoTheOldDevice();
        // Waits up to about 10 s for LoginSetup to stop reporting a migration in progress.
        for (int i = 0; i < 100 && JsonParser.parseString(post("/v1/LoginSetup", null, "").body()).getAsJsonObject()
                .get("authorizedDeviceMigrationInProgress").getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        JsonObject status = JsonParser.parseString(post("/v1/LoginSetup", null, "").body()).getAsJsonObject();
        assertNull(status.get("reauthorizeError"));
        // The old device's backup set goes to the storage server: its files are queued to come back here.
        WakeupCode wakeup = app.getBackupController().awaitSelectorWakeup(5000);
        // Skips other wakeups until the restore-queue one. A null result ends the loop and fails
        // the assert.
        while (wakeup != null && wakeup != WakeupCode.RESTORE_QUEUE_CHANGED) {
            wakeup = app.getBackupController().awaitSelectorWakeup(5000);
        }
        assertEquals(WakeupCode.RESTORE_QUEUE_CHANGED, wakeup);
        // The login that took the old device over read its user home from the authority, so the old home's selection
        // is mapped onto this device's home and the old paths are kept in a Migration set.
        assertEquals(OLD_HOME, app.getSettingsManager().getGeneralSetting(RestoreLocationSettingKeys.SOURCE_USER_HOME));
        // Polls up to about 5 s for the second backup set to appear in the config.
        for (int i = 0; i < 50 && app.getConfig().serviceBackup.backup.backupSets.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, app.getConfig().serviceBackup.backup.backupSets.size());
    }

    @Test
    void selfServiceLoginPausesForTheUsersChoice() throws Exception {
        // The old device's REST token, passed as ssoAuthToken, makes login pause for a device
        // choice instead of authorizing.
        String userToken = registerOldDevice();
        JsonObject paused = login(ANN + ",\"ssoAuthToken\":\"" + userToken + "\"}");
        // The pause is reported as selfServiceCheckJson naming the old guid, together with a token
        // for the choice.
        assertTrue(paused.get("selfServiceCheckJson").getAsString().contains(Long.toString(OLD_GUID)), paused.toString());
        String selectionToken = paused.get("httpToken").getAsString();
        assertFalse(app.getModel().isAuthorized());

        // A fresh token with no pending choice gets NOTHING_PENDING. Choosing guid 42, which is
        // not offered, gets an answer containing SYSTEM.
        String otherToken = app.getHttpTokenAuthorizer().createToken().getValue();
        assertTrue(put("/v1/DeviceMigrationSelfService", otherToken, "{}").body().contains("NOTHING_PENDING"));
        assertTrue(put("/v1/DeviceMigrationSelfService", selectionToken, "{\"selectedComputerGuid\":\"42\"}").body().contains("SYSTEM"));
        HttpResponse<String> chosen = put("/v1/DeviceMigrationSelfService", selectionToken,
                "{\"selectedComputerGuid\":\"" + OLD_GUID + "\"}");
        assertEquals(200, chosen.statusCode(), chosen.body());
        awaitMigratedOntoTheOldDevice();
        // Once the choice is used, nothing is pending any more.
        assertTrue(put("/v1/DeviceMigrationSelfService", otherToken, "{}").body().contains("NOTHING_PENDING"));
    }

    @Test
    void anEmptySelectionLogsInAsANewDevice() throws Exception {
        String selectionToken = login(ANN + ",\"ssoAuthToken\":\"" + registerOldDevice() + "\"}").get("httpToken").getAsString();
        // The guid this agent holds while the choice is pending; an empty selection must keep it.
        long newGuid = app.getMyGuid();
        // An empty selection completes the login as a new device: a new token, the same guid, and
        // authorized.
        HttpResponse<String> added = put("/v1/DeviceMigrationSelfService", selectionToken, "{}");
        assertEquals(200, added.statusCode(), added.body());
        assertTrue(added.body().contains("httpToken"), added.body());
        assertEquals(newGuid, app.getMyGuid());
        assertTrue(app.getModel().isAuthorized());
    }

    /**
     * Unlike post, always sends the Authorization header.
     */
    private HttpResponse<String> put(String path, String token, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "token " + token)
                .PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
