package com.renrilin.diagnostic;

/** The agent's diagnostics. */
public interface IAgentDiagnosticService {
}
