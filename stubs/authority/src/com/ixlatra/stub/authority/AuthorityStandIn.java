/*
 * A stand-in for the authority server ("CPC" in the code), for tests and local runs. It listens on the address
 * and port it is given (loopback) and speaks the agent's peer protocol with the product's own message classes.
 * It keeps its state in memory: the sign-in rules, the registered users with the password hash and the data keys
 * each sent first (handed back at every later login, as the user's archives need the same key), the devices with the login key issued to each and the newest config each stored. It is a sign-in stand-in, not a
 * licence server: the licence it sends grants no licensed feature.
 *
 * Its HTTP side (com.sun.net.httpserver, on the address it is given and a port of its own) serves the agent's REST
 * calls: PUT /api/v3/agent/checkUpgrade answers an upgrade check by comparing the version the agent reports with
 * the version the stand-in was started with, and GET /api/v3/agent/patch/VERSION serves that version's patch file,
 * whose SHA-256 digest the check answer carries; it accepts any Bearer token, and refuses a request without one
 * with 401.
 *
 * Device migration: every login hands the device a REST token (login response property cpc.authToken), which
 * names the device on its REST calls (Bearer) and names its user as a self-service user token. Under
 * /api/v3/device/migration the stand-in answers whether a new device may replace one of its user's devices
 * (self-service-check), flags the replacement (self-service-flag, or {guid}/authorized-flag from a logged-in
 * device), lists the candidates, and keeps the target metadata and the restores recorded for a migration. A login
 * carrying a migration guid is answered with that guid when the migration is its user's and takes over that device;
 * from then on the settings (GET /api/v3/agent/settings) of the device that took over name the old device's user
 * home, as the config it last stored gave it (device_migration_source_userHome).
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ixlatra.stub.authority.AuthorityStandIn
 *            -Dexec.args="127.0.0.1 4282 [--salt=SALT] [--deferred-allowed] [--http-port=PORT]
 *                         [--upgrade-version=VERSION --patch=FILE]"
 * then type "push GUID" to push a login response to that connected device.
 */
package com.ixlatra.stub.authority;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.License;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoMessage;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

public class AuthorityStandIn {
    private static final Logger log = LoggerFactory.getLogger(AuthorityStandIn.class, "AUTHORITY:: ");
    static final long AUTHORITY_GUID = 1L;
    static final long REAUTHORIZE_INTERVAL_MILLIS = 60 * 60 * 1000L;
    private static final String DEFERRED_PASSWORD = "${deferred}";
    private static final int LOGIN_KEY_BYTES = 32;
    static final String CHECK_UPGRADE_PATH = "/api/v3/agent/checkUpgrade";
    static final String PATCH_PATH = "/api/v3/agent/patch/";
    /** The minutes until an agent's next upgrade check, as every answer gives them. */
    public static final int UPGRADE_CHECK_FREQUENCY_IN_MINUTES = 60;
    private static final long BYTES_PER_MB = 1024L * 1024L;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String MIGRATION_PATH = "/api/v3/device/migration/";
    /** The login response property that carries the device's REST token. */
    public static final String REST_TOKEN_PROPERTY = "cpc.authToken";
    private static final int REST_TOKEN_BYTES = 16;

    /** The upgrade offered to older agents: its version, patch file, and the patch's digest when offered. */
    private record Upgrade(String version, long versionNumber, Path patch, byte[] digest) {
    }

    /** A registered user and the password hash it registered with. */
    private record Account(User user, String passwordHash) {
    }

    /** The data keys of a user, as its first login that carried any sent them. */
    private record DataKeys(SecurityKeyType securityKeyType, IArchiveKey dataKey, IEncryptedArchiveKey secureDataKey) {
    }

    /** A device that logged in, and what the authority keeps for it. */
    private static final class Device {
        final long guid;
        Account account;
        String name;
        String serialNumber;
        String address;
        int port;
        byte[] loginKey;
        Long configDate;
        String configXml;
        RemotePeer peer;
        String restToken;
        long creationDate;
        long lastActivityDate;

        Device(final long guid) {
            this.guid = guid;
        }
    }

