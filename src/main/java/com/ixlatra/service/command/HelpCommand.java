/*
 * A command that the executor first initializes with the app and then runs with the words that
 * follow help.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * The help command, as the universal tier binds it.
 */
public class HelpCommand extends ClientBackupCommand {
    @Override
    public void execute(CommandResult result, String... args) {
    }
}
