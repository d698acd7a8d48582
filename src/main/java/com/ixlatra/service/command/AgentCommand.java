/*
 * Lists the agent's commands as public static final Class fields; the command line takes each
 * field's lower-cased name as its command word.
 */
package com.ixlatra.service.command;

/**
 * The agent's own commands (see {@link com.ixlatra.common.command.ServiceCommand} for the form of a command
 * family).
 */
public final class AgentCommand {
    /** Writes the agent's state to the dump log. */
    public static final Class<DumpCommand> DUMP = DumpCommand.class;

    private AgentCommand() { }
}
