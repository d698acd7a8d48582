/*
 * Uses OSHI to find the JVM's own process and turns its details into a ProcessDiagnostics.
 */
package com.renrilin.diagnostic.collectors;

import com.renrilin.diagnostic.ProcessDiagnostics;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Reads system details through OSHI.
 */
public class OshiCollector {
    /**
     * Built once per collector and reused by every call.
     */
    private final OperatingSystem os = new SystemInfo().getOperatingSystem();

    /**
     * The agent's own process: id, priority, user and group, working directory and open-file limits.
     */
    public ProcessDiagnostics getAgentProcessDiagnostics() {
        // Looked up by its own id on every call, so each result is a fresh snapshot.
        OSProcess process = os.getProcess(os.getProcessId());
        // With a soft limit of 256 and a hard limit of 10240 this gives "256/10240 open files".
        String limits = process.getSoftOpenFileLimit() + "/" + process.getHardOpenFileLimit() + " open files";
        return new ProcessDiagnostics(process.getProcessID(), process.getPriority(), process.getUser(), process.getGroup(),
            process.getCurrentWorkingDirectory(), limits);
    }
}
