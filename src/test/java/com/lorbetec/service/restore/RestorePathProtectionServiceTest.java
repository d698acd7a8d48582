/*
 * Checks that when a restore stops, RestorePathProtectionService asks for rescans of restored
 * paths. Each path is mapped from the source user home onto this home and kept only if it exists
 * now, is selected and did not exist before the restore. The requests are checked in both the
 * BackupSetsManager (v1) and the FileActivityService (v3).
 */
package com.lorbetec.service.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.backup.BackupAgent;
import com.ixlatra.service.backup.BackupSetsManager;
import com.ixlatra.service.event.RestoreStoppedServiceEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.engine.v3.fileactivity.FileActivityService;
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestorePathProtectionServiceTest {
    @TempDir
    Path tmp;

    @Test
    void aFinishedRestoreRescansOnlyRestoredPathsThatExistAndAreSelected() throws Exception {
        try (BackupAgent agent = new BackupAgent(tmp)) {
            Path home = tmp.resolve("home");
            Files.createDirectories(home.resolve("docs"));
            PathSet selection = new PathSet();
            selection.addPath(new PathV3(home.resolve("Projects").toString(), true));
            selection.addPath(new PathV3(home.resolve("docs").toString(), true));
            // Projects is selected but does not exist yet; docs is selected and already exists.
            agent.config.serviceBackup.backup.backupSets.getDefaultBackupSet().backupPaths.pathSet.setValue(selection);
            // With this source home, C:/Users/old/X maps to home/X.
            agent.setAuthoritySetting("device_migration_source_userHome", "C:/Users/old");
            agent.backupController.start();
            // Both scanners must run before the protection service starts.
            agent.fileActivityService.startAsync().awaitRunning();
            RestorePathProtectionService protection = agent.authorized.getInstance(RestorePathProtectionService.class);
            protection.startAsync().awaitRunning();

            // restored from another computer: into the new home (Projects did not exist before), into the
            // already watched docs, a folder that is not selected, and one that was not written
            RestoreJob job = new RestoreJob(1, 11L, 20L);
            PathSet restored = new PathSet();
            // Projects and docs are selected, Music is written but not selected, and Videos is
            // never written.
            for (String p : List.of("C:/Users/old/Projects", "C:/Users/old/docs", "C:/Users/old/Music", "C:/Users/old/Videos")) {
                restored.addPath(new PathV3(p, true));
            }
            job.addRestoreGroup(restored, 0);
            for (String written : List.of("Projects/app", "docs", "Music")) {
                Files.createDirectories(home.resolve(written));
            }

            // nothing restored, then a restore that never started
            protection.onRestoreStopped(new RestoreStoppedServiceEvent(job, true));
            job.setNumFilesRestored(3);
            protection.onRestoreStopped(new RestoreStoppedServiceEvent(job, false));
            assertEquals(List.of(), agent.backupController.getBackupSetsManager().takeScanRequests());
            assertEquals(List.of(), agent.fileActivityService.takeScheduledScans());

            // Posting on the app's bus hands the event to the service, and the scan arrives later;
            // the loop polls every 20 ms for up to 5 s.
            agent.app.getEventBus().post(new RestoreStoppedServiceEvent(job, true));
            PathV3 projects = new PathV3(home.resolve("Projects").toString(), true);
            List<FileActivityService.ScheduledScan> v3 = List.of();
            for (long end = System.currentTimeMillis() + 5000; v3.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20)) {
                v3 = agent.fileActivityService.takeScheduledScans();
            }
            List<BackupSetsManager.ScanRequest> v1 = agent.backupController.getBackupSetsManager().takeScanRequests();
            // Only Projects qualifies. docs existed before the restore, Music is not selected, and
            // Videos does not exist.
            assertEquals(List.of(projects), v1.stream().map(BackupSetsManager.ScanRequest::path).toList());
            assertEquals(1, v3.size());
            assertEquals(java.util.Set.of(projects), v3.get(0).getPaths());
            // The v3 scan is recursive and tagged DIR_REQUIRES_SCAN, so everything written under
            // Projects, such as Projects/app, is picked up.
            assertTrue(v3.get(0).getRecursive());
            assertEquals(UnscheduledScanReason.DIR_REQUIRES_SCAN, v3.get(0).getReason());
        }
    }
}
