/*
 * Runs ioreg for the platform expert device and reads all of its output, with stderr merged in. It
 * then pulls the quoted IOPlatformUUID value out with a regex. If the process cannot be started or
 * read, the result is empty and a warning is logged. An interrupt restores the thread's interrupt
 * flag and also gives empty.
 */
package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Mac hardware UUID (IOPlatformUUID), as ioreg reports it.
 */
public class MacEndpointIdentifierProvider implements IEndpointIdentifierProvider {
    private static final Logger log = LoggerFactory.getLogger(MacEndpointIdentifierProvider.class);
    private static final Pattern PLATFORM_UUID = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");

    @Override
    public Optional<String> getEndpointIdentifier() {
        try {
            Process process = new ProcessBuilder("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                .redirectErrorStream(true)
                .start();
            // The output is read to its end before waitFor, so the process cannot stall on a full
            // pipe while this thread waits for it.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return parse(output);
        } catch (IOException e) {
            log.warn("Unable to read the hardware UUID", e);
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * Only the first match is used, and output without the property gives empty. For the text
     * "IOPlatformUUID" = "ABC", group 1 is ABC.
     */
    static Optional<String> parse(String ioregOutput) {
        Matcher m = PLATFORM_UUID.matcher(ioregOutput);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }
}