    /**
     * A device migration of a user: the new device takes over the old device's guid and archives. Its restores are
     * those the new device recorded.
     */
    private static final class Migration {
        final String guid;
        final Account account;
        final long oldDeviceGuid;
        final long newDeviceGuid;
        boolean completed;
        /** The user home of the config the old device last stored, as it was when the migration completed. */
        String sourceUserHome;
        Map<String, Object> targetMetadata;
        final Set<Long> restoreIds = new LinkedHashSet<>();

        Migration(final String guid, final Account account, final long oldDeviceGuid, final long newDeviceGuid) {
            this.guid = guid;
            this.account = account;
            this.oldDeviceGuid = oldDeviceGuid;
            this.newDeviceGuid = newDeviceGuid;
        }
    }

    private final AuthorizeRules rules;
    private final PeerLayer layer = new PeerLayer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Device> devices = new HashMap<>();
    private final Map<String, DataKeys> dataKeys = new HashMap<>();
    private final Map<String, Device> restTokens = new HashMap<>();
    private final Map<String, Migration> migrations = new LinkedHashMap<>();
    private int nextUserId = 1;
    private long socialNetworkDate;
    private String address;
    private int port;
    private volatile HttpServer http;
    private volatile Upgrade upgrade;
    /** The shortest password a registration may choose at this authority. */
    static final int MIN_PASSWORD_LENGTH = 8;
    private static final long PUSH_DELAY_MILLIS = 500;
    static final String SETTINGS_PATH = "/api/v3/agent/settings";
    /** The general setting that names the old device's user home to the device that took it over. */
    static final String SOURCE_USER_HOME_SETTING = "device_migration_source_userHome";
    /** The storage server every device of the organization backs up to. */
    static final long DESTINATION_GUID = 2L;
    /** The organization's default config: backup set 1 goes to the storage server. */
    static final String DEFAULT_CONFIG_XML = "<config version=\"1\"><serviceBackup><backup><backupSets><backupSet id=\"1\">"
        + "<destinations><destination id=\"" + DESTINATION_GUID + "\"/></destinations></backupSet></backupSets></backup>"
        + "</serviceBackup></config>";

    /**
     * @param salt the salt agents hash passwords with, or null for none
     * @param deferredAllowed whether an auto-registration may use a deferred password
     */
    public AuthorityStandIn(final String salt, final boolean deferredAllowed) {
        this.rules = new AuthorizeRules(salt, deferredAllowed, MIN_PASSWORD_LENGTH);
    }

    /**
     * Starts listening; port 0 picks a free one. Returns the port.
     */
    public synchronized int start(final String address, final int port) throws IOException {
        layer.setMessageHandler(this::handle);
        this.address = address;
        this.port = layer.listen(address, port);
        return this.port;
    }

    /**
     * Starts the HTTP side on the address; port 0 picks a free one. Returns the port.
     */
    public synchronized int startHttp(final String address, final int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext(CHECK_UPGRADE_PATH, this::checkUpgrade);
        http.createContext(PATCH_PATH, this::servePatch);
        http.createContext(MIGRATION_PATH, this::migration);
        http.createContext(SETTINGS_PATH, this::settings);
        http.start();
        return http.getAddress().getPort();
    }

