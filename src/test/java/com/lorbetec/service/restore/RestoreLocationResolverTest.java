/*
 * Checks what RestoreLocationResolver.resolve returns for a job. With no authority settings it
 * gives defaults built from the user home; the authority settings device_migration_source_userHome
 * and device_restore_osMetadataFilterEnabled override their fields. A job with its own restore
 * path gets the shared EMPTY instance.
 */
package com.lorbetec.service.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixlatra.service.backup.BackupAgent;
import com.renrilin.backup.handler.RestoreLocationSettings;
import com.renrilin.backup.restore.RestoreJob;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreLocationResolverTest {
    @TempDir
    Path tmp;

    @Test
    void resolvesFromTheSettingsAndTheUserHomeUnlessTheJobHasARestorePath() throws Exception {
        try (BackupAgent agent = new BackupAgent(tmp)) {
            RestoreLocationResolver resolver = agent.authorized.getInstance(RestoreLocationResolver.class);
            RestoreJob job = new RestoreJob(1, 10L, 20L);

            RestoreLocationSettings defaults = resolver.resolve(job);
            // Empty source home, tmp/home as the user home, ":desktop/restored-files" and the
            // filter on.
            assertEquals(new RestoreLocationSettings("", tmp.resolve("home").toString(), ":desktop/restored-files", true), defaults);

            agent.setAuthoritySetting("device_migration_source_userHome", "C:/Users/old");
            agent.setAuthoritySetting("device_restore_osMetadataFilterEnabled", "false");
            // Each resolve reads the settings afresh, so the same job gives the new values.
            RestoreLocationSettings migrated = resolver.resolve(job);
            assertEquals("C:/Users/old", migrated.getSourceUserHome());
            assertFalse(migrated.getOsMetadataFilterEnabled());

            job.setRestorePath(tmp.resolve("restored").toString());
            // assertSame: the constant itself is returned, not an equal copy.
            assertSame(RestoreLocationSettings.EMPTY, resolver.resolve(job));
        }
    }
}
