/*
 * Turns a JSON restore request into a RestoreJob and queues it on a BackupAgent working in a temp
 * folder. The text is parsed into AddRestoreMessage with RestJsonBuilder, and createRestoreJob
 * builds the job from the agent's app and a settings provider. The job is then passed to
 * backupService.addRestore. The assertions check that the job's restore groups are split by backup
 * set and timestamp, and that the queue holds the job at the given priority. A request missing a
 * required field parses fine but fails at job creation.
 */
package com.ixlatra.service.ui.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.backup.BackupAgent;
import com.ixlatra.service.model.RestorePriority;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy;
import com.renrilin.backup.restore.FileRestoreOrderStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;
import com.renrilin.messaging.IMessagingSettingProvider;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddRestoreMessageTest {
    /**
     * SOURCE is not valid JSON, so it must be replaced with the agent's GUID before parsing. The
     * four files span two backup sets and two timestamps, which gives three groups.
     */
    private static final String REQUEST = """
        {"userId": 1, "sourceId": SOURCE, "targetId": 20, "includeDeleted": false, "numBytesToRestore": 2048,
         "numFilesToRestore": 3, "existingFilesRestoreStrategy": "SKIP_IF_NEWER", "clientRestoreSubType": "STANDARD",
         "useOsUids": true, "files": {
           "/home/u/a.txt": {"backupSetId": 1, "timestamp": 1000, "isFolder": false, "selected": true},
           "/home/u/docs": {"backupSetId": 1, "timestamp": 1000, "isFolder": true, "selected": true},
           "/home/u/old.txt": {"backupSetId": 1, "timestamp": 500, "isFolder": false, "selected": true},
           "/data/x": {"backupSetId": 2, "timestamp": 1000, "isFolder": true, "selected": true}}}""";

    @TempDir
    java.nio.file.Path tmp;

    /**
     * Answers 1 only for REMOTE_RESTORE_STRATEGY and null for every other setting name; the test
     * expects that 1 to give SMALLEST_FIRST ordering.
     */
    private final IMessagingSettingProvider client =
        name -> FileRestoreOrderStrategy.REMOTE_RESTORE_STRATEGY.equals(name) ? 1 : null;

    @Test
    void aRequestBecomesOneQueuedJobWithAGroupPerBackupSetAndTime() throws Exception {
        // BackupAgent is closed by try-with-resources, even when an assertion fails.
        try (BackupAgent agent = new BackupAgent(tmp)) {
            String request = REQUEST.replace("SOURCE", Long.toString(agent.myGuid));
            AddRestoreMessage msg = new RestJsonBuilder().create().fromJson(request, AddRestoreMessage.class);
            RestoreJob job = msg.createRestoreJob(agent.app, client);
            agent.backupService.addRestore(job, RestorePriority.NORMAL);

            // After queuing, the job carries a positive restore id and the message reports the
            // same id.
            assertTrue(job.getRestoreId() > 0);
            assertEquals(job.getRestoreId(), msg.getRestoreId());
            assertEquals(FilePermissionsRestoreStrategy.CURRENT, job.getFilePermissionsRestoreStrategy());
            assertEquals(FileRestoreOrderStrategy.SMALLEST_FIRST, job.getFileRestoreStrategy());
            assertEquals(BackupAgent.TARGET_NODE_GUID, job.getNodeGuid());
            assertEquals(agent.myGuid, job.getAcceptingGuid());

            // timestamp -> paths with their plan (known for this device's set 1 only)
            Map<String, String> groups = new TreeMap<>();
            // Each group becomes a key of its timestamp plus its sorted paths; the empty values
            // are unused and the TreeMap only sorts the keys.
            for (RestoreJob.RestoreGroup group : job.getRestoreGroups()) {
                // The cast assumes every path in a group is a PathV3, since that type holds the
                // plan uid.
                groups.put(group.timestamp() + " " + group.pathSet().getAllPaths().stream()
                    .map(p -> p.getSafePath() + "@" + ((PathV3) p).getPlanUid()).sorted().collect(Collectors.toList()), "");
            }
            // a.txt and docs share set 1 and timestamp 1000 and form one group, /data/x in set 2
            // forms another, and old.txt at 500 forms a third. The keys sort as strings, so "1000"
            // comes before "500". Only set 1 paths carry plan-1.
            assertEquals(List.of("1000 [/data/x@null]", "1000 [/home/u/a.txt@plan-1, /home/u/docs@plan-1]", "500 [/home/u/old.txt@plan-1]"),
                List.copyOf(groups.keySet()));
            // Folders and files alike count as top-level paths, all four of them.
            assertEquals(List.of("/data/x", "/home/u/a.txt", "/home/u/docs", "/home/u/old.txt"),
                job.getAllTopLevelPaths().stream().map(Path::getSafePath).sorted().toList());

            assertEquals(List.of(job), agent.restoreQueue.list());
            assertEquals(RestorePriority.NORMAL, agent.restoreQueue.getPriority(job.getRestoreId()));

            // Removing useOsUids still parses; the missing field only shows when the job is built.
            AddRestoreMessage incomplete = new RestJsonBuilder().create().fromJson(request.replace("\"useOsUids\": true,", ""),
                AddRestoreMessage.class);
            BadRequestException e = assertThrows(BadRequestException.class, () -> incomplete.createRestoreJob(agent.app, client));
            assertEquals("useOsUids is required", e.getMessage());
        }
    }
}