    /**
     * Offers agents older than the version an upgrade to it. The patch's digest is taken now; the file is served
     * as it is at each download.
     *
     * @param version the version text, such as "1.1.0"
     */
    public void offerUpgrade(final String version, final Path patch) throws IOException {
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(patch));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        upgrade = new Upgrade(version, versionNumber(version), patch, digest);
    }

    /**
     * The number an agent reports as its version.longForm: major * 1,000,000 + minor * 1,000 + patch.
     */
    private static long versionNumber(final String version) {
        long number = 0;
        for (String part : version.split("-")[0].split("\\.")) {
            number = number * 1000 + Long.parseLong(part);
        }
        return number;
    }

    /**
     * Stops listening and drops every connection.
     */
    public void stop() {
        layer.close();
        if (http != null) {
            http.stop(0);
        }
    }

    /**
     * Pushes a login response, as after a login, to the device with this guid. Returns false when that device is
     * not connected.
     */
    /**
     * After a login that takes over a device in a migration, the authority pushes the authorization to the
     * device once the login answer is on its way.
     */
    private void pushLoginSoon(final long guid) {
        final Thread push = new Thread(() -> {
            try {
                Thread.sleep(PUSH_DELAY_MILLIS);
                pushLogin(guid);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (final MessageException e) {
                log.warn("Unable to push the login to {}", guid, e);
            }
        }, "push-login-" + guid);
        push.setDaemon(true);
        push.start();
    }

    public synchronized boolean pushLogin(final long guid) throws MessageException {
        final Device device = devices.get(guid);
        if (device == null || device.peer == null || !device.peer.isConnected()) {
            return false;
        }
        device.peer.getSession().sendMessage(loginResponse(device));
        log.info("Pushed a login response to {}", guid);
        return true;
    }

    private synchronized IMessage handle(final RemotePeer from, final IMessage message) {
        log.info("From {}: {}", from.getPrimaryLocation(), message);
        if (message instanceof CPCAuthRulesRequestMessage) {
            return new CPCAuthRulesResponseMessage(rules);
        } else if (message instanceof CPCLoginMessage login) {
            return login(from, login);
        } else if (message instanceof CPCStoreConfigMessage store) {
            return storeConfig(from, store);
        } else if (message instanceof ProtoMessage) {
            log.info("Nothing to answer to {}", message);
            return null;
        }
        log.warn("Unknown message {}", message.getClass().getName());
        return null;
    }

    private CPCLoginResponseMessage login(final RemotePeer from, final CPCLoginMessage request) {
        final boolean auto = request.getLoginType() == CPCLoginMessage.LoginType.AUTO;
        final Enum<?> refusal = auto ? checkAutoLogin(request) : checkManualLogin(request);
        if (refusal != null) {
            final CPCLoginResponseMessage answer = new CPCLoginResponseMessage();
            answer.errorSet().add(refusal);
            return answer;
        }
        Device device = devices.get(request.getGuid());
        if (device == null) {
            device = new Device(request.getGuid());
            device.creationDate = System.currentTimeMillis();
            devices.put(device.guid, device);
            socialNetworkDate = System.currentTimeMillis();
        }
        device.account = accounts.get(request.getUsername());
        device.lastActivityDate = System.currentTimeMillis();
        device.name = request.getComputerName();
        device.serialNumber = request.getComputerSerialNumber();
        device.address = request.getAddress();
        device.port = request.getPort();
        device.peer = from;
        if (!auto) {
            device.loginKey = new byte[LOGIN_KEY_BYTES];
            random.nextBytes(device.loginKey);
            if (request.getDataKey() != null || request.getSecureDataKey() != null) {
                dataKeys.putIfAbsent(request.getUsername(),
                    new DataKeys(request.getSecurityKeyType(), request.getDataKey(), request.getSecureDataKey()));
            }
        }
        // A device keeps the REST token it was first issued; each login hands it back.
        if (device.restToken == null) {
            device.restToken = newRestToken();
            restTokens.put(device.restToken, device);
        }
        final CPCLoginResponseMessage answer = loginResponse(device);
        final Migration migration = request.getDeviceMigrationGuid() == null ? null : migrations.get(request.getDeviceMigrationGuid());
        if (migration != null && migration.account == device.account && migration.oldDeviceGuid == device.guid) {
            if (!migration.completed) {
                migration.sourceUserHome = userHome(device.configXml);
            }
            migration.completed = true;
            answer.setDeviceMigrationGuid(migration.guid);
            log.info("Device {} took over {} in migration {}", migration.newDeviceGuid, device.guid, migration.guid);
            pushLoginSoon(device.guid);
        }
        return answer;
    }

    private String newRestToken() {
        final byte[] token = new byte[REST_TOKEN_BYTES];
        random.nextBytes(token);
        return HexFormat.of().formatHex(token);
    }

    /**
     * A registration creates the user with the hash it sent, once per name; a login compares the hash. A deferred
     * password (auto-registration, where allowed) only signs in a user that exists.
     */
    private Enum<?> checkManualLogin(final CPCLoginMessage request) {
        final Account account = accounts.get(request.getUsername());
        if (request.isRegister() && DEFERRED_PASSWORD.equals(request.getPassword())) {
            if (!rules.isDeferredAllowed()) {
                return CPErrors.Login.BLOCKED_REGISTRATION;
            }
            return account == null ? CPErrors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER : null;
        }
        if (request.isRegister()) {
            if (account != null) {
                return CPErrors.Login.BLOCKED_REGISTRATION;
            }
            final User user = new User(nextUserId++, request.getUsername(), request.getFirstName(), request.getLastName());
            accounts.put(user.getUsername(), new Account(user, request.getPassword()));
            socialNetworkDate = System.currentTimeMillis();
            return null;
        }
        final boolean match = account != null && request.getPassword() != null && request.getPassword().equals(account.passwordHash());
        return match ? null : CPErrors.Login.INVALID_PASSWORD;
    }

    /**
     * The user, the device guid and the login key last issued to that device must all match.
     */
    /**
     * An automatic login names a device of the user and carries that device's login key; a device taking over
     * its user's old device in a migration carries its own login key and the migration's guid.
     */
    private Enum<?> checkAutoLogin(final CPCLoginMessage request) {
        final Account account = accounts.get(request.getUsername());
        final Device device = devices.get(request.getGuid());
        final Migration migration = request.getDeviceMigrationGuid() == null ? null : migrations.get(request.getDeviceMigrationGuid());
        final Device keyHolder = migration != null && migration.oldDeviceGuid == request.getGuid()
            ? devices.get(migration.newDeviceGuid) : device;
        final boolean match = account != null && device != null && device.account == account && keyHolder != null
            && keyHolder.loginKey != null && request.getLoginKey() != null
            && Arrays.equals(keyHolder.loginKey, request.getLoginKey().getEncoded());
        return match ? null : CPErrors.Login.INVALID_PASSWORD;
    }

    private CPCLoginResponseMessage loginResponse(final Device device) {
        final User user = device.account.user();
        final CPCLoginResponseMessage answer = new CPCLoginResponseMessage();
        answer.setUserId(user.getUserId());
        final List<Computer> computers = List.of(
            new Computer(AUTHORITY_GUID, "authority", null, address, port, null),
            new Computer(DESTINATION_GUID, "storage", null, address, port, null),
            new Computer(device.guid, device.name, device.serialNumber, device.address, device.port, null));
        answer.setSocial(new CPCSocialNetworkChangedMessage(socialNetworkDate, List.of(user), computers, Map.of(), Map.of(), Map.of(), true));
        answer.setLicense(new License(Set.of()));
        answer.setLoginKey(device.loginKey);
        final DataKeys keys = dataKeys.get(user.getUsername());
        if (keys != null) {
            answer.setDataKeys(keys.securityKeyType(), keys.dataKey(), keys.secureDataKey(), null);
        }
        answer.setClientPublicAddress(device.peer.getPrimaryLocation().getAddress());
        answer.setReauthorizeInterval(REAUTHORIZE_INTERVAL_MILLIS);
        // A device that stored no config yet gets the organization's default config, with no date.
        answer.setConfig(device.configDate, device.configDate == null ? DEFAULT_CONFIG_XML : device.configXml);
        answer.getProperties().setProperty(REST_TOKEN_PROPERTY, device.restToken);
        return answer;
    }

    /**
     * Keeps the config unless the authority already holds a newer one; then it answers with a conflict that
     * carries the newer config.
     */
    private CPCConfigResponseMessage storeConfig(final RemotePeer from, final CPCStoreConfigMessage store) {
        final Device device = devices.values().stream().filter(d -> d.peer == from).findFirst().orElse(null);
        final Long date = store.getConfigDateMs();
        if (device == null || date == null) {
            final CPCConfigResponseMessage answer = new CPCConfigResponseMessage(null, null);
            answer.errorSet().add(device == null ? CPErrors.Global.NOT_AUTHORIZED : CPErrors.Config.INVALID_CONFIG);
            return answer;
        }
        if (device.configDate != null && date < device.configDate) {
            final CPCConfigResponseMessage answer = new CPCConfigResponseMessage(device.configDate, device.configXml);
            answer.errorSet().add(CPErrors.Config.CONFLICTING_CONFIG);
            return answer;
        }
        device.configDate = date;
        device.configXml = store.getConfigXml();
        return new CPCConfigResponseMessage(date, null);
    }

    /** The newest config date the device stored here, or null. */
    public synchronized Long getConfigDate(final long guid) {
        final Device device = devices.get(guid);
        return device == null ? null : device.configDate;
    }

    /**
     * PUT: an agent's upgrade check. The reported version.longForm is compared with the offered version's number;
     * an older agent gets the offer, with the patch's URL and Base64 SHA-256 digest.
     */
    private void checkUpgrade(final HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"PUT".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            final Long agentVersion = reportedVersion(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (agentVersion == null) {
                respond(exchange, 400, "{\"error\":\"no version.longForm in the request\"}");
                return;
            }
            final Upgrade offered = upgrade;
            final Map<String, Object> data = new LinkedHashMap<>();
            data.put("error", false);
            data.put("frequencyInMinutes", UPGRADE_CHECK_FREQUENCY_IN_MINUTES);
            if (offered == null) {
                data.put("isUpgrade", false);
                data.put("state", "NoUpgrade");
                data.put("reason", "No upgrade is offered");
            } else if (agentVersion < offered.versionNumber()) {
                data.put("isUpgrade", true);
                data.put("state", "UpgradeAvailable");
                data.put("version", Map.of("id", offered.version()));
                final InetSocketAddress local = http.getAddress();
                data.put("url", "http://" + local.getHostString() + ":" + local.getPort() + PATCH_PATH + offered.version());
                data.put("digest", Base64.getEncoder().encodeToString(offered.digest()));
                data.put("requiredDiskSpaceInMB", Math.max(1, (Files.size(offered.patch()) + BYTES_PER_MB - 1) / BYTES_PER_MB));
            } else {
                data.put("isUpgrade", false);
                data.put("state", "UpToDate");
                data.put("reason", "Version " + agentVersion + " is not older than " + offered.version());
            }
            log.info("Upgrade check of version {}: {}", agentVersion, data);
            respond(exchange, 200, GSON.toJson(Map.of("data", data)));
        }
    }

    /**
     * The request body's version.longForm, or null when it has none.
     */
    private static Long reportedVersion(final String body) {
        try {
            final JsonElement request = JsonParser.parseString(body);
            final JsonElement version = request.isJsonObject() ? request.getAsJsonObject().get("version") : null;
            final JsonElement longForm = version != null && version.isJsonObject() ? version.getAsJsonObject().get("longForm") : null;
            return longForm != null && longForm.isJsonPrimitive() && longForm.getAsJsonPrimitive().isNumber() ? longForm.getAsLong() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * GET: the offered version's patch file.
     */
    private void servePatch(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final Upgrade offered = upgrade;
            final String version = exchange.getRequestURI().getPath().substring(PATCH_PATH.length());
            if (!"GET".equals(exchange.getRequestMethod()) || offered == null || !offered.version().equals(version)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(offered.patch()));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(offered.patch(), out);
            }
        }
    }

    /** The restores recorded for the migration, in the order they were recorded; empty for an unknown one. */
    public synchronized List<Long> getMigrationRestores(final String migrationGuid) {
        final Migration migration = migrations.get(migrationGuid);
        return migration == null ? List.of() : List.copyOf(migration.restoreIds);
    }

    /** The target metadata the new device sent for the migration, or null. */
    public synchronized Map<String, Object> getMigrationTargetMetadata(final String migrationGuid) {
        final Migration migration = migrations.get(migrationGuid);
        return migration == null ? null : migration.targetMetadata;
    }

    /**
     * The device migration calls. The self-service ones name the user by a user token in the body; the others
     * name the calling device by its Bearer token.
     */
    private void migration(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String method = exchange.getRequestMethod();
            final String[] path = exchange.getRequestURI().getPath().substring(MIGRATION_PATH.length()).split("/");
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String call = path.length == 1 ? path[0] : path.length == 2 || path.length == 3 ? path[1] : "";
            synchronized (this) {
                if (path.length == 1 && (call.equals("self-service-check") || call.equals("self-service-flag"))) {
                    if (!"POST".equals(method)) {
                        respond(exchange, 405, "{\"error\":\"method not allowed\"}");
                    } else if (call.equals("self-service-check")) {
                        selfServiceCheck(exchange, body);
                    } else {
                        selfServiceFlag(exchange, body);
                    }
                    return;
                }
                final String expected = path.length == 1 && call.equals("candidates") ? "GET"
                    : path.length == 2 && call.equals("authorized-flag") ? "POST"
                    : path.length == 2 && call.equals("update-target-metadata") ? "PUT"
                    : path.length == 3 && call.equals("restore") ? "POST" : null;
                final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                final Device caller = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : restTokens.get(authorization.substring(7));
                if (expected == null) {
                    respond(exchange, 404, "{\"error\":\"not found\"}");
                } else if (!expected.equals(method)) {
                    respond(exchange, 405, "{\"error\":\"method not allowed\"}");
                } else if (caller == null) {
                    respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else if (call.equals("candidates")) {
                    candidates(exchange, caller);
                } else if (call.equals("authorized-flag")) {
                    authorizedFlag(exchange, caller, path[0]);
                } else if (call.equals("update-target-metadata")) {
                    updateTargetMetadata(exchange, caller, path[0], body);
                } else {
                    recordRestore(exchange, caller, path[0], path[2]);
                }
            }
        }
    }

    /**
     * A new device of the token's user may go on with its login when a migration onto it is already pending, when
     * it is already one of the user's devices, or when the user has no other device; otherwise the user picks the
     * device it replaces, or none.
     */
    private void selfServiceCheck(final HttpExchange exchange, final String body) throws IOException {
        final JsonObject request = jsonObject(body);
        final Device user = request == null ? null : restTokens.get(string(request, "userToken"));
        final Long candidate = request == null ? null : number(string(request, "candidateComputerGuid"));
        if (user == null || candidate == null) {
            respond(exchange, user == null ? 401 : 400, "{\"error\":\"a user token and a candidateComputerGuid are required\"}");
            return;
        }
        final Map<String, Object> data = new LinkedHashMap<>();
        final Device existing = devices.get(candidate);
        final List<Map<String, Object>> others = devicesOf(user.account, candidate);
        if (migrations.values().stream().anyMatch(m -> m.account == user.account && m.newDeviceGuid == candidate && !m.completed)) {
            data.put("status", "PROCEED");
            data.put("reason", "PROACTIVE_MIGRATION_PENDING");
        } else if (existing != null && existing.account == user.account) {
            data.put("status", "PROCEED");
            data.put("reason", "GUID_ALREADY_EXISTS");
        } else if (others.isEmpty()) {
            data.put("status", "PROCEED");
            data.put("reason", "NO_OTHER_DEVICES");
        } else {
            data.put("status", "SELECTION_REQUIRED");
            data.put("devices", others);
        }
        log.info("Self-service check of {}: {}", candidate, data);
        respond(exchange, 200, GSON.toJson(Map.of("data", data)));
    }

    /** Flags the token's user's chosen device to be replaced by the candidate. */
    private void selfServiceFlag(final HttpExchange exchange, final String body) throws IOException {
        final JsonObject request = jsonObject(body);
        final Device user = request == null ? null : restTokens.get(string(request, "userToken"));
        if (user == null) {
            respond(exchange, 401, "{\"error\":\"unknown user token\"}");
            return;
        }
        final Migration migration = flag(user.account, number(string(request, "targetComputerGuid")),
            number(string(request, "candidateComputerGuid")));
        if (migration == null) {
            respond(exchange, 404, "{\"error\":\"no such device of the user\"}");
            return;
        }
        respond(exchange, 200, GSON.toJson(Map.of("data", List.of(Map.of("deviceMigrationGuid", migration.guid)))));
    }

    /** The calling device's other devices of its user, and the migration onto it that waits for its login. */
    private void candidates(final HttpExchange exchange, final Device caller) throws IOException {
        final Map<String, Object> data = new LinkedHashMap<>();
        final Migration pending = migrations.values().stream()
            .filter(m -> m.account == caller.account && m.newDeviceGuid == caller.guid && !m.completed).findFirst().orElse(null);
        data.put("status", pending == null ? "NORMAL" : "PENDING");
        data.put("devices", devicesOf(caller.account, caller.guid));
        if (pending != null) {
            data.put("deviceMigrationGuid", pending.guid);
        }
        respond(exchange, 200, GSON.toJson(Map.of("data", data)));
    }

    /** Flags the named device of the caller's user to be replaced by the caller. */
    private void authorizedFlag(final HttpExchange exchange, final Device caller, final String source) throws IOException {
        final Migration migration = flag(caller.account, number(source), caller.guid);
        if (migration == null) {
            respond(exchange, 404, "{\"error\":\"no such device of the user\"}");
            return;
        }
        respond(exchange, 200, GSON.toJson(Map.of("data", Map.of("deviceMigrationGuid", migration.guid))));
    }

    /**
     * A new migration of the account's old device onto the new one, or null when the old device is not another
     * device of the account.
     */
    private Migration flag(final Account account, final Long oldDeviceGuid, final Long newDeviceGuid) {
        final Device old = oldDeviceGuid == null ? null : devices.get(oldDeviceGuid);
        if (old == null || old.account != account || newDeviceGuid == null || oldDeviceGuid.equals(newDeviceGuid)) {
            return null;
        }
        final Migration migration = new Migration(UUID.randomUUID().toString(), account, oldDeviceGuid, newDeviceGuid);
        migrations.put(migration.guid, migration);
        log.info("Flagged migration {} of {} onto {}", migration.guid, oldDeviceGuid, newDeviceGuid);
        return migration;
    }

    /** Keeps what the device that took over reports about itself. */
    private void updateTargetMetadata(final HttpExchange exchange, final Device caller, final String migrationGuid,
                                      final String body) throws IOException {
        final Migration migration = takenOverBy(caller, migrationGuid);
        final JsonObject metadata = jsonObject(body);
        if (migration == null || metadata == null) {
            respond(exchange, migration == null ? 404 : 400, "{\"error\":\"no such migration, or no metadata\"}");
            return;
        }
        final Map<String, Object> kept = new LinkedHashMap<>();
        metadata.entrySet().forEach(e -> kept.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        migration.targetMetadata = kept;
        respond(exchange, 200, "{\"data\":{}}");
    }

    /** Records a restore the device that took over started. */
    private void recordRestore(final HttpExchange exchange, final Device caller, final String migrationGuid,
                               final String restoreId) throws IOException {
        final Migration migration = takenOverBy(caller, migrationGuid);
        final Long id = number(restoreId);
        if (migration == null || id == null) {
            respond(exchange, 404, "{\"error\":\"no such migration or restore\"}");
            return;
        }
        migration.restoreIds.add(id);
        respond(exchange, 200, "{\"data\":{}}");
    }

    /** The caller's user's completed migration of this guid, whose old device the caller now is; or null. */
    private Migration takenOverBy(final Device caller, final String migrationGuid) {
        final Migration migration = migrations.get(migrationGuid);
        return migration != null && migration.account == caller.account && migration.completed
            && migration.oldDeviceGuid == caller.guid ? migration : null;
    }

    /** The account's devices other than the given one, as the migration calls describe a device. */
    private List<Map<String, Object>> devicesOf(final Account account, final long except) {
        final List<Map<String, Object>> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.account == account && d.guid != except) {
                final Map<String, Object> device = new LinkedHashMap<>();
                device.put("computerGuid", Long.toString(d.guid));
                device.put("name", d.name);
                device.put("serialNumber", d.serialNumber);
                device.put("creationDate", Instant.ofEpochMilli(d.creationDate).toString());
                device.put("lastActivityDate", Instant.ofEpochMilli(d.lastActivityDate).toString());
                device.put("archiveBytes", 0);
                list.add(device);
            }
        }
        return list;
    }

    private static JsonObject jsonObject(final String body) {
        try {
            final JsonElement json = JsonParser.parseString(body);
            return json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static String string(final JsonObject json, final String name) {
        final JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static Long number(final String text) {
        return text != null && text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    /**
     * GET the general settings the authority holds for the calling device (Bearer token): a JSON list of
     * setting values. The only one it sets is the old device's user home, for a device that took over another in a
     * migration; otherwise the agent keeps its defaults.
     */
    private void settings(final HttpExchange exchange) throws IOException {
        try (exchange) {
            answerSettings(exchange);
        }
    }

    private void answerSettings(final HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final List<Map<String, Object>> settings = new ArrayList<>();
        final Device caller;
        synchronized (this) {
            caller = authorization != null && authorization.startsWith("Bearer ") ? restTokens.get(authorization.substring(7)) : null;
            migrations.values().stream()
                .filter(m -> caller != null && m.completed && m.oldDeviceGuid == caller.guid && m.sourceUserHome != null)
                .reduce((older, newer) -> newer)
                .ifPresent(m -> settings.add(Map.of("keyName", SOURCE_USER_HOME_SETTING, "value", m.sourceUserHome, "scope", "GENERAL")));
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (caller == null) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else {
            log.info("Settings of {}: {}", caller.guid, settings);
            respond(exchange, 200, GSON.toJson(settings));
        }
    }

    /** The user home a config XML names, or null. */
    private static String userHome(final String configXml) {
        try {
            final String home = configXml == null ? "" : XPathFactory.newInstance().newXPath()
                .evaluate("/config/userHome", new InputSource(new StringReader(configXml))).trim();
            return home.isEmpty() ? null : home;
        } catch (XPathExpressionException e) {
            log.warn("Unable to read the user home of a stored config", e);
            return null;
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(final String[] args) throws Exception {
        String salt = null;
        boolean deferredAllowed = false;
        Integer httpPort = null;
        String upgradeVersion = null;
        Path patch = null;
        boolean usage = args.length < 2;
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--salt=")) {
                salt = args[i].substring("--salt=".length());
            } else if (args[i].equals("--deferred-allowed")) {
                deferredAllowed = true;
            } else if (args[i].matches("--http-port=\\d+")) {
                httpPort = Integer.parseInt(args[i].substring("--http-port=".length()));
            } else if (args[i].startsWith("--upgrade-version=")) {
                upgradeVersion = args[i].substring("--upgrade-version=".length());
            } else if (args[i].startsWith("--patch=")) {
                patch = Path.of(args[i].substring("--patch=".length()));
            } else {
                usage = true;
            }
        }
        if (usage || (upgradeVersion == null) != (patch == null)) {
            System.err.println("Usage: AuthorityStandIn ADDRESS PORT [--salt=SALT] [--deferred-allowed] [--http-port=PORT]"
                + " [--upgrade-version=VERSION --patch=FILE]");
            System.exit(2);
        }
        final AuthorityStandIn authority = new AuthorityStandIn(salt, deferredAllowed);
        if (upgradeVersion != null) {
            authority.offerUpgrade(upgradeVersion, patch);
        }
        final int port = authority.start(args[0], Integer.parseInt(args[1]));
        if (httpPort != null) {
            System.out.println("HTTP side on http://" + args[0] + ":" + authority.startHttp(args[0], httpPort)
                + (upgradeVersion == null ? "" : "; offering upgrade " + upgradeVersion + " with " + patch));
        }
        System.out.println("Authority stand-in on " + args[0] + ":" + port + "; type 'push GUID' to push a login response.");
        final BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            final String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("push") && words[1].matches("-?\\d+")) {
                System.out.println(authority.pushLogin(Long.parseLong(words[1])) ? "pushed" : "not connected");
            } else if (!line.isBlank()) {
                System.out.println("Commands: push GUID");
            }
        }
        // Standard input is closed: serve until the process is stopped.
        Thread.currentThread().join();
    }
}
