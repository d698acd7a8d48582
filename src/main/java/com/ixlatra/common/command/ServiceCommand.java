/*
 * A non-instantiable holder class for the shared command families; it has no members of its own.
 */
package com.ixlatra.common.command;

/**
 * The commands the app and the service share. A command family holds one public static final class field per
 * command, named after its command word.
 */
public final class ServiceCommand {
    private ServiceCommand() { }
}
