/*
 * Checks that the restore folder derived from the conf path can hold a nested copy of the
 * migration data, which flattening moves up to the folder root. It also checks that profile names
 * are read from the scan log only once that log sits at the root. The conf path property is
 * pointed into a temp folder for each test and restored afterwards.
 */
package com.ixlatra.service.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.core.CommandException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class USMTFileManipulationToolsTest {
    private String savedConf;

    @TempDir
    Path tmp;

    @BeforeEach
    void paths() {
        savedConf = System.getProperty("c42.app.conf.path");
        System.setProperty("c42.app.conf.path", tmp.resolve("app/conf").toString());
    }

    @AfterEach
    void restore() {
        // If the property was unset before, it is cleared rather than left pointing at the temp
        // path.
        if (savedConf == null) {
            System.clearProperty("c42.app.conf.path");
        } else {
            System.setProperty("c42.app.conf.path", savedConf);
        }
    }

    /** The restored tree is flattened into the restore folder, where the ScanState log names the profiles. */
    @Test
    void flattensTheRestoreAndReadsTheProfilesWithAProfile() throws IOException {
        Path restore = Path.of(MigrationUtils.getRestorePath());
        // With conf at app/conf, the restore folder is app/migration/USMT under the same root.
        assertEquals(tmp.resolve("app/migration/USMT"), restore);
        Path archived = restore.resolve("C/ProgramData/LorbeTec/migration/USMT");
        Files.createDirectories(archived);
        Files.writeString(archived.resolve("USMT.mig"), "mig");
        // Only the indented account lines after the system-information header count; of those, the
        // entries marked has profile: Yes are kept in order, and the later timestamped line is
        // ignored.
        Files.writeString(archived.resolve("ScanState.log"), String.join("\n",
                "2024-01-01 09:59:59, Info                  [0x000000] Starting",
                "2024-01-01 10:00:00, Info                  [0x000000] System information:",
                "    CORP\\alice, administrator: Yes, interactive: Yes, logged on: Yes, has profile: Yes",
                "    CORP\\bob, administrator: No, interactive: No, logged on: No, has profile: No",
                "    Jo Smith, administrator: No, interactive: Yes, logged on: No, has profile: Yes",
                "2024-01-01 10:00:01, Info                  [0x000000] CORP\\carol, has profile: Yes"));
        USMTFileManipulationTools tools = new USMTFileManipulationTools();

        // Before flattening, the log is still nested, so reading profiles throws.
        assertThrows(CommandException.class, tools::getUserProfileNames);
        tools.flattenRestorePathDirectory();

        assertTrue(Files.isRegularFile(restore.resolve("USMT.mig")));
        assertTrue(Files.notExists(restore.resolve("C")));
        assertEquals(List.of("CORP\\alice", "Jo Smith"), tools.getUserProfileNames());
    }
}
