/*
 * Starts a VSSService through its asynchronous lifecycle, queries it on Linux and stops it again.
 * Every shadow lookup must come back empty, and the diagnostics JSON must describe a plain
 * non-Windows state with no drives, no blacklist and nothing pending. The service is awaited to
 * running before any query, and to terminated at the end.
 */
package com.renrilin.engine.vss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.renrilin.keys.PlanUid;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * VSS is Windows only: on Linux the service starts and stops with no shadow work.
 */
@EnabledOnOs(OS.LINUX)
class VSSServiceTest {

    @Test
    void onLinuxTheServiceRunsWithoutShadows(@TempDir Path tmp) throws Exception {
        final File file = Files.writeString(tmp.resolve("open.txt"), "in use").toFile();
        final VSSService vss = new VSSService();
        vss.startAsync().awaitRunning();

        // Both lookup forms, keyed by plan uid or by numeric backup set id, return an empty result
        // even though the file exists and the filter accepts everything.
        assertTrue(vss.getVolumeShadowFile(file, PlanUid.of("plan-1"), planUid -> true).isEmpty());
        assertTrue(vss.getVolumeShadowFile(file, 1L, backupSetId -> true).isEmpty());
        // The cached availability flag stays false.
        assertFalse(vss.getCachedIsVssAvailable());

        final JsonObject diagnostics = vss.getDiagnostics().getAsJsonObject();
        assertFalse(diagnostics.get("IsWindows").getAsBoolean());
        assertFalse(diagnostics.get("TreatAllPathsAsFixedDrive").getAsBoolean());
        // The last init time stays at the epoch, so no shadow initialisation was recorded.
        assertEquals("1970-01-01T00:00:00Z", diagnostics.get("LastInitTime").getAsString());
        assertEquals(0, diagnostics.getAsJsonArray("FixedDrives").size());
        assertEquals(0, diagnostics.getAsJsonArray("BlacklistedFiles").size());
        assertFalse(diagnostics.get("PendingOpenInFlight").getAsBoolean());

        vss.stopAsync().awaitTerminated();
    }
}
