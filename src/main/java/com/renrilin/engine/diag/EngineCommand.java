/*
 * A static holder with a private constructor, so it is never instantiated.
 */
package com.renrilin.engine.diag;

/**
 * The commands of the backup engines' diagnostics (see {@link com.ixlatra.common.command.ServiceCommand} for the
 * form of a command family).
 */
public final class EngineCommand {
    private EngineCommand() { }
}
