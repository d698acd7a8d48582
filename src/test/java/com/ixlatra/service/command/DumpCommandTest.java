/*
 * Runs the agent's dump command through a CLI executor built over a BackupAgent and checks which
 * sections each variant appends to the dump log file. The log is shared and may already hold
 * earlier output, so each run is judged only by the bytes it adds.
 */
package com.ixlatra.service.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.service.backup.BackupAgent;
import com.renrilin.engine.diag.EngineCommand;
import com.google.common.collect.ImmutableSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DumpCommandTest {
    /**
     * Resolved once from agent.log.dir, with a relative log folder as the default.
     */
    private static final Path DUMP_LOG = Path.of(System.getProperty("agent.log.dir", "log"), "dump.log");

    @TempDir
    Path tmp;

    /** Runs the command line and returns what it added to the dump log. */
    private static String run(CliExecutor cli, String line) throws Exception {
        long before = Files.exists(DUMP_LOG) ? Files.size(DUMP_LOG) : 0;
        CommandResult result = cli.runAll(line);
        assertTrue(result.isSuccess(), result.toString());
        byte[] all = Files.readAllBytes(DUMP_LOG);
        // Decodes only the bytes past the old size: a 500-byte log that grows to 800 yields its
        // last 300 bytes.
        return new String(all, (int) before, all.length - (int) before, StandardCharsets.UTF_8);
    }

    @Test
    void dumpWritesTheAskedSectionsToTheDumpLog() throws Exception {
        try (BackupAgent agent = new BackupAgent(tmp)) {
            // as UniversalModule provides it
            CliExecutor cli = CliExecutor.buildFromClasses(agent.app,
                ImmutableSet.of(ServiceCommand.class, AgentCommand.class, EngineCommand.class));

            String overview = run(cli, "dump");
            assertTrue(overview.contains("START DUMP []") && overview.contains("CPGUID = " + agent.myGuid), overview);
            assertFalse(overview.contains("********** ENV"), overview);

            // Upper-case DUMP still succeeds, so command names are matched regardless of case.
            String env = run(cli, "DUMP env");
            assertTrue(env.contains("RLIMIT = ") && env.contains("JavaOptions = ") && env.contains("java.version="), env);

            String threads = run(cli, "dump threads");
            assertTrue(threads.contains("\"main\" #") && threads.contains("\n\tat "), threads);

            String all = run(cli, "dump all");
            for (String section : new String[] { "ENV", "THREADS", "DISKS", "SYSTEM CHECKS", "APP", "BACKUP" }) {
                assertTrue(all.contains("********** " + section + " **********"), section);
            }
            // UserHome must be the temp home folder that BackupAgent set, and BACKUP SET 1 comes
            // from the plan it seeded.
            assertTrue(all.contains("UserHome     = " + tmp.resolve("home")), all);
            assertTrue(all.contains("BACKUP SET 1") && all.contains("restore queue"), all);

            // An unknown command comes back as a failed result rather than as an exception.
            assertFalse(cli.runAll("nosuchcommand").isSuccess());
        }
    }
}
