/*
 * Runs a BackupAgent in a temporary directory, registers three fake backup clients with its backup
 * controller and checks how BackupService picks a requested backup. The default set gets priority
 * 2 and a new set priority 1, which ranks ahead. The service must choose the highest-ranking set
 * that has a target, other than this computer, with files remaining. It then checks that the
 * backup counts as totally complete only once every registered client reports no remaining files.
 */
package com.renrilin.service.backup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.backup.BackupAgent;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupServiceTest {
    @TempDir
    Path tmp;

    /** A client as an engine registers it, with its counts of files to back up. */
    private static IBackupClient client(long target, boolean thisComputer, long remaining) {
        BackupStats stats = new BackupStats();
        stats.getOverallUsageStats().setNumRemainingFilesToBackup(remaining);
        return new IBackupClient() {
            public long getTargetId() { return target; }
            public boolean isThisComputer() { return thisComputer; }
            // Every client is not a child, authorized and on the V3 archive type, so only target,
            // locality and remaining work vary between them.
            public boolean isChild() { return false; }
            public boolean isAuthorized() { return true; }
            public BackupStats getStats() { return stats; }
            public ArchiveType getArchiveType() { return ArchiveType.ARCHIVE_V3; }
            public void dumpState(Logger log) { }
            public void dumpManifest(long nowMs, boolean includeFileHistories, boolean decryptFiles) { }
        };
    }

    @Test
    void requestsTheHighestPrioritySetThatHasATargetWithWork() throws Exception {
        // try-with-resources closes the agent when the test ends.
        try (BackupAgent agent = new BackupAgent(tmp)) {
            BackupSetsConfigMap sets = agent.config.serviceBackup.backup.backupSets;
            sets.getDefaultBackupSet().priority.setValue(2);
            BackupSetConfig second = sets.addNewBackupSet("second");
            second.priority.setValue(1);
            IBackupClient busy = client(20, false, 5);
            IBackupClient idle = client(21, false, 0);
            // This computer's own client has work but does not count as a target for a requested
            // backup.
            IBackupClient self = client(agent.myGuid, true, 5);
            agent.backupController.addBackupClient(self);
            agent.backupController.addBackupClient(idle);
            agent.backupController.addBackupClient(busy);

            // The request map keys sets by id and lists the computers each set may back up to.
            BackupService backup = agent.backupService;
            // set 2 ranks first but its target has nothing to back up, and this computer is no target
            assertTrue(backup.setHighestPriorityRequestedBackup(Map.of(
                BackupSetId.of(1), Set.of(ComputerGuid.of(20)),
                BackupSetId.of(2), Set.of(ComputerGuid.of(21), ComputerGuid.of(agent.myGuid)))));
            // Set 1 wins, and its requested target is the busy client, while set 2 gets none.
            assertSame(busy, agent.backupController.getRequestedBackupTarget(1));
            assertNull(agent.backupController.getRequestedBackupTarget(2));
            // A map whose only candidate has nothing to back up yields false, so no backup is
            // requested.
            assertFalse(backup.setHighestPriorityRequestedBackup(Map.of(BackupSetId.of(2), Set.of(ComputerGuid.of(21)))));

            // Completion looks at every registered client, this computer's included, so both
            // clients with files remaining must reach zero.
            assertFalse(backup.isBackupTotallyComplete());
            busy.getStats().getOverallUsageStats().setNumRemainingFilesToBackup(0);
            self.getStats().getOverallUsageStats().setNumRemainingFilesToBackup(0);
            assertTrue(backup.isBackupTotallyComplete());
        }
    }
}
