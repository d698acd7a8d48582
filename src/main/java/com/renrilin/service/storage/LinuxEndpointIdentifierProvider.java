/*
 * Reads the machine id from the first listed file that is readable and holds text that is not
 * blank. A file that fails to read is logged, and the next file is tried. If no file yields text,
 * the result is empty.
 */
package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * The Linux machine id, from /etc/machine-id (or the older D-Bus copy of it).
 */
public class LinuxEndpointIdentifierProvider implements IEndpointIdentifierProvider {
    private static final Logger log = LoggerFactory.getLogger(LinuxEndpointIdentifierProvider.class);
    private static final List<Path> MACHINE_ID_FILES = List.of(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));

    private final List<Path> machineIdFiles;

    public LinuxEndpointIdentifierProvider() {
        this(MACHINE_ID_FILES);
    }

    /**
     * Package-private and takes any file list. The public constructor passes the two system paths,
     * in the order they are tried.
     */
    LinuxEndpointIdentifierProvider(List<Path> machineIdFiles) {
        this.machineIdFiles = machineIdFiles;
    }

    @Override
    public Optional<String> getEndpointIdentifier() {
        for (Path file : machineIdFiles) {
            try {
                if (Files.isReadable(file)) {
                    // trim removes surrounding whitespace, such as a final newline, so it cannot
                    // change the id. A file holding only whitespace counts as empty, and the next
                    // file is tried.
                    String id = Files.readString(file).trim();
                    if (!id.isEmpty()) {
                        return Optional.of(id);
                    }
                }
            } catch (IOException e) {
                log.warn("Unable to read machine id from {}", file, e);
            }
        }
        return Optional.empty();
    }
}
