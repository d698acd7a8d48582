/*
 * Runs the import job against a shell script written under the executable's file name, with
 * signature checks and file metadata supplied by lambdas and a proxy. Setup points the conf and
 * binary-folder properties at temp paths, and teardown restores or clears them. One test checks
 * the exact executable and arguments that run; the other checks that an interrupt stops the child
 * process and stays set.
 */
package com.ixlatra.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class USMTTest {
    private final List<String> verified = new ArrayList<>();
    private String savedConf;
    private String savedUsmt;

    @TempDir
    Path tmp;

    @BeforeEach
    void paths() {
        savedConf = System.getProperty("c42.app.conf.path");
        savedUsmt = System.getProperty("c42.user.migration.usmtBinPath");
        System.setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
        System.setProperty("c42.user.migration.usmtBinPath", tmp.resolve("usmt").toString());
    }

    @AfterEach
    void restore() {
        restore("c42.app.conf.path", savedConf);
        restore("c42.user.migration.usmtBinPath", savedUsmt);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * A dynamic proxy that answers every ICPNative call with true and records the first two
     * arguments, so the test sees which file was checked and for which signer.
     */
    private ICPNative signedBy() {
        return (ICPNative) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ICPNative.class},
                (proxy, method, args) -> {
                    verified.add(args[0] + " by " + args[1]);
                    return true;
                });
    }

    /** Writes the script as the LoadState.exe of the USMT folder. */
    private Path loadState(String script) throws IOException {
        Path loadState = Files.createDirectories(tmp.resolve("usmt")).resolve("LoadState.exe");
        Files.writeString(loadState, script);
        // Owner-only rwx makes the script executable; this needs a POSIX file system and throws
        // UnsupportedOperationException elsewhere.
        Files.setPosixFilePermissions(loadState, PosixFilePermissions.fromString("rwx------"));
        return loadState;
    }

    /**
     * The import starts the very executable whose signature and original name were checked, with the store, the
     * log and the user options as separate arguments.
     */
    @Test
    void runsTheVerifiedLoadStateWithTheUserOptions() throws IOException {
        // The script prints each argument in brackets on its own line, then a return-code line.
        Path loadState = loadState("#!/bin/sh\nfor a in \"$@\"; do echo \"[$a]\"; done\necho 'return code: 0'\n");
        // Only the script's own path reports the expected original name.
        IWindowsFileMetadata metadata = (path, key) -> path.equals(loadState.toString()) ? "LoadState.exe" : "other";

        USMT usmt = new USMT.UsmtFactory().newUsmt(signedBy(), metadata, null, loadState.getParent().toString(),
                USMT.JobType.Import, new USMTArgumentsBuilder(), "/ue:*\\* \"/ui:CORP\\Jo Smith\" /v:5");
        USMTReturn result = usmt.runJob();

        assertEquals(List.of(loadState + " by Microsoft Corporation"), verified);
        assertTrue(result.isSuccess(), result.toString());
        assertEquals(loadState.toString(), result.getArgs().get(0));
        assertEquals(tmp.resolve("app/migration").toString(), result.getOutputPath());
        assertEquals(List.of("/ue:*\\*", "/ui:CORP\\Jo Smith", "/v:5"),
                result.getArgs().subList(result.getArgs().size() - 3, result.getArgs().size()));
        // The message is the last bracketed line, the one printed just before the return-code
        // line.
        assertEquals("[/v:5]", result.getMessage());
    }

    /** An interrupted wait stops the import it started and leaves the interrupt for the caller. */
    @Test
    void anInterruptedImportIsStopped() throws Exception {
        // exec replaces the shell with a silent 30-second sleep, so the process that was started
        // is itself the long-running child.
        Path loadState = loadState("#!/bin/sh\nexec >/dev/null 2>&1\nexec sleep 30\n");
        USMT usmt = new USMT.UsmtFactory().newUsmt(signedBy(), (path, key) -> "LoadState.exe", null,
                loadState.getParent().toString(), USMT.JobType.Import, new USMTArgumentsBuilder(), "/v:5");

        Thread.currentThread().interrupt();
        USMTReturn result = usmt.runJob();

        // Thread.interrupted() also clears the flag, so the interrupt cannot leak into later
        // tests.
        assertTrue(Thread.interrupted());
        assertFalse(result.isSuccess());
        // Each child must exit within 5 s; a child that is still sleeping times out and fails the
        // test.
        for (ProcessHandle child : ProcessHandle.current().children().toList()) {
            child.onExit().get(5, TimeUnit.SECONDS);
        }
    }
}
