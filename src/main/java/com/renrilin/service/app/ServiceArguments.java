/*
 * Parses the command line once, at construction, into an ordered map from name to value, and looks
 * up arguments that name files.
 */
package com.renrilin.service.app;

import com.renrilin.logging.Logger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The agent's command line: arguments of the form name=value, e.g. config=/etc/agent/custom.xml. An argument
 * without '=' is a flag with an empty value.
 */
public class ServiceArguments {
    private final Map<String, String> arguments = new LinkedHashMap<>();

    public ServiceArguments(String[] args) {
        for (String arg : args) {
            // Only the first '=' splits an argument, so path=a=b gives the name path and the value
            // a=b, and =x gives an empty name.
            int eq = arg.indexOf('=');
            if (eq < 0) {
                // A later argument with the same name replaces the earlier value, while the entry
                // keeps the map position of its first appearance.
                arguments.put(arg, "");
            } else {
                arguments.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
    }

    private Optional<String> getOptional(String name) {
        // Blank values count as absent, so a bare flag or config= with nothing after it yields an
        // empty result and no file.
        return Optional.ofNullable(arguments.get(name)).filter(v -> !v.isBlank());
    }

    /**
     * The file the named argument gives, if it was given with a value.
     */
    public Optional<File> getOptionalFile(String name) {
        return getOptional(name).map(File::new);
    }

    public void log(Logger log) {
        log.info("Arguments = {}", arguments);
    }
}
