/*
 * Builds, once, a map from lower-cased command word to command class by reflecting over the family
 * classes, then runs text against it line by line. For each line the command is fetched from the
 * newest injector, initialized with the app and given the remaining words. An unknown word or a
 * thrown exception only adds an error to the shared result and the loop moves on, so one bad line
 * never stops the lines after it.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The agent's command line: the commands of the given families by their command word. Each command is
 * taken from the newest injector when it runs, given the app, and run with the words after its command word.
 */
public class CliExecutor {
    private static final Logger log = LoggerFactory.getLogger(CliExecutor.class, "CLI:: ");

    private final IBackupApp app;
    private final Map<String, Class<? extends ClientBackupCommand>> commands;

    private CliExecutor(IBackupApp app, Map<String, Class<? extends ClientBackupCommand>> commands) {
        this.app = app;
        // Map.copyOf makes the map immutable after construction; its iteration order is not the
        // insertion order.
        this.commands = Map.copyOf(commands);
    }

    /**
     * @param families classes holding a public static final class field per command, named after its word
     */
    public static CliExecutor buildFromClasses(IBackupApp app, Set<Class<?>> families) {
        Map<String, Class<? extends ClientBackupCommand>> commands = new LinkedHashMap<>();
        for (Class<?> family : families) {
            // getFields returns public fields only, inherited ones included; a field counts only
            // when it is static, final and declared as Class, so e.g. AgentCommand.DUMP gives the
            // word dump.
            for (Field field : family.getFields()) {
                int m = field.getModifiers();
                if (Modifier.isStatic(m) && Modifier.isFinal(m) && field.getType() == Class.class) {
                    // When two families have a field of the same name, the family iterated later
                    // overwrites the earlier entry.
                    commands.put(field.getName().toLowerCase(Locale.ROOT), commandClass(field));
                }
            }
        }
        log.info("Commands: {}", commands.keySet());
        return new CliExecutor(app, commands);
    }

    private static Class<? extends ClientBackupCommand> commandClass(Field field) {
        try {
            // asSubclass throws ClassCastException when a field holds a class that is not a
            // command, which fails the whole build.
            return ((Class<?>) field.get(null)).asSubclass(ClientBackupCommand.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs every command line of the text (one per line) in order: the first word names the command, case
     * ignored, and the rest are its arguments.
     */
    public CommandResult runAll(String text) {
        CommandResult result = new CommandResult();
        // \R splits on any line break; a blank or whitespace-only line trims to an empty first
        // word and is skipped.
        for (String line : text.split("\\R")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Class<? extends ClientBackupCommand> commandClass = commands.get(words[0].toLowerCase(Locale.ROOT));
            if (commandClass == null) {
                result.addError("Unknown command: " + words[0]);
                continue;
            }
            try {
                // Because the instance is fetched per line, the command class's Guice scope
                // decides whether lines share one instance.
                ClientBackupCommand command = DependencyInjectionBridge.getDependency(commandClass);
                command.init(app);
                // The arguments are the words after the command word; a bare command gets an empty
                // array.
                command.execute(result, Arrays.copyOfRange(words, 1, words.length));
            } catch (Exception e) {
                log.warn("Command failed: {}", line, e);
                result.addError(line + ": " + e);
            }
        }
        return result;
    }
}
