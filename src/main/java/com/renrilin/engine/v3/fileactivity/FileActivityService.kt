/*
 * Keeps two things guarded by the instance's lock: the selected backup roots that exist on disk,
 * and a queue of scans asked for outside the schedule. startUp fills the watched roots once. Each
 * later refresh rebuilds them from the current config and reports only the roots that are new
 * since the last refresh. schedulePathScan appends to the queue and takeScheduledScans drains it,
 * so each queued scan is handed out exactly once.
 */
package com.renrilin.engine.v3.fileactivity

import com.ixlatra.service.IServiceConfig
import com.renrilin.engine.v3.fileactivity.scan.UnscheduledScanReason
import com.renrilin.io.AgentFileUtilityService
import com.renrilin.io.path.Path
import com.renrilin.io.path.PathV3
import com.renrilin.logging.LoggerFactory
import com.renrilin.service.IAuthorizedService
import com.google.common.util.concurrent.AbstractIdleService
import jakarta.inject.Inject

/**
 * The version 3 engine's watch over the backup sets' selections (from the service config): the selected roots
 * that exist on disk are watched, and scans asked outside the schedule wait until the scanner takes them with
 * [takeScheduledScans].
 */
class FileActivityService @Inject constructor(
    private val serviceConfig: IServiceConfig,
    private val fileUtilityService: AgentFileUtilityService,
) : AbstractIdleService(), IFileActivityService, IAuthorizedService {

    /** A scan asked outside the schedule. */
    data class ScheduledScan(
        val paths: Set<PathV3>,
        val recursive: Boolean,
        val checkForDeletes: Boolean,
        val reason: UnscheduledScanReason,
    )

    private val log = LoggerFactory.getLogger(FileActivityService::class.java, "V3:: FILE ACTIVITY:: ")
    /**
     * The roots as of the last refresh. Insertion order follows the config, so logs and results
     * list roots in the order they were found.
     */
    private val watchedRoots = LinkedHashSet<Path>()
    /**
     * Filled by schedulePathScan and emptied only by takeScheduledScans.
     */
    private val scheduledScans = ArrayList<ScheduledScan>()

    override fun startUp() {
        refreshWatchPathsForNewlyExistingRoots()
    }

    override fun shutDown() {
    }

    @Synchronized
    override fun refreshWatchPathsForNewlyExistingRoots(): Set<Path> {
        val existing = LinkedHashSet<Path>()
        for (set in serviceConfig.getConfig().serviceBackup.backup.backupSets.values) {
            for (root in set.backupPaths.getCombinedAgentPathSet().allSelectedPaths) {
                // Roots not on disk are left out, so a later refresh reports them once they
                // appear.
                if (fileUtilityService.exists(fileUtilityService.newFile(root.safePath))) {
                    existing.add(PathV3(root.safePath, root.isDirectory))
                }
            }
        }
        // A set difference: with A and B watched and A, B and C existing now, only C is returned.
        // A root that vanished is dropped from the watch without being reported.
        val newlyExisting = LinkedHashSet(existing)
        newlyExisting.removeAll(watchedRoots)
        watchedRoots.clear()
        watchedRoots.addAll(existing)
        if (newlyExisting.isNotEmpty()) {
            log.info("Watching newly existing roots={}", newlyExisting)
        }
        return newlyExisting
    }

    @Synchronized
    override fun schedulePathScan(paths: Set<PathV3>, recursive: Boolean, checkForDeletes: Boolean, reason: UnscheduledScanReason) {
        log.info("Scan scheduled. paths={} recursive={} checkForDeletes={} reason={}", paths, recursive, checkForDeletes, reason)
        // The paths are copied, so later changes to the caller's set do not alter the queued scan.
        scheduledScans.add(ScheduledScan(LinkedHashSet(paths), recursive, checkForDeletes, reason))
    }

    /** The scans asked since the last call, in order; the scanner runs them. */
    @Synchronized
    fun takeScheduledScans(): List<ScheduledScan> {
        // Copy and clear happen under one lock, so a scan added concurrently lands wholly in this
        // batch or the next, never in both.
        val taken = ArrayList(scheduledScans)
        scheduledScans.clear()
        return taken
    }
}
