/*
 * Answers questions about the local host: its name and address through InetAddress with fallbacks,
 * its interfaces through NetworkInterface, and its TCP connection table by running the OS's own
 * command. Each method catches its own failures and returns a fallback value or an error text
 * instead of throwing.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This computer on the network: its name, address, interfaces and connections.
 */
public class ClientNetwork {
    private static final Logger log = LoggerFactory.getLogger(ClientNetwork.class);

    /**
     * The COMPUTERNAME property when set (e.g. to tell apart agents in a developer's setup), else the
     * host name.
     */
    public String getComputerName() {
        String name = SystemProperties.getOptional("COMPUTERNAME");
        // A blank property counts as unset.
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the local host cannot be resolved, the OS's environment variable is tried, and
            // "localhost" is used if that is blank too.
            String env = System.getenv(SystemProperties.isOs(Os.Windows) ? "COMPUTERNAME" : "HOSTNAME");
            return StringUtils.defaultIfBlank(env, "localhost");
        }
    }

    public String getComputerHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // Falls back to the loopback address instead of throwing.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * The network interfaces that are up, with their addresses, one per line.
     */
    public String ifconfig() {
        StringBuilder sb = new StringBuilder();
        try {
            // Each interface that is up yields one line of its name, then address/prefix pairs,
            // each followed by a space, for example "eth0: addr/24 addr/64 ".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    sb.append(ni.getName()).append(": ");
                    ni.getInterfaceAddresses().forEach(a -> sb.append(a.getAddress().getHostAddress())
                        .append('/').append(a.getNetworkPrefixLength()).append(' '));
                    sb.append('\n');
                }
            }
        } catch (SocketException e) {
            // Lines gathered before the failure are kept, and the error text follows them.
            sb.append("Unable to list network interfaces: ").append(e);
        }
        return sb.toString();
    }

    /**
     * The open TCP connections, as the OS's own tool lists them.
     */
    public String netstat() {
        // Linux runs ss; other systems run netstat limited to TCP.
        List<String> command = SystemProperties.isOs(Os.Linux) ? List.of("ss", "-tan") : List.of("netstat", "-an", "-p", "tcp");
        try {
            // Error output is merged into the returned text.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so the process cannot block on a full pipe; the
            // exit status is not checked.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            log.debug("Unable to run {}", command, e);
            return "Unable to run " + command + ": " + e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
            return "Interrupted running " + command;
        }
    }
}
