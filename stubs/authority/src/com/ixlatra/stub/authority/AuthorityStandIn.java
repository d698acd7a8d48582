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
 * whose SHA-256 digest the check answer carries. It issues no REST tokens itself, so any Bearer token is accepted;
 * a request without one is refused with 401.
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
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

        Device(final long guid) {
            this.guid = guid;
        }
    }

    private final AuthorizeRules rules;
    private final PeerLayer layer = new PeerLayer();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Device> devices = new HashMap<>();
    private final Map<String, DataKeys> dataKeys = new HashMap<>();
    private int nextUserId = 1;
    private long socialNetworkDate;
    private String address;
    private int port;
    private volatile HttpServer http;
    private volatile Upgrade upgrade;
    /** The shortest password a registration may choose at this authority. */
    static final int MIN_PASSWORD_LENGTH = 8;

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
            devices.put(device.guid, device);
            socialNetworkDate = System.currentTimeMillis();
        }
        device.account = accounts.get(request.getUsername());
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
        return loginResponse(device);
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
    private Enum<?> checkAutoLogin(final CPCLoginMessage request) {
        final Account account = accounts.get(request.getUsername());
        final Device device = devices.get(request.getGuid());
        final boolean match = account != null && device != null && device.account == account
            && device.loginKey != null && request.getLoginKey() != null
            && Arrays.equals(device.loginKey, request.getLoginKey().getEncoded());
        return match ? null : CPErrors.Login.INVALID_PASSWORD;
    }

    private CPCLoginResponseMessage loginResponse(final Device device) {
        final User user = device.account.user();
        final CPCLoginResponseMessage answer = new CPCLoginResponseMessage();
        answer.setUserId(user.getUserId());
        final List<Computer> computers = List.of(
            new Computer(AUTHORITY_GUID, "authority", null, address, port, null),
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
        answer.setConfig(device.configDate, device.configXml);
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
