/*
 * Refreshes scan and watch coverage after a restore that started and wrote at least one file. It
 * finds the top-level destination paths the restore wrote into, taken either from the job's
 * explicit restore path or by translating each top-level source path with resolver settings. It
 * keeps only those that exist on disk and are selected for backup. The V1 and V3 scanners then
 * each refresh their watch roots and scan where those destinations overlap the newly watchable
 * roots. Each scanner runs in its own try block, and every failure is logged with the restore id
 * rather than thrown.
 */
package com.lorbetec.service.restore

import com.ixlatra.service.event.RestoreStoppedServiceEvent
import com.renrilin.backup.handler.RestoreLocationTranslator
import com.renrilin.backup.handler.RestoreTranslationContext
import com.renrilin.backup.restore.RestoreJob
import com.renrilin.engine.v3.fileactivity.FileActivityService
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.io.path.PathV3
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.win.WindowsPathCapabilities
import com.renrilin.service.AuthScope
import com.renrilin.service.IAuthorizedService
import com.renrilin.service.backup.BackupService
import com.renrilin.utils.SystemProperties
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService

import jakarta.inject.Inject

/**
 * Restores scan/watch coverage after recovery writes back into selected backup
 * roots.
 */
@AuthScope
class RestorePathProtectionService @Inject constructor(
    private val eventBus: EventBus,
    private val backupService: BackupService,
    private val fileActivityService: FileActivityService,
    private val restoreLocationResolver: RestoreLocationResolver,
    private val restoreLocationTranslator: RestoreLocationTranslator,
    private val fileUtilityService: AgentFileUtilityService,
) : AbstractIdleService(), IAuthorizedService {

    private val log = LoggerFactory.getLogger(RestorePathProtectionService::class.java, "RESTORE:: PROTECT:: ")

    /**
     * Event delivery depends on this registration, so onRestoreStopped runs only between startUp
     * and shutDown.
     */
    public override fun startUp() {
        eventBus.register(this)
    }

    override fun shutDown() {
        eventBus.unregister(this)
    }

    @Subscribe
    fun onRestoreStopped(event: RestoreStoppedServiceEvent) {
        if (!event.isRestoreStarted) return

        val job = event.restoreJob
        // A restore that wrote no files put nothing new on disk, so there is no coverage to
        // refresh.
        if (job.numFilesRestored <= 0) return

        // Errors are caught here and logged with the restore id, so they never escape the
        // subscriber.
        try {
            protectRestoredPaths(job)
        } catch (e: Exception) {
            log.warn("Failed to refresh scan/watch coverage for a completed restore. restoreId={}", job.restoreId, e)
        }
    }

    private fun protectRestoredPaths(job: RestoreJob) {
        // Destinations that are not selected for backup are dropped before any scanner work
        // starts.
        val destinations = resolveExistingDestinationTopLevelPaths(job)
            .filter { backupService.isPathSelected(it) }

        if (destinations.isEmpty()) return

        // V1 scanner: refresh watch roots that now exist, then ad-hoc scan
        // each overlapping path.
        try {
            // Only roots that have just become watchable are returned. Destinations that do not
            // overlap one of them are not scanned.
            val newlyWatchableV1Roots = backupService.refreshWatchPathsForNewlyExistingRoots()
            // V1 scans each narrowed target separately.
            for (target in narrowOverlaps(destinations, newlyWatchableV1Roots)) {
                log.info("Refreshing V1 scan coverage for restored path={}, restoreId={}", target, job.restoreId)
                backupService.adHocScanPath(target)
            }
        } catch (e: Exception) {
            // A V1 failure is logged here so that the V3 refresh below still runs.
            log.warn("Failed to refresh V1 scan/watch coverage for a completed restore. restoreId={}", job.restoreId, e)
        }

        // V3 scanner: refresh watch roots that now exist, then schedule a
        // single scan for the overlapping paths.
        try {
            val newlyWatchableV3Roots = fileActivityService.refreshWatchPathsForNewlyExistingRoots()
            @Suppress("UNCHECKED_CAST")
            val targets = narrowOverlaps(destinations, newlyWatchableV3Roots) as Set<PathV3>
            // V3 schedules one scan covering all narrowed targets, and skips scheduling when none
            // overlap.
            if (targets.isNotEmpty()) {
                log.info("Refreshing V3 scan coverage for restored paths={}, restoreId={}", targets, job.restoreId)
                fileActivityService.schedulePathScan(
                    targets,
                    true,
                    false,
                    UnscheduledScanReason.DIR_REQUIRES_SCAN,
                )
            }
        } catch (e: Exception) {
            log.warn("Failed to refresh V3 scan/watch coverage for a completed restore. restoreId={}", job.restoreId, e)
        }
    }

    /**
     * For every (root, destination) pair, contribute the narrower of the two
     * — skipping pairs that don't actually overlap. A root that *contains* a
     * destination contributes the destination. A destination that contains a
     * root contributes the root.
     */
    private fun narrowOverlaps(destinations: List<PathV3>, roots: Set<Path>): Set<Path> {
        // Using a LinkedHashSet drops duplicates produced by several pairs and keeps the order of
        // roots first, then destinations. For example, root /home/u with destination /home/u/Docs
        // adds /home/u/Docs, and destination /data with root /data/x adds /data/x.
        val result = LinkedHashSet<Path>()
        for (root in roots) {
            for (destination in destinations) {
                when {
                    root.contains(destination) -> result.add(destination)
                    destination.contains(root) -> result.add(root)
                }
            }
        }
        return result
    }

    private fun resolveExistingDestinationTopLevelPaths(job: RestoreJob): List<PathV3> {
        // With an explicit restore path, that path is the only destination and no translation is
        // done.
        val destinationSafePaths = if (job.restorePath != null) {
            listOf(job.restorePath!!)
        } else {
            val settings = restoreLocationResolver.resolve(job)
            // A null or blank destination user home from the resolver falls back to the system
            // user home.
            val resolvedDestUserHome = settings.destUserHome?.takeIf { it.isNotBlank() }
                ?: SystemProperties.getUserHome()
            // Each top-level source path is translated for the current OS and effective maximum
            // path length. The callbacks let the translator ask the file system whether a path is
            // a directory and whether a drive is mounted.
            job.allTopLevelPaths.mapNotNull { sourcePath ->
                val result = restoreLocationTranslator.translate(
                    RestoreTranslationContext(
                        safePath = sourcePath.safePath,
                        currentOs = SystemProperties.getOs(),
                        sourceUserHome = settings.sourceUserHome,
                        destUserHome = resolvedDestUserHome,
                        alternateLocation = settings.alternateLocation,
                        maxPathLength = WindowsPathCapabilities.getEffectiveMaxPathLength(),
                        isDirectory = { path -> fileUtilityService.isDirectory(fileUtilityService.newFile(path)) },
                        driveExists = { path -> fileUtilityService.isMounted(path) },
                    ),
                )
                // Paths skipped as OS metadata are dropped.
                if (!result.skipOsMetadata) result.path else null
            }
        }

        // Duplicate destinations are collapsed before touching the file system. Paths that do not
        // exist are dropped. Each remaining path becomes a PathV3 that records whether it is a
        // directory.
        return destinationSafePaths
            .distinct()
            .map { destinationSafePath -> destinationSafePath to fileUtilityService.newFile(destinationSafePath) }
            .filter { (_, destinationFile) -> fileUtilityService.fileExists(destinationFile) }
            .map { (destinationSafePath, destinationFile) ->
                PathV3(destinationSafePath, fileUtilityService.isDirectory(destinationFile))
            }
    }
}
