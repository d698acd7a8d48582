/*
 * An immutable record of one process snapshot. The added get-style methods return exactly the
 * record components, for callers that expect bean-style accessors.
 */
package com.renrilin.diagnostic;

/**
 * The agent's process as the OS sees it.
 *
 * @param resourceLimit the open-file limits, soft and hard ("soft/hard")
 */
public record ProcessDiagnostics(int pid, int priority, String runningUser, String runningGroup, String currentWorkingDirectory,
                                 String resourceLimit) {

    public int getPid() {
        return pid;
    }

    public int getPriority() {
        return priority;
    }

    public String getRunningUser() {
        return runningUser;
    }

    public String getRunningGroup() {
        return runningGroup;
    }

    public String getCurrentWorkingDirectory() {
        return currentWorkingDirectory;
    }

    /**
     * Text such as "1024/4096 open files", as OshiCollector builds it: soft limit first, then hard
     * limit.
     */
    public String getResourceLimit() {
        return resourceLimit;
    }
}
