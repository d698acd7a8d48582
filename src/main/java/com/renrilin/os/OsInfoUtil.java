/*
 * Collects OS details: name, version and architecture from JVM properties, distribution name and
 * version parsed once at construction from /etc/os-release on Linux, plus the host name and the
 * default time zone id.
 */
package com.renrilin.os;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Properties;

/** The OS facts the agent reports: name, version, architecture, distribution, host name and time zone. */
public class OsInfoUtil {
    private static final Path OS_RELEASE = Path.of("/etc/os-release");

    private final Properties osRelease = new Properties();

    public OsInfoUtil() {
        // On other systems, or when the file cannot be read, the properties stay empty and the
        // distribution getters return empty strings.
        if (SystemProperties.isOs(Os.Linux) && Files.isReadable(OS_RELEASE)) {
            try (Reader reader = Files.newBufferedReader(OS_RELEASE)) {
                // Properties parses the KEY=value lines but keeps any quotes around the values.
                osRelease.load(reader);
            } catch (IOException e) {
                // no distribution details then
            }
        }
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }

    public String getOsArch() {
        return System.getProperty("os.arch");
    }

    /** The Linux distribution's name from /etc/os-release, else empty. */
    public String getOsDistribution() {
        return unquote(osRelease.getProperty("NAME", ""));
    }

    public String getOsDistributionVersion() {
        return unquote(osRelease.getProperty("VERSION_ID", ""));
    }

    public String getOsHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // Falls back to "localhost" when the host name cannot be resolved.
            return "localhost";
        }
    }

    public String getTimeZone() {
        return ZoneId.systemDefault().getId();
    }

    private static String unquote(String value) {
        // Strips one leading and one trailing double quote, so "\"abc\"" becomes abc and an
        // unquoted value stays as it is.
        return value.replaceAll("^\"|\"$", "");
    }
}
